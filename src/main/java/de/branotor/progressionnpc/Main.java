/*
 * Plugin entry point that builds the shared services in dependency order. It creates the NPC keys
 * and loads the skin store from disk, then sets up the LibsDisguises hook and the ProgressionAPI
 * bridge. Last comes the NPC manager, which loads stored NPCs, adopts matching villagers already
 * in loaded worlds, spawns the rest and starts its repeating tasks. Listeners and the /npc
 * executor are registered at the end, since they reach these services through the getters.
 */
package de.branotor.progressionnpc;

import de.branotor.progressionnpc.command.NpcCommand;
import de.branotor.progressionnpc.hook.LibsDisguisesHook;
import de.branotor.progressionnpc.hook.ProgressionApiBridge;
import de.branotor.progressionnpc.listener.NpcEquipListener;
import de.branotor.progressionnpc.listener.NpcProtectionListener;
import de.branotor.progressionnpc.npc.NpcKeys;
import de.branotor.progressionnpc.npc.NpcManager;
import de.branotor.progressionnpc.skin.SkinStore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

    private NpcKeys npcKeys;
    private SkinStore skinStore;
    private LibsDisguisesHook libsDisguisesHook;
    private NpcManager npcManager;

    @Override
    public void onEnable() {
        this.npcKeys = new NpcKeys(this);

        this.skinStore = new SkinStore(this);
        this.skinStore.load();

        this.libsDisguisesHook = new LibsDisguisesHook(this);
        this.libsDisguisesHook.detect();
        ProgressionApiBridge.init(this);

        // Discovery runs before spawning, so villagers left in the world are reused, not doubled.
        this.npcManager = new NpcManager(this);
        this.npcManager.loadAll();
        this.npcManager.discoverExistingNpcEntitiesInLoadedWorlds();
        this.npcManager.spawnAll();
        this.npcManager.startTasks();

        Bukkit.getPluginManager().registerEvents(new NpcProtectionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new NpcEquipListener(this), this);
        // getCommand returns null when plugin.yml declares no npc command, so that declaration has
        // to exist for this line to work.
        getCommand("npc").setExecutor(new NpcCommand(this));
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that runs after onEnable stopped before the manager was
        // built.
        if (this.npcManager != null) this.npcManager.stopTasks();
    }

    public NpcKeys getNpcKeys() { return npcKeys; }
    public SkinStore getSkinStore() { return skinStore; }
    public LibsDisguisesHook getLibsDisguisesHook() { return libsDisguisesHook; }
    public NpcManager getNpcManager() { return npcManager; }
}
