// Stand-in for the Bukkit API: numbered item slots; the title is the one shown when it is opened.
package org.bukkit.inventory;

public class Inventory {
  final String title;
  private final ItemStack[] items;

  public Inventory(int size, String title) {
    this.items = new ItemStack[size];
    this.title = title;
  }

  public int getSize() { return items.length; }
  public ItemStack getItem(int slot) { return items[slot]; }
  public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
