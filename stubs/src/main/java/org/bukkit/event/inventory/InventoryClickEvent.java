// Stand-in for the Bukkit API: a player clicks a slot of an open view (raw slots count the top inventory first).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
  private final InventoryView view;
  private final int rawSlot;
  private boolean cancelled;

  public InventoryClickEvent(InventoryView view, int rawSlot) { this.view = view; this.rawSlot = rawSlot; }

  public InventoryView getView() { return view; }
  public int getRawSlot() { return rawSlot; }
  @Override public boolean isCancelled() { return cancelled; }
  @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
