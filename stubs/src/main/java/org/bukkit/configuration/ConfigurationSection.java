// Stand-in for the Bukkit API: values under dotted paths, nested sections in between.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Stores values under dotted paths, each dot one nested section, and set creates those sections as
 * needed. Unlike Bukkit, no defaults section backs missing paths, so the getters fall back only to
 * the default passed in.
 */
public class ConfigurationSection {
  protected final Map<String, Object> values = new LinkedHashMap<>();

  public Object get(String path) {
    int dot = path.indexOf('.');
    if (dot < 0) return values.get(path);
    return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
  }

  /** A null value removes the path. */
  public void set(String path, Object value) {
    int dot = path.indexOf('.');
    if (dot < 0) {
      if (value == null) values.remove(path); else values.put(path, value);
      return;
    }
    String head = path.substring(0, dot);
    if (!(values.get(head) instanceof ConfigurationSection)) {
      if (value == null) return;
      values.put(head, new ConfigurationSection());
    }
    ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
  }

  public ConfigurationSection getConfigurationSection(String path) {
    return get(path) instanceof ConfigurationSection s ? s : null;
  }

  /** Only the direct keys: nothing here asks for deep ones. */
  public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

  public String getString(String path) { return getString(path, null); }

  public String getString(String path, String def) {
    Object v = get(path);
    return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
  }

  public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
  public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
  public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
  public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
  public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack i ? i : null; }
}
