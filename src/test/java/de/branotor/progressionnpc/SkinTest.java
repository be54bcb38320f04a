/*
 * Checks the skin subcommands end to end against an HttpServer from ProfileServer that is started
 * once for the class. A fetch stores the skin in skins.yml, list prints the stored ids, set
 * disguises the villager through LibsDisguises and none removes the disguise. Fetch replies arrive
 * asynchronously, so fetch() keeps ticking the scheduler until the answer shows up.
 */
package de.branotor.progressionnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.branotor.progressionnpc.npc.NpcData;
import de.branotor.progressionnpc.skin.SkinData;

import java.io.IOException;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.PlayerDisguise;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ProfileServer;

class SkinTest extends ServerTest {

    /**
     * Shared by all tests in the class and stopped once in stopProfiles.
     */
    private static HttpServer profiles;

    @BeforeAll
    static void startProfiles() throws IOException {
        profiles = ProfileServer.start();
    }

    @AfterAll
    static void stopProfiles() {
        profiles.stop(0);
    }

    /** Runs a fetch and ticks the server until its answer arrives. */
    private String fetch(String command) throws InterruptedException {
        // Waits for two new messages, "Fetching..." and the result, trying up to 1000 times with
        // one tick and 10 ms each, about ten seconds.
        int before = admin.getMessages().size();
        admin.performCommand(command);
        for (int i = 0; i < 1000 && admin.getMessages().size() < before + 2; i++) {
            ticks(1);
            Thread.sleep(10);
        }
        // Returns the latest message even if the wait ran out.
        return ChatColor.stripColor(admin.getMessages().get(admin.getMessages().size() - 1));
    }

    @Test
    void fetchStoresTheSignedSkin() throws Exception {
        start(true);
        assertEquals("Saved skin bob from Steve.", fetch("npc skin fetch bob Steve"));

        YamlConfiguration skins = YamlConfiguration.loadConfiguration(data("skins.yml"));
        assertFalse(skins.getString("skins.bob.value", "").isEmpty());
        assertFalse(skins.getString("skins.bob.signature", "").isEmpty());
        assertEquals("Steve", skins.getString("skins.bob.sourceName"));
        // A length of 36 means the UUID is stored in its dashed form.
        assertEquals(36, skins.getString("skins.bob.sourceUuid", "").length());
    }

    @Test
    void listShowsSkinIds() throws Exception {
        start(true);
        assertEquals("Skins: none", run(admin, "npc skin list"));
        fetch("npc skin fetch bob Steve");
        fetch("npc skin fetch alex Alex");
        // Ids come back as "alex, bob" although bob was fetched first.
        assertEquals("Skins: alex, bob", run(admin, "npc skin list"));
    }

    @Test
    void setDisguisesTheVillagerAndNoneRemovesIt() throws Exception {
        Main main = start(true);
        run(admin, "npc create Bob");
        fetch("npc skin fetch bob Steve");
        assertEquals("NPC #1 skin: bob.", run(admin, "npc skin set 1 bob"));

        PlayerDisguise disguise = (PlayerDisguise) DisguiseAPI.getDisguise(villager());
        SkinData skin = main.getSkinStore().get("bob").orElseThrow();
        // The disguise shows the NPC's own name.
        assertEquals("Bob", disguise.getName());
        assertEquals("Bob", disguise.getDisguiseName());
        assertEquals(skin.value(), disguise.getSkinValue());
        assertEquals(skin.signature(), disguise.getSkinSignature());

        run(admin, "npc skin set 1 none");
        // none removes both the disguise and the skinId key from the NPC's file.
        assertNull(DisguiseAPI.getDisguise(villager()));
        assertNull(YamlConfiguration.loadConfiguration(data("npcs/1.yml")).getString("skinId"));
    }

    @Test
    void skinRules() throws Exception {
        Main main = start(true);
        // The name "a!" makes the lookup fail with status 204, and nothing is stored.
        assertEquals("Skin fetch failed: Name->UUID lookup failed (204)", fetch("npc skin fetch x a!"));
        assertTrue(main.getSkinStore().listIds().isEmpty());

        // Created through the manager, with names that differ only by letter case.
        NpcData first = main.getNpcManager().createNpc("Bob", admin.getLocation());
        NpcData second = main.getNpcManager().createNpc("bob", admin.getLocation());
        assertEquals("Unknown skin: steve (see /npc skin list)", run(admin, "npc skin set 1 steve"));
        // The skin id is only saved, not spawned, so the later fetch is what respawns both NPCs.
        for (NpcData npc : new NpcData[] {first, second}) {
            npc.setSkinId("steve");
            main.getNpcManager().saveNpc(npc);
        }

        fetch("npc skin fetch steve Steve");

        Entity one = main.getNpcManager().getSpawnedEntity(1).orElseThrow();
        Entity two = main.getNpcManager().getSpawnedEntity(2).orElseThrow();
        // Two NPCs named Bob and bob get the disguise names Bob_1 and bob_2, while a lone Bob
        // keeps its plain name, as the test above shows.
        assertEquals("Bob_1", ((PlayerDisguise) DisguiseAPI.getDisguise(one)).getName());
        assertEquals("bob_2", ((PlayerDisguise) DisguiseAPI.getDisguise(two)).getName());
        // The second NPC still carries the signed skin.
        assertNotEquals(null, ((PlayerDisguise) DisguiseAPI.getDisguise(two)).getSkinSignature());
    }
}
