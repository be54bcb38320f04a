// Stand-in for the Bukkit API: a player closed a view.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
  private final InventoryView view;

  public InventoryCloseEvent(InventoryView view) { this.view = view; }

  public InventoryView getView() { return view; }
}
