// Stand-in host: a server with world "world", the LibsDisguises, ProgressionAPI and Mojang profile stand-ins,
// the plug-in jars named on the command line, and one operator player whose commands are read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import de.branotor.progressionapi.item.CustomItemService;
import de.branotor.progressionapi.item.CustomItemServices;
import de.branotor.progressionapi.item.ItemIdentityService;
import de.branotor.progressionapi.item.ItemIdentityServices;
import me.libraryaddict.disguise.LibsDisguises;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class Host {
  private static final String END = "\0end";

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
    ProfileServer.start();
    ItemIdentityServices.register(new ItemIdentityService() {});
    CustomItemServices.register(new CustomItemService() {});

    Bukkit.reset(new File("run", "plugins"));
    Location spawn = new Location(Bukkit.addWorld("world"), 0, 0, 0);
    PluginManager plugins = Bukkit.getPluginManager();
    plugins.enablePlugin(plugins.addPlugin("LibsDisguises", new LibsDisguises(), Map.of()));
    List<Plugin> loaded = new ArrayList<>();
    // Each jar is loaded and enabled before the next is read, in argument order; a server loads
    // all first and orders them by their dependencies.
    for (String jar : args) {
      loaded.add(plugins.loadPlugin(new File(jar)));
      plugins.enablePlugin(loaded.get(loaded.size() - 1));
    }

    Player player = new Player(spawn) {
      @Override public void sendMessage(String message) {
        super.sendMessage(message);
        System.out.println("[to Admin] " + message);
      }

      @Override public InventoryView openInventory(Inventory top) {
        InventoryView view = super.openInventory(top);
        System.out.println("[Admin opens] " + view.getTitle());
        return view;
      }
    };
    player.setOp(true);
    spawn.getWorld().addEntity(player);
    System.out.println("Admin joined at 0 0 0. Type commands (without /); end input to stop.");

    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
        // input closed
      }
      lines.add(END);
    });
    reader.setDaemon(true);
    reader.start();

    // The main thread: 20 ticks a second, each first running the commands typed since the last.
    while (true) {
      for (String line; (line = lines.poll()) != null; ) {
        if (line.equals(END)) {
          loaded.forEach(plugins::disablePlugin);
          System.exit(0);
        }
        if (!line.isBlank()) player.performCommand(line.startsWith("/") ? line.substring(1) : line);
      }
      Bukkit.getScheduler().tick();
      Thread.sleep(50);
    }
  }
}
