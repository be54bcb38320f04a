/*
 * Holds the plugin-namespaced keys npc_id and npc, built once per instance from the given plugin.
 */
package de.branotor.progressionnpc.npc;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public final class NpcKeys {
  public final NamespacedKey NPC_ID;
  public final NamespacedKey NPC_FLAG;

  public NpcKeys(JavaPlugin plugin) {
    this.NPC_ID = new NamespacedKey(plugin, "npc_id");
    this.NPC_FLAG = new NamespacedKey(plugin, "npc");
  }
}
