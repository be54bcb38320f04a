// Stand-in for the Bukkit API: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

/**
 * The clicked position is dropped, whereas Bukkit returns it from getClickedPosition.
 */
public class PlayerInteractAtEntityEvent extends Event implements Cancellable {
  private final Player player;
  private final Entity clicked;
  private final EquipmentSlot hand;
  private boolean cancelled;

  public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity, Vector position, EquipmentSlot hand) {
    this.player = who; this.clicked = clickedEntity; this.hand = hand;
  }

  public Player getPlayer() { return player; }
  public Entity getRightClicked() { return clicked; }
  public EquipmentSlot getHand() { return hand; }
  @Override public boolean isCancelled() { return cancelled; }
  @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
