/*
 * Drives /npc through real command dispatch and checks both the replies the admin sees and the
 * side effects: the single villager's name, position and gear, and the YAML files in the plugin's
 * data folder. Each test starts the plugin without LibsDisguises and creates NPC #1 at the admin's
 * spot 0 64 0. It then exercises one subcommand, the refusal paths, or the equip GUI's slot limits
 * and its write-back on close.
 */
package de.branotor.progressionnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionnpc.npc.NpcEquipGui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class NpcCommandTest extends ServerTest {

    /**
     * Used both to click into the GUI and to compare against what the villager wears.
     */
    private static final ItemStack HELMET = new ItemStack(Material.DIAMOND_HELMET);
    private static final ItemStack SWORD = new ItemStack(Material.DIAMOND_SWORD);

    @Test
    void createSpawnsAtThePlayerAndWritesFiles() throws Exception {
        start(false);
        // run strips colours, so the expected text has none; the first NPC gets id 1.
        assertEquals("Created NPC #1 (Bob the Builder).", run(admin, "npc create Bob the Builder"));

        Villager v = villager();
        // getCustomName is not stripped, so the yellow colour code stays in front of the name.
        assertEquals("\u00A7eBob the Builder", v.getCustomName());
        assertEquals(0, v.getLocation().distanceSquared(admin.getLocation()));
        assertEquals("Bob the Builder", YamlConfiguration.loadConfiguration(data("npcs/1.yml")).getString("name"));
        // After NPC #1 the index file records 2 as the next id.
        assertEquals(2, YamlConfiguration.loadConfiguration(data("npcs/index.yml")).getInt("nextId", 0));
    }

    @Test
    void listShowsEachNpc() throws Exception {
        start(false);
        run(admin, "npc create Bob");
        admin.teleport(new Location(world, 10.4, 70, -3.6));
        run(admin, "npc create Al");
        // Bob at 0 64 0 and Al at 10.4 70 -3.6 are listed with rounded coordinates, 10 and -4.
        assertEquals("#1 Bob world 0 64 0\n#2 Al world 10 70 -4", run(admin, "npc list"));
    }

    @Test
    void removeDeletesVillagerAndFile() throws Exception {
        start(false);
        run(admin, "npc create Bob");
        assertEquals("Removed NPC #1.", run(admin, "npc remove 1"));
        assertTrue(world.getEntitiesByClass(Villager.class).isEmpty());
        assertFalse(data("npcs/1.yml").exists());
    }

    @Test
    void moveHereMovesAnchorAndVillager() throws Exception {
        start(false);
        run(admin, "npc create Bob");
        admin.teleport(new Location(world, 20, 70, 5));
        run(admin, "npc movehere 1");
        assertEquals(20, villager().getLocation().getX());
        assertEquals(20.0, YamlConfiguration.loadConfiguration(data("npcs/1.yml")).getDouble("x"));
    }

    @Test
    void lookFacesTheNearestPlayerWithinEightBlocks() throws Exception {
        start(false);
        run(admin, "npc create Bob");
        admin.teleport(new Location(world, 20, 64, 0));
        run(admin, "npc look 1 on");
        // The only player is 20 blocks away, beyond the eight-block range, so the yaw stays 0.
        ticks(20);
        assertEquals(0, villager().getLocation().getYaw());

        // A second player 5 blocks toward negative x is in range; a yaw of 90 faces negative x.
        world.spawn(new Location(world, -5, 64, 0), Player.class, null);
        ticks(5);
        assertEquals(90, villager().getLocation().getYaw(), 0.01);
    }

    @Test
    void animationsSetAiAndPullTheVillagerBack() throws Exception {
        start(false);
        run(admin, "npc create Bob");
        // With animations on, AI is enabled, yet a villager moved 3 blocks away is back at x 0
        // within 20 ticks; with them off it stays where it was put.
        run(admin, "npc animations 1 on");
        Villager v = villager();
        assertTrue(v.hasAI());
        v.teleport(new Location(world, 3, 64, 0));
        ticks(20);
        assertEquals(0, v.getLocation().getX());

        run(admin, "npc animations 1 off");
        assertFalse(v.hasAI());
        v.teleport(new Location(world, 3, 64, 0));
        ticks(20);
        assertEquals(3, v.getLocation().getX());
    }

    @Test
    void refusalsChangeNothing() throws Exception {
        Main main = start(false);
        run(admin, "npc create Bob");
        Player guest = world.spawn(admin.getLocation(), Player.class, null);
        List<String> told = new ArrayList<>();
        // A non-player sender with full rights, so the command reaches the player-only check
        // instead of the permission check.
        CommandSender console = new CommandSender() {
            @Override public void sendMessage(String message) { told.add(message); }
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public boolean isOp() { return true; }
        };

        // The guest is not an operator and gets the permission refusal.
        assertEquals("You are not allowed to manage NPCs.", run(guest, "npc remove 1"));
        assertEquals("Not an NPC id: x", run(admin, "npc remove x"));
        assertEquals("Unknown NPC: #9", run(admin, "npc look 9 on"));
        assertEquals("Use on or off: /npc look <id> on|off", run(admin, "npc look 1 yes"));
        assertTrue(run(admin, "npc").contains("/npc create <name>"));
        assertTrue(run(admin, "npc animations 1").contains("/npc animations <id> on|off"));
        Bukkit.dispatchCommand(console, "npc create Eve");
        // Messages are captured raw here, so the red colour code is still present.
        assertEquals(List.of("\u00A7cOnly players can use /npc create."), told);

        // None of the refused commands changed anything: still one NPC, with look off.
        assertEquals(1, main.getNpcManager().all().size());
        assertFalse(main.getNpcManager().get(1).orElseThrow().isLookEnabled());
    }

    @Test
    void equipGuiPutsTheGearOnTheNpc() throws Exception {
        Main main = start(false);
        run(admin, "npc create Bob");
        run(admin, "npc equip 1");
        InventoryView view = admin.getOpenInventory();
        // The title embeds the NPC id after a dark gray colour code.
        assertEquals("\u00A78NPC Equip #1", view.getTitle());
        // click returns true when the click is not cancelled, i.e. the slot is a gear slot.
        assertTrue(view.click(NpcEquipGui.SLOT_HELMET, HELMET));
        assertTrue(view.click(NpcEquipGui.SLOT_MAINHAND, SWORD));
        // Closing fires the listener, which copies the gear to the NPC, saves it and respawns the
        // villager.
        admin.closeInventory();

        assertEquals(HELMET, villager().getEquipment().getHelmet());
        assertEquals(SWORD, villager().getEquipment().getItemInMainHand());
        // A restart proves the gear was written to disk, not only put on the live entity.
        plugins.disablePlugin(main);
        plugins.enablePlugin(main);
        assertEquals(HELMET, main.getNpcManager().get(1).orElseThrow().getEquipment().getHelmet());
        assertEquals(SWORD, main.getNpcManager().get(1).orElseThrow().getEquipment().getMainHand());
    }

    @Test
    void equipGuiRules() throws Exception {
        start(false);
        run(admin, "npc create Bob");
        run(admin, "npc equip 1");
        InventoryView view = admin.getOpenInventory();
        // Slot 0 of the GUI is not a gear slot, so the click is cancelled.
        assertFalse(view.click(0, SWORD));
        // Raw slots from SIZE upward belong to the player's own inventory; SIZE + 3 maps to its
        // slot 3.
        assertTrue(view.click(NpcEquipGui.SIZE + 3, SWORD));
        assertEquals(SWORD, admin.getInventory().getItem(3));
        admin.closeInventory();

        // A title whose id is not a number parses to -1.
        assertEquals(-1, NpcEquipGui.parseNpcId(NpcEquipGui.title(1).replace("1", "x")));
        // Such a title passes the title check but names no NPC, so closing writes nothing and the
        // helmet stays empty.
        admin.openInventory(Bukkit.createInventory(null, NpcEquipGui.SIZE, "NPC Equip #x")).click(NpcEquipGui.SLOT_HELMET, HELMET);
        admin.closeInventory();
        assertNull(villager().getEquipment().getHelmet());
    }
}
