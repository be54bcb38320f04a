// Stand-in for the Bukkit API: an entity with a place, an id, a name and persistent data.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
  private final UUID uuid = UUID.randomUUID();
  private final PersistentDataContainer data = new PersistentDataContainer();
  private Location location;
  private boolean removed;
  private String customName;

  public Entity(Location location) { this.location = location.clone(); }

  public UUID getUniqueId() { return uuid; }
  public Location getLocation() { return location.clone(); }
  public World getWorld() { return location.getWorld(); }
  public PersistentDataContainer getPersistentDataContainer() { return data; }
  public String getCustomName() { return customName; }
  public void setCustomName(String name) { this.customName = name; }

  /** Loads the target chunk, as a server does. */
  public boolean teleport(Location to) {
    World from = getWorld();
    location = to.clone();
    if (getWorld() != from) getWorld().addEntity(this);
    getWorld().loadChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    return true;
  }

  public void remove() { removed = true; }
  public boolean isDead() { return removed; }

  /** Alive and in a loaded chunk. */
  public boolean isValid() {
    return !removed && getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
  }

  // The stand-in has no rendering, sound or combat, so these settings change nothing.
  public void setCustomNameVisible(boolean flag) {}
  public void setInvulnerable(boolean flag) {}
  public void setSilent(boolean flag) {}
}
