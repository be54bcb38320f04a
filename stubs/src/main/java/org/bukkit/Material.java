// Stand-in for the Bukkit API: a few item types, enough for NPC gear.
package org.bukkit;

public enum Material {
  DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS, DIAMOND_SWORD, SHIELD
}
