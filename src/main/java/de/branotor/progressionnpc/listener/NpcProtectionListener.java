/*
 * Shields NPC entities from players and from harm, deciding what counts as an NPC by asking the
 * NpcManager through isNpc in every handler. Damage to an NPC is cancelled. A right-click on an
 * NPC is cancelled after an optional ID readout for admins. NPC entities in chunks that have just
 * loaded are passed back to the NpcManager.
 */
package de.branotor.progressionnpc.listener;

import de.branotor.progressionnpc.Main;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class NpcProtectionListener implements Listener {

  private final Main plugin;

  public NpcProtectionListener(Main plugin) {
    this.plugin = plugin;
  }

  @EventHandler
  public void onDamage(EntityDamageEvent e) {
    Entity ent = e.getEntity();
    if (plugin.getNpcManager().isNpc(ent)) {
      e.setCancelled(true);
    }
  }

  @EventHandler
  public void onInteract(PlayerInteractAtEntityEvent e) {
    Entity ent = e.getRightClicked();
    if (!plugin.getNpcManager().isNpc(ent)) return;

    // keine Mehrfachevents (Haupthand reicht)
    if (e.getHand() != null && e.getHand() != EquipmentSlot.HAND) return;

    // Operators count as admins even without the progressionnpc.admin permission.
    final boolean isAdmin = e.getPlayer().isOp() || e.getPlayer().hasPermission("progressionnpc.admin");

    // Debug-Lookup per Shift: zeigt NPC-ID an
    if (isAdmin && e.getPlayer().isSneaking()) {
      // If the manager holds no ID for this entity, the Optional is empty and no message is sent.
      plugin.getNpcManager().getNpcId(ent).ifPresent(id ->
          e.getPlayer().sendMessage(ChatColor.GRAY + "NPC ID: " + ChatColor.YELLOW + id)
      );
    }

    // Interaktion mit NPCs wird immer unterbunden
    e.setCancelled(true);
  }

  // NPC-Entities in frisch geladenen Chunks an den NpcManager übergeben
  @EventHandler
  public void onChunkLoad(ChunkLoadEvent e) {
    for (Entity ent : e.getChunk().getEntities()) {
      if (plugin.getNpcManager().isNpc(ent)) {
        plugin.getNpcManager().handleLoadedNpcEntity(ent);
      }
    }
  }
}
