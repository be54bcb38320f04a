/*
 * Mutable holder for an NPC's gear: each slot is a field with a plain getter and setter and no
 * checks, so any ItemStack or null can be stored. The tests read these values back after a plugin
 * restart to confirm that gear was persisted.
 */
package de.branotor.progressionnpc.npc;

import org.bukkit.inventory.ItemStack;

/**
 * The six gear slots of one NPC. An empty slot is null.
 */
public final class NpcEquipment {
  private ItemStack helmet;
  private ItemStack chestplate;
  private ItemStack leggings;
  private ItemStack boots;
  private ItemStack mainHand;
  private ItemStack offHand;

  /**
   * Getters hand out the stored ItemStack itself, so changing a returned stack changes what this
   * object holds.
   */
  public ItemStack getHelmet() { return helmet; }
  public ItemStack getChestplate() { return chestplate; }
  public ItemStack getLeggings() { return leggings; }
  public ItemStack getBoots() { return boots; }
  public ItemStack getMainHand() { return mainHand; }
  public ItemStack getOffHand() { return offHand; }

  public void setHelmet(ItemStack helmet) { this.helmet = helmet; }
  public void setChestplate(ItemStack chestplate) { this.chestplate = chestplate; }
  public void setLeggings(ItemStack leggings) { this.leggings = leggings; }
  public void setBoots(ItemStack boots) { this.boots = boots; }
  public void setMainHand(ItemStack mainHand) { this.mainHand = mainHand; }
  public void setOffHand(ItemStack offHand) { this.offHand = offHand; }
}
