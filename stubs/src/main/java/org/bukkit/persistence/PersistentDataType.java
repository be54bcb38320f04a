// Stand-in for the Bukkit API: the type a persistent value is stored as.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
  PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
  PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;

  Class<C> getComplexType();
}
