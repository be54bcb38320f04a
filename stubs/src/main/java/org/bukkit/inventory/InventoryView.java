// Stand-in for the Bukkit API: an inventory a player has open above the player's own.
package org.bukkit.inventory;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class InventoryView {
  private final Player player;
  private final Inventory top;

  public InventoryView(Player player, Inventory top) { this.player = player; this.top = top; }

  public String getTitle() { return top.title; }
  public Inventory getTopInventory() { return top; }
  public Inventory getBottomInventory() { return player.getInventory(); }

  /**
   * Stand-in for a player's click: raw slots below the top inventory's size are its own, the rest
   * are the player's. Unless a listener cancels the click, the item is placed there.
   */
  public boolean click(int rawSlot, ItemStack item) {
    InventoryClickEvent event = new InventoryClickEvent(this, rawSlot);
    Bukkit.getPluginManager().callEvent(event);
    if (event.isCancelled()) return false;
    if (rawSlot < top.getSize()) top.setItem(rawSlot, item);
    else getBottomInventory().setItem(rawSlot - top.getSize(), item);
    return true;
  }
}
