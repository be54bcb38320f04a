// Stand-in for the Bukkit API: an amount of one item type, saved in YAML as a map keyed "==".
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;

public class ItemStack {
  private final Material type;
  private final int amount;

  public ItemStack(Material type) { this(type, 1); }

  public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

  /**
   * Always puts "==" and "amount" here; Bukkit's serialize leaves "==" to the YAML writer and
   * omits an amount of 1.
   */
  public Map<String, Object> serialize() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("==", "org.bukkit.inventory.ItemStack");
    map.put("type", type.name());
    map.put("amount", amount);
    return map;
  }

  public static ItemStack deserialize(Map<?, ?> map) {
    Object amount = map.get("amount");
    return new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), amount instanceof Number n ? n.intValue() : 1);
  }

  @Override
  public boolean equals(Object o) { return o instanceof ItemStack i && i.type == type && i.amount == amount; }

  @Override
  public int hashCode() { return Objects.hash(type, amount); }

  @Override
  public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
