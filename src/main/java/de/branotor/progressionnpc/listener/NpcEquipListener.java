package de.branotor.progressionnpc.listener;

import de.branotor.progressionnpc.Main;
import de.branotor.progressionnpc.npc.NpcEquipGui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Keeps the equip GUI to its six gear slots and writes the gear back to the NPC when it closes.
 */
public final class NpcEquipListener implements Listener {

  private final Main plugin;

  public NpcEquipListener(Main plugin) {
    this.plugin = plugin;
  }

  @EventHandler
  public void onClick(InventoryClickEvent e) {
    if (!NpcEquipGui.isOurTitle(e.getView().getTitle())) return;

    // Only the GUI's own slots are limited; the player's inventory below stays usable.
    final int slot = e.getRawSlot();
    if (slot < e.getView().getTopInventory().getSize() && !NpcEquipGui.isAllowedSlot(slot)) {
      e.setCancelled(true);
    }
  }

  @EventHandler
  public void onClose(InventoryCloseEvent e) {
    final String title = e.getView().getTitle();
    if (!NpcEquipGui.isOurTitle(title)) return;

    // A title without a known NPC is left alone.
    plugin.getNpcManager().get(NpcEquipGui.parseNpcId(title)).ifPresent(npc -> {
      NpcEquipGui.readBackIntoNpc(npc, e.getView().getTopInventory());
      plugin.getNpcManager().saveNpc(npc);
      // spawnNpc puts the gear on the live villager, or spawns it if it is missing.
      plugin.getNpcManager().spawnNpc(npc.getId());
    });
  }
}
