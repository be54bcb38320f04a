// Stand-in for the Bukkit API: an entity's values under namespaced keys, kept as long as the entity.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
  private final Map<NamespacedKey, Object> values = new HashMap<>();

  public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

  /** Null when the key is missing or holds another type. */
  public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
    Object value = values.get(key);
    return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
  }
}
