// Stand-in for the Bukkit API: a player who joins a world, runs commands, is told messages and opens inventories.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player extends LivingEntity implements CommandSender {
  private final List<String> messages = new ArrayList<>();
  private final Inventory inventory = new Inventory(36, "Inventory");
  private InventoryView openView;
  private boolean op;
  private boolean sneaking;

  public Player(Location location) { super(location); }

  @Override public boolean isOp() { return op; }
  public void setOp(boolean op) { this.op = op; }

  /** Every permission here defaults to op, as plugin.yml declares for this plug-in's. */
  @Override public boolean hasPermission(String permission) { return op; }

  @Override public void sendMessage(String message) { messages.add(message); }

  /** Stand-in: what the player has been told, oldest first. */
  public List<String> getMessages() { return messages; }

  public boolean isSneaking() { return sneaking; }
  public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

  public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }

  public Inventory getInventory() { return inventory; }
  public InventoryView getOpenInventory() { return openView; }

  public InventoryView openInventory(Inventory top) {
    closeInventory();
    openView = new InventoryView(this, top);
    return openView;
  }

  public void closeInventory() {
    InventoryView view = openView;
    openView = null;
    if (view != null) Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
  }
}
