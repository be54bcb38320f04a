// Stand-in for the Bukkit API: an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Cause and damage are ignored, unlike Bukkit, which keeps both.
 */
public class EntityDamageEvent extends Event implements Cancellable {
  public enum DamageCause { ENTITY_ATTACK }

  private final Entity entity;
  private boolean cancelled;

  public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
    this.entity = damagee;
  }

  public Entity getEntity() { return entity; }
  @Override public boolean isCancelled() { return cancelled; }
  @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
