package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.enginecore.resourcepack.MinecraftVersionCompare;
import com.beltevio.standin.Sent;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import net.kyori.adventure.text.TextComponent;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

/**
 * The pack sent on join and the pack status, with no merge: no test here gives the server a pack
 * other than the plug-in's own, so the order of the tests (and which one has the JVM's first join)
 * does not matter.
 */
class PaperResourcePackTest extends PluginTestBase {

    /**
     * Each pack is paired with a SHA-1 hex string; assertSentPack compares the bytes parsed from
     * this hex.
     */
    static final String MODERN = "https://packs.example/items-1.21.4-plus.zip";
    static final String MODERN_SHA = "907ca09d199b79c6db017ed38eb46161b28d4efe";
    static final String OLDER = "https://packs.example/items-1.20-to-1.21.3.zip";
    static final String OLDER_SHA = "cd51ace753579028fb8827019e9521478076ca43";

    @Test
    void joinSendsTheRequiredPackForTheServerVersionUnlessTheServerAdvertisesIt() {
        assertSentPack(server.join("alice"), MODERN, MODERN_SHA);
        // Dropping to 1.21.3 switches the next join to OLDER.
        server.setMinecraftVersion("1.21.3");
        assertSentPack(server.join("bob"), OLDER, OLDER_SHA);
        // The advertised hash is compared trimmed and case-blind.
        server.setResourcePack(OLDER, " " + OLDER_SHA.toUpperCase() + " ");
        // With the server already advertising the OLDER pack, carol is sent nothing.
        assertTrue(server.join("carol").received("setResourcePack").isEmpty());
    }

    @Test
    void versionPicksThePackAndAnUnknownVersionSendsNoneUntilKnown() {
        assertTrue(MinecraftVersionCompare.isAtLeast1214("1.21.4"));
        // 1.21.10 counts as at least 1.21.4, so parts compare as numbers, not text; 1.21 with no
        // third part and the pre-release 1.21.4-pre1 both count as below.
        assertTrue(MinecraftVersionCompare.isAtLeast1214("1.21.10"));
        assertTrue(MinecraftVersionCompare.isAtLeast1214("1.22"));
        assertFalse(MinecraftVersionCompare.isAtLeast1214("1.21"));
        assertFalse(MinecraftVersionCompare.isAtLeast1214("1.20.6"));
        assertFalse(MinecraftVersionCompare.isAtLeast1214("1.21.4-pre1"));
        // Not plain from getMinecraftVersion: the Bukkit version is cut at its first '-'.
        server.setMinecraftVersion("1.21.5-rc1");
        assertEquals("1.21.5", PaperMinecraftVersion.tryGet(server));
        assertSentPack(server.join("alice"), MODERN, MODERN_SHA);
        // An unreadable version gives null and no pack at all, while a later 1.20.1 join gets
        // OLDER.
        server.setMinecraftVersion("unknown");
        assertNull(PaperMinecraftVersion.tryGet(server));
        assertTrue(server.join("bob").received("setResourcePack").isEmpty());
        server.setMinecraftVersion("1.20.1");
        assertSentPack(server.join("carol"), OLDER, OLDER_SHA);
    }

    @Test
    void declinedOrFailedPackKicksAndALoadedPackGetsTheNearbyPaintMapsAgain() {
        Player alice = server.join("alice");
        Block block = world.getBlockAt(0, 64, 3);
        block.setType(Material.OAK_PLANKS);
        server.fire(new BlockPlaceEvent(block, PaperItemStacks.create(plugin,
                InternalRegistry.get("squidserversitems:paintable_oak_plank"), alice), alice, EquipmentSlot.HAND));
        // Sends from the placement and the first ticks are cleared, so only what the status event
        // causes is counted.
        server.tick(3);
        alice.received().clear();
        server.fire(new PlayerResourcePackStatusEvent(alice, Status.SUCCESSFULLY_LOADED));
        // Loading the pack resends exactly the plank's six maps, one sendMap call each and no
        // other call.
        int[] maps = alice.received("sendMap").stream().mapToInt(s -> (Integer) s.arg(0)).sorted().toArray();
        int[] plankMaps = PaperPlankChunkData.getPaintMapIds(plugin, block).clone();
        Arrays.sort(plankMaps);
        assertArrayEquals(plankMaps, maps);
        assertEquals(6, alice.received().size());

        // ACCEPTED adds no call and leaves the player online.
        server.fire(new PlayerResourcePackStatusEvent(alice, Status.ACCEPTED));
        assertEquals(6, alice.received().size());
        assertTrue(alice.isOnline());
        // Each failing status kicks its player once, always with the same message.
        for (Status status : List.of(Status.DECLINED, Status.FAILED_DOWNLOAD, Status.DISCARDED)) {
            Player p = server.join("p_" + status);
            server.fire(new PlayerResourcePackStatusEvent(p, status));
            assertFalse(p.isOnline(), status.name());
            List<Sent> kicks = p.received("kick");
            assertEquals(1, kicks.size(), status.name());
            assertEquals("This server requires its resource pack.", ((TextComponent) kicks.get(0).arg(0)).content());
        }
    }

    /**
     * Checks exactly one call per join, with arguments in order: URL, hash bytes, prompt text, and
     * the required flag set to true.
     */
    static void assertSentPack(Player p, String url, String sha1) {
        List<Sent> sent = p.received("setResourcePack");
        assertEquals(1, sent.size(), p.getName());
        assertEquals(url, sent.get(0).arg(0));
        assertArrayEquals(HexFormat.of().parseHex(sha1), (byte[]) sent.get(0).arg(1));
        assertTrue(((TextComponent) sent.get(0).arg(2)).content().startsWith("This server requires its resource pack"));
        assertEquals(true, sent.get(0).arg(3));
    }
}
