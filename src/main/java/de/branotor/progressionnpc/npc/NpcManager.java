/*
 * Keeps NPC definitions, one YAML file per id plus an index holding the next free id, and binds
 * each NPC to one villager entity tagged in its persistent data with a flag byte and the NPC id.
 * Two maps carry the shared state: npcs holds the loaded definitions and spawnedEntity maps each
 * id to the UUID of its canonical villager. loadAll must run before discovery or spawning, since
 * any tagged entity whose id is not in npcs is removed as an orphan. When two villagers claim one
 * id, the one closer to the anchor is kept and the other removed. A repeating task every 5 ticks
 * pulls AI-enabled villagers back to their anchor and turns look-enabled ones toward the nearest
 * player within 8 blocks.
 */
package de.branotor.progressionnpc.npc;

import de.branotor.progressionnpc.Main;
import de.branotor.progressionnpc.skin.SkinData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class NpcManager {

    private final Main plugin;

    private final File npcFolder;
    private final File indexFile;

    /**
     * Loaded NPC definitions keyed by id; iterating a ConcurrentHashMap does not throw when
     * entries are added or removed during the loop.
     */
    private final Map<Integer, NpcData> npcs = new ConcurrentHashMap<>();

    // Master mapping referencing a single canonical villager entity per npc.
    private final Map<Integer, UUID> spawnedEntity = new ConcurrentHashMap<>();

    /**
     * Next id handed out by createNpc; persisted in index.yml and raised by loadAll past any id
     * found on disk.
     */
    private int nextId = 1;

    /**
     * Handle of the repeating tick; null whenever no timer is running.
     */
    private BukkitTask tickTask;

    public NpcManager(final Main plugin) {
        this.plugin = plugin;

        // No disk access happens here; folders are created lazily by the load and save methods.
        this.npcFolder = new File(plugin.getDataFolder(), "npcs");
        this.indexFile = new File(this.npcFolder, "index.yml");
    }

    public void startTasks() {
        // Cancelling first means a second call never leaves two timers running; the first run
        // comes after 10 ticks, then every 5 ticks, which is four times a second at 20 ticks per
        // second.
        this.stopTasks();
        this.tickTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::tick, 10L, 5L);
    }

    public void stopTasks() {
        if (this.tickTask != null) {
            this.tickTask.cancel();
            this.tickTask = null;
        }
    }

    private void tick() {
        // Runs on the main thread because runTaskTimer schedules synchronously; NPCs without a
        // mapping or whose entity is not loaded are skipped.
        for (final NpcData npc : this.npcs.values()) {
            final UUID uuid = this.spawnedEntity.get(npc.getId());
            if (uuid == null) continue;

            final Entity ent = Bukkit.getEntity(uuid);
            if (!(ent instanceof Villager v) || !v.isValid()) continue;

            // With AI enabled, pull the villager back to its anchor when it wanders off
            if (npc.isAnimationsEnabled()) {
                final Location anchor = npc.getLocation();
                if (anchor != null && anchor.getWorld() != null && v.getWorld().equals(anchor.getWorld())) {
                    final double dist2 = v.getLocation().distanceSquared(anchor);
                    // The threshold is a squared distance, so a villager must drift more than
                    // about 0.71 blocks before being pulled back; the current yaw and pitch are
                    // kept so the pull does not undo the facing.
                    if (dist2 > 0.5D) {
                        final Location back = anchor.clone();
                        back.setYaw(v.getLocation().getYaw());
                        back.setPitch(v.getLocation().getPitch());
                        v.teleport(back);
                    }
                }
            }

            // Face nearest player
            if (npc.isLookEnabled()) {
                // This step runs after the pull-back, so the rotation starts from the corrected
                // position; the villager is teleported onto its own spot with only the direction
                // changed.
                final Player nearest = this.findNearestPlayer(v.getLocation(), 8.0D);
                if (nearest != null) {
                    final Location from = v.getLocation().clone();
                    final Location to = nearest.getEyeLocation();
                    final Vector dir = to.toVector().subtract(from.toVector());
                    // Skips a near-zero vector, which would give no usable direction when the eye
                    // location coincides with the villager.
                    if (dir.lengthSquared() > 0.0001D) {
                        final Location rot = from.clone();
                        rot.setDirection(dir);
                        v.teleport(rot);
                    }
                }
            }
        }
    }

    private Player findNearestPlayer(final Location loc, final double radius) {
        if (loc == null || loc.getWorld() == null) return null;
        // Squared distances avoid a square root: with radius 8, r2 is 64, so a player 5 blocks
        // away (d2 25) qualifies while one 9 blocks away (d2 81) does not; on equal distances the
        // first player seen wins.
        final double r2 = radius * radius;
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (final Player p : loc.getWorld().getPlayers()) {
            if (!p.isValid() || p.isDead()) continue;
            final double d2 = p.getLocation().distanceSquared(loc);
            if (d2 <= r2 && d2 < bestD) {
                bestD = d2;
                best = p;
            }
        }
        return best;
    }

    public Collection<NpcData> all() {
        // Returns a copy, so callers can iterate or change it without touching the live map.
        return new ArrayList<>(this.npcs.values());
    }

    public Optional<NpcData> get(final int id) {
        return Optional.ofNullable(this.npcs.get(id));
    }

    // --------------------
    // Load/save
    // --------------------

    public void loadAll() {
        // Creates the data and npc folders if missing, so a first start with no files gives an
        // empty set and nextId 1.
        if (!this.plugin.getDataFolder().exists()) this.plugin.getDataFolder().mkdirs();
        if (!this.npcFolder.exists()) this.npcFolder.mkdirs();

        final YamlConfiguration idx = YamlConfiguration.loadConfiguration(this.indexFile);
        this.nextId = idx.getInt("nextId", 1);

        // Both maps are emptied, so entity bindings are lost here and must be rebuilt by discovery
        // or spawnAll afterwards.
        this.npcs.clear();
        this.spawnedEntity.clear();

        final File[] files = this.npcFolder.listFiles((dir, name) -> name.endsWith(".yml") && !name.equalsIgnoreCase("index.yml"));
        // listFiles returns null when the folder cannot be listed; the method then returns without
        // rewriting the index.
        if (files == null) return;

        for (final File f : files) {
            final YamlConfiguration c = YamlConfiguration.loadConfiguration(f);

            final int id = c.getInt("id", -1);
            // Files with a missing or non-positive id are ignored but left on disk.
            if (id <= 0) continue;

            // nextId is raised past the highest id found, even in a world that is not loaded, so a
            // stale index never reuses an id. For example, index says 3 and 7.yml exists, so nextId
            // becomes 8.
            if (id >= this.nextId) this.nextId = id + 1;

            final String name = c.getString("name", "NPC");
            final String worldName = c.getString("world", "world");

            final double x = c.getDouble("x");
            final double y = c.getDouble("y");
            final double z = c.getDouble("z");
            final float yaw = (float) c.getDouble("yaw");
            final float pitch = (float) c.getDouble("pitch");

            final String skinId = c.getString("skinId", null);

            final boolean lookEnabled = c.getBoolean("look", false);
            final boolean animationsEnabled = c.getBoolean("animations", false);

            final World w = Bukkit.getWorld(worldName);
            // NPCs whose world is not loaded are left out of memory; their file stays untouched
            // and their id has already counted toward nextId.
            if (w == null) {
                continue;
            }

            final Location loc = new Location(w, x, y, z, yaw, pitch);
            final NpcData npc = new NpcData(id, name, loc, skinId, lookEnabled, animationsEnabled);

            // Absent equipment keys yield null stacks, which leave the slot empty.
            npc.getEquipment().setHelmet(c.getItemStack("equipment.helmet"));
            npc.getEquipment().setChestplate(c.getItemStack("equipment.chestplate"));
            npc.getEquipment().setLeggings(c.getItemStack("equipment.leggings"));
            npc.getEquipment().setBoots(c.getItemStack("equipment.boots"));
            npc.getEquipment().setMainHand(c.getItemStack("equipment.mainHand"));
            npc.getEquipment().setOffHand(c.getItemStack("equipment.offHand"));

            this.npcs.put(id, npc);
        }

        // Writes back nextId, which may have been raised by the scan above.
        this.saveIndex();
    }

    public void saveNpc(final NpcData npc) {
        if (!this.npcFolder.exists()) this.npcFolder.mkdirs();

        // The whole file is rewritten from scratch each call; the location must carry a world
        // because its name is read directly.
        final File f = new File(this.npcFolder, npc.getId() + ".yml");
        final YamlConfiguration c = new YamlConfiguration();

        c.set("id", npc.getId());
        c.set("name", npc.getName());

        final Location loc = npc.getLocation();
        c.set("world", loc.getWorld().getName());
        c.set("x", loc.getX());
        c.set("y", loc.getY());
        c.set("z", loc.getZ());
        // Yaw and pitch are stored as floats and read back with getDouble and a cast in loadAll.
        c.set("yaw", loc.getYaw());
        c.set("pitch", loc.getPitch());

        c.set("skinId", npc.getSkinId());

        c.set("look", npc.isLookEnabled());
        c.set("animations", npc.isAnimationsEnabled());

        c.set("equipment.helmet", npc.getEquipment().getHelmet());
        c.set("equipment.chestplate", npc.getEquipment().getChestplate());
        c.set("equipment.leggings", npc.getEquipment().getLeggings());
        c.set("equipment.boots", npc.getEquipment().getBoots());
        c.set("equipment.mainHand", npc.getEquipment().getMainHand());
        c.set("equipment.offHand", npc.getEquipment().getOffHand());

        try {
            c.save(f);
        } catch (final IOException e) {
            // Save failures are logged only, so callers carry on with the in-memory state even
            // when the file is stale.
            this.plugin.getLogger().severe("Failed to save npc " + npc.getId() + ": " + e.getMessage());
        }
    }

    private void saveIndex() {
        if (!this.npcFolder.exists()) this.npcFolder.mkdirs();

        final YamlConfiguration idx = new YamlConfiguration();
        idx.set("nextId", this.nextId);

        try {
            idx.save(this.indexFile);
        } catch (final IOException e) {
            this.plugin.getLogger().severe("Failed to save index.yml: " + e.getMessage());
        }
    }

    // --------------------
    // Create/remove
    // --------------------

    public NpcData createNpc(final String name, final Location location) {
        // The id is consumed and the index written before the NPC file, so a failure later in this
        // method cannot hand the same id out twice.
        final int id = this.nextId++;
        this.saveIndex();

        // The location is cloned so later changes to the caller's object do not move the anchor;
        // new NPCs start with no skin and with look and animations off.
        final NpcData npc = new NpcData(id, name, location.clone(), null, false, false);
        this.npcs.put(id, npc);

        this.saveNpc(npc);
        this.spawnNpc(id);

        return npc;
    }

    public void removeNpc(final int id) {
        // Removes every tagged entity with this id in loaded worlds; a copy in an unloaded chunk
        // survives, but handleLoadedNpcEntity removes it on load because the id is no longer in
        // npcs.
        this.despawnNpc(id);
        this.npcs.remove(id);
        this.spawnedEntity.remove(id);

        final File f = new File(this.npcFolder, id + ".yml");
        // The result of delete is not checked; if it fails, the file is read back on the next
        // loadAll.
        if (f.exists()) f.delete();
    }

    // --------------------
    // Discovery
    // --------------------

    public void discoverExistingNpcEntitiesInLoadedWorlds() {
        // Bindings are rebuilt from scratch; every tagged entity with a bad id, an unknown NPC or
        // a non-villager type is removed, so npcs must already be loaded.
        this.spawnedEntity.clear();

        for (final World w : Bukkit.getWorlds()) {
            for (final Entity e : w.getEntities()) {
                if (!this.isNpc(e)) continue;

                final Integer id = this.getNpcId(e).orElse(null);
                if (id == null || id <= 0) {
                    this.removeEntitySafe(e);
                    continue;
                }

                final NpcData npc = this.npcs.get(id);
                if (npc == null) {
                    this.removeEntitySafe(e);
                    continue;
                }

                if (!(e instanceof Villager v) || !v.isValid()) {
                    this.removeEntitySafe(e);
                    continue;
                }

                this.registerEntityForNpc(id, npc, v);
            }
        }
    }

    /**
     * Applies the same checks as discovery to one entity, such as one just loaded with its chunk;
     * null or untagged entities are left alone.
     */
    public void handleLoadedNpcEntity(final Entity e) {
        if (e == null) return;
        if (!this.isNpc(e)) return;

        final Integer id = this.getNpcId(e).orElse(null);
        if (id == null || id <= 0) {
            this.removeEntitySafe(e);
            return;
        }

        final NpcData npc = this.npcs.get(id);
        if (npc == null) {
            this.removeEntitySafe(e);
            return;
        }

        if (!(e instanceof Villager v) || !v.isValid()) {
            this.removeEntitySafe(e);
            return;
        }

        this.registerEntityForNpc(id, npc, v);
    }

    private void registerEntityForNpc(final int id, final NpcData npc, final Villager candidate) {
        // Four cases: no binding yet, the same entity again, a binding to an entity that is gone,
        // or two live villagers, where the one nearer the anchor wins and the other is removed.
        final UUID currentUuid = this.spawnedEntity.get(id);
        if (currentUuid == null) {
            this.spawnedEntity.put(id, candidate.getUniqueId());
            this.ensureNpcEntityState(npc, candidate);
            return;
        }

        if (currentUuid.equals(candidate.getUniqueId())) {
            this.ensureNpcEntityState(npc, candidate);
            return;
        }

        final Entity currentEnt = Bukkit.getEntity(currentUuid);
        final Villager currentVillager = (currentEnt instanceof Villager cv && cv.isValid()) ? cv : null;

        if (currentVillager == null) {
            // stale mapping
            this.spawnedEntity.put(id, candidate.getUniqueId());
            this.ensureNpcEntityState(npc, candidate);
            return;
        }

        final Villager keep = this.pickCloserToAnchor(npc.getLocation(), currentVillager, candidate);
        final Villager remove = keep.getUniqueId().equals(currentVillager.getUniqueId()) ? candidate : currentVillager;

        this.spawnedEntity.put(id, keep.getUniqueId());
        this.ensureNpcEntityState(npc, keep);
        this.removeEntitySafe(remove);
    }

    private Villager pickCloserToAnchor(final Location anchor, final Villager a, final Villager b) {
        try {
            // Without an anchor world the current villager a is kept.
            if (anchor == null || anchor.getWorld() == null) return a;

            final Location la = a.getLocation();
            final Location lb = b.getLocation();

            final boolean aSame = la.getWorld() != null && la.getWorld().equals(anchor.getWorld());
            final boolean bSame = lb.getWorld() != null && lb.getWorld().equals(anchor.getWorld());

            // A villager in the anchor's world beats one elsewhere; if neither is there, a is
            // kept. Example: anchor at 0,64,0, a 3 blocks away (9) and b 1 block away (1), so b is
            // returned; on a tie a stays.
            if (aSame && !bSame) return a;
            if (!aSame && bSame) return b;
            if (!aSame) return a;

            final double da = la.distanceSquared(anchor);
            final double db = lb.distanceSquared(anchor);
            return db < da ? b : a;
        } catch (final Exception ignored) {
            return a;
        }
    }

    private void ensureNpcEntityState(final NpcData npc, final Villager v) {
        // Every property is set again on each call, so calling it repeatedly on the same villager
        // is harmless; both tags are rewritten so an adopted entity ends up carrying both keys.
        if (npc == null || v == null || !v.isValid()) return;

        v.setCustomName("" + ChatColor.YELLOW + npc.getName());
        v.setCustomNameVisible(true);
        // AI follows the animations flag; with AI off the villager cannot wander, and the tick
        // only pulls it back when AI is on.
        v.setAI(npc.isAnimationsEnabled());
        v.setCollidable(false);
        v.setInvulnerable(true);
        v.setSilent(true);
        v.setRemoveWhenFarAway(false);

        v.getPersistentDataContainer().set(this.plugin.getNpcKeys().NPC_FLAG, PersistentDataType.BYTE, (byte) 1);
        v.getPersistentDataContainer().set(this.plugin.getNpcKeys().NPC_ID, PersistentDataType.INTEGER, npc.getId());

        this.applyEquipmentToEntity(npc, v);
        this.applySkinIfPresent(npc, v);
    }

    private void applySkinIfPresent(final NpcData npc, final Entity ent) {
        if (npc == null || ent == null) return;

        final String skinId = npc.getSkinId();
        // A blank or missing skin id, or an id not found in the skin store, removes any existing
        // disguise instead of leaving an old one.
        if (skinId == null || skinId.isBlank()) {
            this.plugin.getLibsDisguisesHook().undisguise(ent);
            return;
        }

        final Optional<SkinData> skin = this.plugin.getSkinStore().get(skinId);
        if (skin.isEmpty()) {
            this.plugin.getLibsDisguisesHook().undisguise(ent);
            return;
        }

        final String disguiseName = this.toSafeDisguiseName(npc.getId(), npc.getName());
        this.plugin.getLibsDisguisesHook().applyPlayerSkinDisguise(ent, disguiseName, npc.getName(), skin.get());
    }

    private String toSafeDisguiseName(final int npcId, final String desiredName) {
        // Strips § colour codes, turns spaces into underscores, drops other characters, falls back
        // to NPC plus the id below 3 characters and cuts to 16. Example: §eOld Bob! becomes
        // Old_Bob, and A for id 5 becomes NPC5.
        String s = (desiredName == null) ? "" : desiredName;
        s = s.replaceAll("(?i)§[0-9A-FK-OR]", "");
        s = s.trim().replace(' ', '_');
        s = s.replaceAll("[^A-Za-z0-9_]", "");
        if (s.length() < 3) s = "NPC" + npcId;
        if (s.length() > 16) s = s.substring(0, 16);

        // naive uniqueness while running
        boolean collision = false;
        for (final NpcData other : this.npcs.values()) {
            if (other == null) continue;
            if (other.getId() == npcId) continue;

            // Each other NPC's name goes through the same rules as above and is compared
            // case-insensitively; the two rule sets must stay identical or collisions go
            // unnoticed.
            String otherSafe = (other.getName() == null) ? "" : other.getName();
            otherSafe = otherSafe.replaceAll("(?i)§[0-9A-FK-OR]", "");
            otherSafe = otherSafe.trim().replace(' ', '_').replaceAll("[^A-Za-z0-9_]", "");
            if (otherSafe.length() < 3) otherSafe = "NPC" + other.getId();
            if (otherSafe.length() > 16) otherSafe = otherSafe.substring(0, 16);

            if (otherSafe.equalsIgnoreCase(s)) {
                collision = true;
                break;
            }
        }

        if (collision) {
            // On a collision the name is shortened to make room for an underscore and the id.
            // Example: Shop for id 12 gets suffix _12, max is 13, and the result is Shop_12.
            final String suffix = "_" + npcId;
            final int max = 16 - suffix.length();
            if (max < 3) {
                s = "NPC" + npcId;
                if (s.length() > 16) s = s.substring(0, 16);
            } else {
                if (s.length() > max) s = s.substring(0, max);
                s = s + suffix;
            }
        }

        return s;
    }

    private void removeEntitySafe(final Entity e) {
        // Each step has its own try, so a failed undisguise still lets the entity be removed.
        try {
            this.plugin.getLibsDisguisesHook().undisguise(e);
        } catch (final Exception ignored) {
        }
        try {
            e.remove();
        } catch (final Exception ignored) {
        }
    }

    // --------------------
    // Spawn/despawn
    // --------------------

    public void spawnAll() {
        // Each NPC goes through spawnNpc, which reuses a bound or tagged villager before spawning
        // a new one.
        for (final NpcData npc : this.npcs.values()) {
            this.spawnNpc(npc.getId());
        }
    }

    public void despawnAll() {
        // Warning: this will remove all tagged npc entities, including duplicates
        for (final World w : Bukkit.getWorlds()) {
            for (final Entity e : w.getEntities()) {
                if (!this.isNpc(e)) continue;
                this.removeEntitySafe(e);
            }
        }
        this.spawnedEntity.clear();
    }

    public void spawnNpc(final int id) {
        final NpcData npc = this.npcs.get(id);
        if (npc == null) return;

        // Already known?
        final UUID uuid = this.spawnedEntity.get(id);
        if (uuid != null) {
            final Entity ent = Bukkit.getEntity(uuid);
            if (ent instanceof Villager v && v.isValid()) {
                this.ensureNpcEntityState(npc, v);
                return;
            }
        }

        // Try to reconnect to an existing tagged entity in loaded worlds
        final Villager found = this.findLoadedVillagerByNpcId(id);
        if (found != null) {
            this.spawnedEntity.put(id, found.getUniqueId());
            this.ensureNpcEntityState(npc, found);
            return;
        }

        final Location loc = npc.getLocation();
        // NPCs whose anchor has no world are not spawned and stay unbound.
        if (loc.getWorld() == null) return;

        // The tags are set in the spawn callback, before the entity enters the world, so any
        // listener already sees it as an NPC.
        final Villager v = loc.getWorld().spawn(loc, Villager.class, spawned -> {
            spawned.getPersistentDataContainer().set(this.plugin.getNpcKeys().NPC_FLAG, PersistentDataType.BYTE, (byte) 1);
            spawned.getPersistentDataContainer().set(this.plugin.getNpcKeys().NPC_ID, PersistentDataType.INTEGER, npc.getId());
        });

        this.spawnedEntity.put(id, v.getUniqueId());
        this.ensureNpcEntityState(npc, v);
    }

    private Villager findLoadedVillagerByNpcId(final int id) {
        for (final World w : Bukkit.getWorlds()) {
            // Returns the first valid match; further duplicates are left for registerEntityForNpc
            // or despawnNpc.
            for (final Villager v : w.getEntitiesByClass(Villager.class)) {
                if (!v.isValid()) continue;
                if (!this.isNpc(v)) continue;
                final Integer vid = this.getNpcId(v).orElse(null);
                if (vid != null && vid == id) {
                    return v;
                }
            }
        }
        return null;
    }

    public void despawnNpc(final int id) {
        // Remove ALL entities with this npc id (handles accidental duplicates)
        for (final World w : Bukkit.getWorlds()) {
            for (final Entity e : w.getEntities()) {
                if (!this.isNpc(e)) continue;

                final Integer eid = this.getNpcId(e).orElse(null);
                // Entities tagged with another id or with no id are left in place.
                if (eid == null || eid != id) continue;

                this.removeEntitySafe(e);
            }
        }

        this.spawnedEntity.remove(id);
    }

    public Optional<Entity> getSpawnedEntity(final int id) {
        final UUID uuid = this.spawnedEntity.get(id);
        // Empty when there is no binding or the entity is not currently loaded.
        if (uuid == null) return Optional.empty();
        return Optional.ofNullable(Bukkit.getEntity(uuid));
    }

    // --------------------
    // Metadata
    // --------------------

    public boolean isNpc(final Entity entity) {
        if (entity == null) return false;
        // Only a flag byte of exactly 1 counts as an NPC.
        final Byte flag = entity.getPersistentDataContainer().get(this.plugin.getNpcKeys().NPC_FLAG, PersistentDataType.BYTE);
        return flag != null && flag == 1;
    }

    public Optional<Integer> getNpcId(final Entity entity) {
        if (entity == null) return Optional.empty();
        final Integer id = entity.getPersistentDataContainer().get(this.plugin.getNpcKeys().NPC_ID, PersistentDataType.INTEGER);
        return Optional.ofNullable(id);
    }

    // --------------------
    // Settings apply
    // --------------------

    public void setLook(final int npcId, final boolean enabled) {
        // Unknown ids are ignored; the look flag is read by the tick, and the state refresh
        // reapplies everything else.
        final NpcData npc = this.npcs.get(npcId);
        if (npc == null) return;

        npc.setLookEnabled(enabled);
        this.saveNpc(npc);

        final UUID uuid = this.spawnedEntity.get(npcId);
        if (uuid != null) {
            final Entity ent = Bukkit.getEntity(uuid);
            if (ent instanceof Villager v && v.isValid()) {
                this.ensureNpcEntityState(npc, v);
            }
        }
    }

    public void teleportNpcToPlayer(final int npcId, final Location newLoc) {
        final NpcData npc = this.npcs.get(npcId);
        if (npc == null) return;

        // The anchor is saved even when no entity is loaded; the villager is only teleported if it
        // is bound and found.
        npc.setLocation(newLoc.clone());
        this.saveNpc(npc);

        this.getSpawnedEntity(npcId).ifPresent(ent -> ent.teleport(newLoc));
    }

    public void applyEquipmentToEntity(final NpcData npc, final Villager villager) {
        final EntityEquipment eq = villager.getEquipment();
        // Returns without changes when the villager has no equipment.
        if (eq == null) return;

        eq.setHelmet(npc.getEquipment().getHelmet());
        eq.setChestplate(npc.getEquipment().getChestplate());
        eq.setLeggings(npc.getEquipment().getLeggings());
        eq.setBoots(npc.getEquipment().getBoots());
        eq.setItemInMainHand(npc.getEquipment().getMainHand());
        eq.setItemInOffHand(npc.getEquipment().getOffHand());
    }

    public void updateAnimations(final int npcId, final boolean enabled) {
        // Only AI is changed on the entity, with no full state refresh, and the tick's anchor pull
        // follows the same flag on its next run.
        final NpcData npc = this.npcs.get(npcId);
        if (npc == null) return;

        npc.setAnimationsEnabled(enabled);
        this.saveNpc(npc);

        this.getSpawnedEntity(npcId).ifPresent(ent -> {
            if (ent instanceof Villager v) {
                v.setAI(enabled);
            }
        });
    }
}
