// Stand-in for the Bukkit API: the colour codes this plug-in uses.
package org.bukkit;

public enum ChatColor {
  GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), RED('c'), YELLOW('e');

  private final char code;

  ChatColor(char code) { this.code = code; }

  @Override
  public String toString() { return "\u00A7" + code; }

  public static String stripColor(String input) {
    return input == null ? null : input.replaceAll("(?i)\u00A7[0-9A-FK-OR]", "");
  }
}
