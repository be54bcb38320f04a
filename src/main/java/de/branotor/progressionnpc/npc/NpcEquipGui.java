/*
 * Builds and reads back a 27-slot inventory for editing an NPC's six equipment pieces. build puts
 * each piece into its fixed slot and puts the NPC id into the title. Later, isOurTitle recognises
 * that title and parseNpcId recovers the id from it, and readBackIntoNpc copies the six slots back
 * into the NPC's equipment.
 */
package de.branotor.progressionnpc.npc;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class NpcEquipGui {

  /**
   * Three rows of nine. All six equipment slots below lie inside this range.
   */
  public static final int SIZE = 27;

  // Slots für die einzelnen Ausrüstungsteile
  public static final int SLOT_HELMET = 10;
  public static final int SLOT_CHEST  = 12;
  public static final int SLOT_LEGS   = 14;
  public static final int SLOT_BOOTS  = 16;
  public static final int SLOT_MAINHAND = 21;
  public static final int SLOT_OFFHAND  = 23;

  public static String title(int npcId) {
    return ChatColor.DARK_GRAY + "NPC Equip #" + npcId;
  }

  /**
   * Matches a substring, so the colour prefix that title adds in front does not stop the match.
   */
  public static boolean isOurTitle(String title) {
    return title != null && title.contains("NPC Equip #");
  }

  /**
   * Takes the text after the last '#', strips colour codes and parses it, so the title for npc 7
   * yields 7. A title without '#' or with non-numeric text after it yields -1.
   */
  public static int parseNpcId(String title) {
    int idx = title.lastIndexOf('#');
    if (idx < 0) return -1;
    String s = ChatColor.stripColor(title.substring(idx + 1)).trim();
    try { return Integer.parseInt(s); } catch (Exception ignored) { return -1; }
  }

  public static boolean isAllowedSlot(int slot) {
    return slot == SLOT_HELMET || slot == SLOT_CHEST || slot == SLOT_LEGS || slot == SLOT_BOOTS
        || slot == SLOT_MAINHAND || slot == SLOT_OFFHAND;
  }

  public static Inventory build(int npcId, NpcData npc) {
    Inventory inv = Bukkit.createInventory(null, SIZE, title(npcId));

    // Equipment in die Slots legen
    inv.setItem(SLOT_HELMET, npc.getEquipment().getHelmet());
    inv.setItem(SLOT_CHEST,  npc.getEquipment().getChestplate());
    inv.setItem(SLOT_LEGS,   npc.getEquipment().getLeggings());
    inv.setItem(SLOT_BOOTS,  npc.getEquipment().getBoots());
    inv.setItem(SLOT_MAINHAND, npc.getEquipment().getMainHand());
    inv.setItem(SLOT_OFFHAND,  npc.getEquipment().getOffHand());

    return inv;
  }

  /**
   * Whatever getItem returns for an empty slot is passed straight to the matching setter.
   */
  public static void readBackIntoNpc(NpcData npc, Inventory inv) {
    ItemStack helmet = inv.getItem(SLOT_HELMET);
    ItemStack chest  = inv.getItem(SLOT_CHEST);
    ItemStack legs   = inv.getItem(SLOT_LEGS);
    ItemStack boots  = inv.getItem(SLOT_BOOTS);
    ItemStack hand   = inv.getItem(SLOT_MAINHAND);
    ItemStack off    = inv.getItem(SLOT_OFFHAND);

    npc.getEquipment().setHelmet(helmet);
    npc.getEquipment().setChestplate(chest);
    npc.getEquipment().setLeggings(legs);
    npc.getEquipment().setBoots(boots);
    npc.getEquipment().setMainHand(hand);
    npc.getEquipment().setOffHand(off);
  }
}
