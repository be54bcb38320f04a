/*
 * Each test gets a reset server rooted in a temporary folder, with the plugin logger's messages
 * copied into log so tests can assert startup lines. The helpers load and enable the plugin from
 * target/classes, run commands and return only the new replies, advance the scheduler by whole
 * ticks, resolve files under the plugin's data folder and fetch the single villager.
 */
package de.branotor.progressionnpc;

import de.branotor.progressionapi.item.CustomItemService;
import de.branotor.progressionapi.item.CustomItemServices;
import de.branotor.progressionapi.item.ItemIdentityService;
import de.branotor.progressionapi.item.ItemIdentityServices;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.libraryaddict.disguise.LibsDisguises;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A fresh stand-in server per test: world "world", both ProgressionAPI services, and an operator at 0 64 0.
 */
abstract class ServerTest {

    @TempDir
    File dir;
    World world;
    Player admin;
    PluginManager plugins;
    /**
     * A thread-safe list, since a logging handler can be called from whatever thread logs.
     */
    final List<String> log = new CopyOnWriteArrayList<>();

    private final Logger pluginLogger = Logger.getLogger("ProgressionNPC");
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void startServer() {
        Bukkit.reset(new File(dir, "plugins"));
        plugins = Bukkit.getPluginManager();
        world = Bukkit.addWorld("world");
        admin = world.spawn(new Location(world, 0, 64, 0), Player.class, p -> p.setOp(true));
        // Empty services that keep every default method; a test can register null to simulate a
        // missing service.
        ItemIdentityServices.register(new ItemIdentityService() {});
        CustomItemServices.register(new CustomItemService() {});
        // The handler is removed again after each test so handlers do not pile up on the shared
        // logger.
        pluginLogger.addHandler(logHandler);
    }

    @AfterEach
    void stopLogging() {
        pluginLogger.removeHandler(logHandler);
    }

    /** Loads the plug-in from its class folder's plugin.yml and enables it, as a server does. */
    Main start(boolean withLibsDisguises) throws Exception {
        // LibsDisguises is enabled first so the hook's detect() in onEnable finds it.
        if (withLibsDisguises) plugins.enablePlugin(plugins.addPlugin("LibsDisguises", new LibsDisguises(), Map.of()));
        Plugin plugin = plugins.loadPlugin(new File("target/classes"));
        plugins.enablePlugin(plugin);
        return (Main) plugin;
    }

    /** Runs the command as the player; returns what the player was told, colours stripped. */
    String run(Player player, String command) {
        // Messages are counted first so only the replies to this command are returned, joined with
        // newlines.
        int before = player.getMessages().size();
        player.performCommand(command);
        List<String> told = player.getMessages();
        return ChatColor.stripColor(String.join("\n", told.subList(before, told.size())));
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) Bukkit.getScheduler().tick();
    }

    File data(String path) {
        return new File(dir, "plugins/ProgressionNPC/" + path);
    }

    Villager villager() {
        List<Villager> all = world.getEntitiesByClass(Villager.class);
        // Any count but one fails, catching both missing and doubled villagers.
        if (all.size() != 1) throw new AssertionError("expected one villager, found " + all.size());
        return all.get(0);
    }
}
