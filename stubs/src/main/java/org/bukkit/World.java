// Stand-in for the Bukkit API: a world of 16x16 chunks holding entities; only loaded chunks show theirs.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;

public final class World {
  private final String name;
  /** Entities put in this world; one that was removed or teleported away is skipped and dropped. */
  private final List<Entity> entities = new CopyOnWriteArrayList<>();
  private final Set<Long> loadedChunks = new HashSet<>();

  public World(String name) { this.name = name; }

  public String getName() { return name; }

  public List<Entity> getEntities() {
    entities.removeIf(e -> e.isDead() || e.getWorld() != this);
    List<Entity> found = new ArrayList<>();
    for (Entity entity : entities) {
      if (entity.isValid()) found.add(entity);
    }
    return found;
  }

  public <T extends Entity> List<T> getEntitiesByClass(Class<T> cls) {
    return getEntities().stream().filter(cls::isInstance).map(cls::cast).toList();
  }

  public List<Player> getPlayers() { return getEntitiesByClass(Player.class); }

  /** Builds the entity, lets the function set it up, then puts it in the world (loading its chunk). */
  public <T extends Entity> T spawn(Location location, Class<T> cls, Consumer<? super T> function) {
    T entity;
    try {
      entity = cls.getConstructor(Location.class).newInstance(location);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot spawn " + cls.getSimpleName(), e);
    }
    if (function != null) function.accept(entity);
    addEntity(entity);
    return entity;
  }

  /** Stand-in: puts an entity built elsewhere (a joining player) in the world. */
  public void addEntity(Entity entity) {
    Location at = entity.getLocation();
    loadedChunks.add(key(at.getBlockX() >> 4, at.getBlockZ() >> 4));
    entities.add(entity);
  }

  public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(key(x, z)); }

  public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }

  public void loadChunk(int x, int z) {
    if (loadedChunks.add(key(x, z))) Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(x, z), false));
  }

  public boolean unloadChunk(int x, int z) { return loadedChunks.remove(key(x, z)); }

  private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
