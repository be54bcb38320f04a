// Stand-in for the LibsDisguises plug-in: records which disguise each entity wears.
package me.libraryaddict.disguise;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.entity.Entity;

public final class DisguiseAPI {
  private static final Map<UUID, Disguise> disguises = new ConcurrentHashMap<>();

  private DisguiseAPI() {}

  public static void disguiseEntity(Entity entity, Disguise disguise) { disguises.put(entity.getUniqueId(), disguise); }

  public static void undisguiseToAll(Entity entity) { disguises.remove(entity.getUniqueId()); }

  /** Null when the entity wears none. */
  public static Disguise getDisguise(Entity entity) { return disguises.get(entity.getUniqueId()); }
}
