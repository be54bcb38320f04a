/*
 * Covers what the plugin does at enable time and while running, without using commands. Each test
 * prepares files or entities, starts the plugin through ServerTest.start, then fires events,
 * reloads chunks or restarts the plugin. It then inspects the villagers, the persistent data tags
 * defined by NpcKeys, the log and the files on disk.
 */
package de.branotor.progressionnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionapi.item.CustomItemServices;
import de.branotor.progressionnpc.npc.NpcData;
import de.branotor.progressionnpc.npc.NpcKeys;
import de.branotor.progressionnpc.npc.NpcManager;
import de.branotor.progressionnpc.util.UuidUtil;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    private static final ItemStack HELMET = new ItemStack(Material.DIAMOND_HELMET);
    private static final ItemStack SWORD = new ItemStack(Material.DIAMOND_SWORD);

    @Test
    void startSpawnsTheNpcOfAFileWithNameTagsAndGear() throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.set("id", 4);
        c.set("name", "Bob Smith");
        c.set("world", "world");
        c.set("x", 10.5);
        c.set("y", 64.0);
        // ItemStack is stored through YAML serialization, just as the plugin writes equipment.
        c.set("equipment.helmet", HELMET);
        c.save(data("npcs/4.yml"));

        Main main = start(true);

        Villager v = villager();
        assertEquals("\u00A7eBob Smith", v.getCustomName());
        assertEquals(10.5, v.getLocation().getX());
        // The villager carries its NPC id in the persistent data container under NPC_ID.
        assertEquals(4, v.getPersistentDataContainer().get(main.getNpcKeys().NPC_ID, PersistentDataType.INTEGER));
        assertTrue(main.getNpcManager().isNpc(v));
        assertEquals(HELMET, v.getEquipment().getHelmet());
        // start(true) enables LibsDisguises, so the hook logs its skin mode.
        assertTrue(log.contains("LibsDisguises hook enabled (skinMode=VALUE_SIGNATURE)"));
        assertTrue(log.contains("ProgressionAPI bridge active."));
    }

    @Test
    void startsWithoutLibsDisguisesOrProgressionApi() throws Exception {
        // Registering null removes the item service, so the bridge logs the missing services, yet
        // NPCs still spawn.
        CustomItemServices.register(null);
        Main main = start(false);

        assertFalse(main.getLibsDisguisesHook().isAvailable());
        assertTrue(log.contains("LibsDisguises not found/enabled -> skin disguises disabled"));
        assertTrue(log.contains("ProgressionAPI: Services not found (ItemIdentityService/CustomItemService)."));
        main.getNpcManager().createNpc("Bob", admin.getLocation());
        assertTrue(villager().isValid());
    }

    @Test
    void npcsTakeNoDamageAndRightClicksAreCancelled() throws Exception {
        Main main = start(false);
        main.getNpcManager().createNpc("Guard", admin.getLocation());
        Villager npc = villager();
        // An untagged villager shows that the protection applies only to NPCs.
        Villager plain = world.spawn(admin.getLocation(), Villager.class, null);

        assertTrue(fire(new EntityDamageEvent(npc, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 5)).isCancelled());
        assertFalse(fire(new EntityDamageEvent(plain, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 5)).isCancelled());

        // A sneaking non-operator: the right click is cancelled and no message is sent.
        Player guest = world.spawn(admin.getLocation(), Player.class, p -> p.setSneaking(true));
        assertTrue(fire(new PlayerInteractAtEntityEvent(guest, npc, new Vector(0, 1, 0), EquipmentSlot.HAND)).isCancelled());
        assertTrue(fire(new PlayerInteractAtEntityEvent(admin, npc, new Vector(0, 1, 0), EquipmentSlot.HAND)).isCancelled());
        assertTrue(guest.getMessages().isEmpty() && admin.getMessages().isEmpty());

        // Only a sneaking operator is told the id, in gray and yellow.
        admin.setSneaking(true);
        fire(new PlayerInteractAtEntityEvent(admin, npc, new Vector(0, 1, 0), EquipmentSlot.HAND));
        assertEquals(List.of("\u00A77NPC ID: \u00A7e1"), admin.getMessages());
    }

    @Test
    void chunkLoadRemovesDuplicatesUnknownIdsAndNonVillagers() throws Exception {
        Main main = start(false);
        main.getNpcManager().createNpc("Bob", admin.getLocation());
        Villager kept = villager();
        Location far = new Location(world, 100, 64, 100);
        // Three tagged entities far away: a second entity for id 1, an unknown id 99, and a
        // non-villager tagged with id 1.
        Villager duplicate = world.spawn(far, Villager.class, v -> tag(v, main.getNpcKeys(), 1));
        Villager unknown = world.spawn(far, Villager.class, v -> tag(v, main.getNpcKeys(), 99));
        LivingEntity notVillager = world.spawn(far, LivingEntity.class, e -> tag(e, main.getNpcKeys(), 1));

        // Block 100 lies in chunk 6, since 100 >> 4 = 6, so reloading that chunk processes the
        // three tagged entities.
        world.unloadChunk(6, 6);
        world.loadChunk(6, 6);

        // All three are removed while the original villager of NPC 1 survives.
        assertTrue(duplicate.isDead() && unknown.isDead() && notVillager.isDead());
        assertTrue(kept.isValid());
    }

    @Test
    void disableAndEnableKeepsOneVillagerPerNpcAndGoesOnWithIds() throws Exception {
        Main main = start(false);
        NpcManager npcs = main.getNpcManager();
        NpcData bob = npcs.createNpc("Bob", admin.getLocation());
        bob.getEquipment().setMainHand(SWORD);
        bob.setSkinId("steve");
        npcs.saveNpc(bob);
        // The look setting is checked again after the restart, so it must be persisted.
        npcs.setLook(1, true);
        npcs.createNpc("Tmp", admin.getLocation());
        // NPC 2 is removed, yet after the restart the next id is 3, so ids are not reused.
        npcs.removeNpc(2);
        Villager before = villager();

        plugins.disablePlugin(main);
        plugins.enablePlugin(main);

        // The very same entity is found after the restart, so it was adopted instead of spawned
        // again.
        assertEquals(before, villager());
        NpcData back = main.getNpcManager().get(1).orElseThrow();
        assertTrue(back.isLookEnabled());
        assertEquals("steve", back.getSkinId());
        assertEquals(SWORD, back.getEquipment().getMainHand());
        assertEquals(3, main.getNpcManager().createNpc("Next", admin.getLocation()).getId());
    }

    @Test
    void storedDataRules() throws Exception {
        // The index says 3, but the files use ids 7, 0 and 9; the next NPC gets 10, one past the
        // highest file id.
        YamlConfiguration index = new YamlConfiguration();
        index.set("nextId", 3);
        index.save(data("npcs/index.yml"));
        for (int id : new int[] {7, 0, 9}) {
            YamlConfiguration c = new YamlConfiguration();
            c.set("id", id);
            if (id == 9) c.set("world", "nether");
            c.save(data("npcs/" + id + ".yml"));
        }
        YamlConfiguration skins = new YamlConfiguration();
        skins.set("skins.good.value", "v");
        skins.set("skins.good.signature", "s");
        // A skin with no signature is left out; only good is listed.
        skins.set("skins.unsigned.value", "v");
        skins.save(data("skins.yml"));

        Main main = start(false);

        assertEquals(10, main.getNpcManager().createNpc("Next", admin.getLocation()).getId());
        // After creating Next there are two NPCs, so only one of the three files was loaded; the
        // file for id 0 stays on disk.
        assertEquals(2, main.getNpcManager().all().size());
        assertTrue(data("npcs/0.yml").exists());
        assertEquals(Set.of("good"), main.getSkinStore().listIds());
        UUID uuid = UUID.randomUUID();
        // Converting to 32 hex digits and back gives the same UUID.
        assertEquals(uuid, UuidUtil.fromUndashed(UuidUtil.toUndashed(uuid)));
        assertEquals(32, UuidUtil.toUndashed(uuid).length());
    }

    /**
     * Returns the event so its cancelled state can be asserted inline.
     */
    private static <T extends org.bukkit.event.Event> T fire(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Writes the same flag byte and id tag that mark the plugin's own NPC entities.
     */
    private static void tag(Entity e, NpcKeys keys, int id) {
        e.getPersistentDataContainer().set(keys.NPC_FLAG, PersistentDataType.BYTE, (byte) 1);
        e.getPersistentDataContainer().set(keys.NPC_ID, PersistentDataType.INTEGER, id);
    }
}
