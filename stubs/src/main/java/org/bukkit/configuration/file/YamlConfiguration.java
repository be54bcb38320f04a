// Stand-in for the Bukkit API: a configuration read from and written to a YAML file through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads a YAML file into nested sections and writes them back in block style, turning ItemStacks
 * to and from maps. Any map holding a "==" key is read as an ItemStack, whereas Bukkit picks the
 * class named by that key.
 */
public class YamlConfiguration extends ConfigurationSection {

  /** A missing or unreadable file gives an empty configuration; the latter is logged. */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration cfg = new YamlConfiguration();
    if (!file.exists()) return cfg;
    try {
      if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> root) fill(cfg, root);
    } catch (IOException | RuntimeException e) {
      Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
    }
    return cfg;
  }

  public void save(File file) throws IOException {
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    Files.writeString(file.toPath(), new Yaml(options).dump(toMap(this)));
  }

  /** A map keyed "==" is a serialized ItemStack; other maps become sections. */
  private static void fill(ConfigurationSection section, Map<?, ?> map) {
    for (Map.Entry<?, ?> e : map.entrySet()) {
      Object v = e.getValue();
      String key = String.valueOf(e.getKey());
      if (v instanceof Map<?, ?> m && m.containsKey("==")) {
        section.set(key, ItemStack.deserialize(m));
      } else if (v instanceof Map<?, ?> m) {
        ConfigurationSection child = new ConfigurationSection();
        fill(child, m);
        section.set(key, child);
      } else {
        section.set(key, v);
      }
    }
  }

  private static Map<String, Object> toMap(ConfigurationSection section) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (String key : section.getKeys(false)) {
      Object v = section.get(key);
      out.put(key, v instanceof ConfigurationSection s ? toMap(s) : v instanceof ItemStack i ? i.serialize() : v);
    }
    return out;
  }
}
