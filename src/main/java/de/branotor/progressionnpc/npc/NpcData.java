/*
 * Holds the mutable settings of one NPC. The id is fixed at construction, while the name,
 * location, skin id and the look and animation flags can be replaced through setters.
 */
package de.branotor.progressionnpc.npc;

import org.bukkit.Location;

public final class NpcData {

  /**
   * The only scalar field with no setter, so an NPC keeps its id for the object's lifetime.
   */
  private final int id;
  private String name;
  private Location location;
  private String skinId;
  private boolean lookEnabled;
  private boolean animationsEnabled;
  /**
   * Created once per NPC and never replaced. getEquipment hands out this same object, so
   * NpcEquipGui.readBackIntoNpc edits it in place.
   */
  private final NpcEquipment equipment = new NpcEquipment();

  public NpcData(int id, String name, Location location, String skinId, boolean lookEnabled, boolean animationsEnabled) {
    this.id = id;
    this.name = name;
    this.location = location;
    this.skinId = skinId;
    this.lookEnabled = lookEnabled;
    this.animationsEnabled = animationsEnabled;
  }

  public int getId() { return id; }
  public String getName() { return name; }
  public Location getLocation() { return location; }
  public String getSkinId() { return skinId; }
  public boolean isLookEnabled() { return lookEnabled; }
  public boolean isAnimationsEnabled() { return animationsEnabled; }
  public NpcEquipment getEquipment() { return equipment; }

  public void setName(String name) { this.name = name; }
  public void setLocation(Location location) { this.location = location; }
  public void setSkinId(String skinId) { this.skinId = skinId; }
  public void setLookEnabled(boolean lookEnabled) { this.lookEnabled = lookEnabled; }
  public void setAnimationsEnabled(boolean animationsEnabled) { this.animationsEnabled = animationsEnabled; }
}
