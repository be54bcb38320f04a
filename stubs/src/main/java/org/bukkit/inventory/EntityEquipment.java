// Stand-in for the Bukkit API: what a living entity wears and holds.
package org.bukkit.inventory;

/**
 * Only the helmet and main hand can be read back.
 */
public class EntityEquipment {
  private ItemStack helmet, chestplate, leggings, boots, mainHand, offHand;

  public ItemStack getHelmet() { return helmet; }
  public ItemStack getItemInMainHand() { return mainHand; }
  public void setHelmet(ItemStack item) { helmet = item; }
  public void setChestplate(ItemStack item) { chestplate = item; }
  public void setLeggings(ItemStack item) { leggings = item; }
  public void setBoots(ItemStack item) { boots = item; }
  public void setItemInMainHand(ItemStack item) { mainHand = item; }
  public void setItemInOffHand(ItemStack item) { offHand = item; }
}
