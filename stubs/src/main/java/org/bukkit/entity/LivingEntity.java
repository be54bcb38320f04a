// Stand-in for the Bukkit API: an entity with AI and equipment.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
  private final EntityEquipment equipment = new EntityEquipment();
  private boolean ai = true;

  public LivingEntity(Location location) { super(location); }

  public EntityEquipment getEquipment() { return equipment; }
  public boolean hasAI() { return ai; }
  public void setAI(boolean ai) { this.ai = ai; }

  public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

  // The stand-in has no collisions and never despawns, so these settings change nothing.
  public void setCollidable(boolean collidable) {}
  public void setRemoveWhenFarAway(boolean remove) {}
}
