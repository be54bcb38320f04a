// Stand-in for the Bukkit API: the static entry point, backed by a small in-memory server.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static entry point backed by the maps that reset fills. createInventory ignores its owner,
 * unlike Bukkit, where it becomes the inventory's holder. dispatchCommand finds only plug-in
 * commands by the lowercased first word, with no aliases or server commands.
 */
public final class Bukkit {
  private static final Logger logger = Logger.getLogger("Server");
  private static final Map<String, World> worlds = new LinkedHashMap<>();
  private static PluginManager pluginManager;
  private static BukkitScheduler scheduler;

  private Bukkit() {}

  /** Stand-in: starts an empty server whose plug-ins keep their data under pluginsFolder. */
  public static void reset(File pluginsFolder) {
    worlds.clear();
    pluginManager = new PluginManager(pluginsFolder);
    scheduler = new BukkitScheduler();
  }

  /** Stand-in: adds an empty world to the server. */
  public static World addWorld(String name) {
    World world = new World(name);
    worlds.put(name, world);
    return world;
  }

  public static World getWorld(String name) { return worlds.get(name); }
  public static List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
  public static PluginManager getPluginManager() { return pluginManager; }
  public static BukkitScheduler getScheduler() { return scheduler; }
  public static Logger getLogger() { return logger; }

  /** Only entities in loaded chunks are found, as on a real server. */
  public static Entity getEntity(UUID uuid) {
    for (World world : worlds.values()) {
      for (Entity entity : world.getEntities()) {
        if (entity.getUniqueId().equals(uuid)) return entity;
      }
    }
    return null;
  }

  public static Inventory createInventory(InventoryHolder owner, int size, String title) {
    return new Inventory(size, title);
  }

  public static PluginCommand getPluginCommand(String name) { return pluginManager.getCommand(name); }

  public static boolean dispatchCommand(CommandSender sender, String commandLine) {
    String[] parts = commandLine.trim().split(" +");
    PluginCommand command = getPluginCommand(parts[0].toLowerCase());
    if (command == null) {
      sender.sendMessage("Unknown command. Type \"/help\" for help.");
      return false;
    }
    return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
  }
}
