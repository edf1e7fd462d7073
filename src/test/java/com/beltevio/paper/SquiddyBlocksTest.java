/*
 * Tests squiddy crafting tables and furnaces as placed blocks. Each is placed through a fired
 * BlockPlaceEvent, used with a right-click event and broken by a dig packet that is ticked to
 * completion. A placed block is BARRIER in the world, with an ItemDisplay in its cell for the
 * model and a string record in the chunk's data container under prefix + "x_y_z". Table records
 * are "variant|FACING". In furnace records, fields 3 to 6 follow the burn time, fuel total, cook
 * time and cook total shown in the window; the stacks follow, Base64-encoded, and the experience
 * value comes last. The tests assert on records, displays, drops, experience orbs and the particle
 * calls sent to the player.
 */
package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.standin.PacketCodec;
import com.beltevio.standin.Sent;
import com.beltevio.standin.StandinServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Squiddy crafting tables and furnaces placed as blocks, their explosions and landing particles. */
class SquiddyBlocksTest extends PluginTestBase {

    @Test
    void craftingTablePlacesOpensBreaksAndComesBackAfterChunkLoad() throws Exception {
        Player p = joined("alice", 0);
        // Placing with yaw 0 gives facing NORTH for every kind, as the facing test shows.
        Block b = place(p, 2, 64, 2, table("royal"));
        assertEquals(Material.BARRIER, b.getType());
        assertEquals("royal|NORTH", record("tbl_", b));
        // The display is checked only after a tick.
        server.tick();
        assertTrue(display(b).getItemStack().isSimilar(table("royal")));

        p.setSneaking(true);
        // A sneaking right-click is not cancelled and opens no workbench; CRAFTING is the player's
        // own inventory view.
        assertFalse(use(p, b).isCancelled());
        assertEquals(InventoryType.CRAFTING, p.getOpenInventory().getType());
        p.setSneaking(false);
        // A plain right-click is cancelled and opens a workbench window instead.
        assertTrue(use(p, b).isCancelled());
        assertEquals(InventoryType.WORKBENCH, p.getOpenInventory().getType());
        p.closeInventory();

        // Unloading the chunk removes the display, and loading it again rebuilds the display from
        // the chunk record.
        b.getChunk().unload();
        assertTrue(displays(b).isEmpty());
        world.getChunkAt(0, 0);
        assertTrue(display(b).getItemStack().isSimilar(table("royal")));

        p.setGameMode(GameMode.CREATIVE);
        // In creative the dig breaks the table at once.
        dig(p, b);
        assertEquals(Material.AIR, b.getType());
        assertNull(record("tbl_", b));
        assertTrue(displays(b).isEmpty());
        List<ItemStack> drops = drops();
        // Even a creative break drops the table item, with its variant.
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).isSimilar(table("royal")));
    }

    @Test
    void furnaceCooksFromTheServersRecipesPaysXpWhenTakenAndSavesOnClose() throws Exception {
        Player p = joined("bob", 90);
        // Yaw 90 gives facing EAST.
        Block b = place(p, 3, 64, 0, furnace("ice"));
        assertEquals(Material.BARRIER, b.getType());
        // A new furnace has zero burn, fuel and cook counters, a cook total of 200 and empty
        // slots.
        assertTrue(record("fur_", b).startsWith("ice|EAST|0|0|0|0|200||||"), record("fur_", b));
        assertTrue(use(p, b).isCancelled());
        Inventory top = p.getOpenInventory().getTopInventory();
        assertEquals(InventoryType.FURNACE, top.getType());
        top.setItem(0, new ItemStack(Material.RAW_IRON, 3));
        top.setItem(1, new ItemStack(Material.COAL, 1));

        // One tick is enough to light: the lit model shows and a LIGHT block fills the space
        // above.
        server.tick();
        assertEquals(PaperSquiddyModelData.furnace("ice", true), display(b).getItemStack().getItemMeta().getCustomModelData());
        assertEquals(Material.LIGHT, b.getRelative(BlockFace.UP).getType());
        // Coal burns for 1600 ticks, and one tick of cooking out of 200 has passed.
        assertEquals(List.of(1600, 1600, 1, 200), lastWindowProperties(p));
        // 400 ticks in all cook two ingots at 200 ticks each; the coal left the fuel slot when it
        // lit.
        server.tick(399);
        assertEquals(new ItemStack(Material.IRON_INGOT, 2), top.getItem(2));
        assertEquals(new ItemStack(Material.RAW_IRON, 1), top.getItem(0));
        assertNull(top.getItem(1));
        // Experience is held until the output is taken, so no orbs exist yet.
        assertTrue(orbs().isEmpty());

        top.setItem(2, null);
        server.tick();
        int xp = orbs().stream().mapToInt(ExperienceOrb::getExperience).sum();
        // Two raw iron at 0.7 each hold 1.4 experience, and either whole amount is accepted.
        assertTrue(xp == 1 || xp == 2, "1.4 xp pays 1 or 2, got " + xp);

        top.setItem(1, new ItemStack(Material.STICK, 5));
        // Sticks put in while the window is open must still be there after closing and opening it
        // again.
        p.closeInventory();
        assertTrue(use(p, b).isCancelled());
        assertEquals(new ItemStack(Material.STICK, 5), p.getOpenInventory().getTopInventory().getItem(1));
    }

    @Test
    void furnaceBrokenWithAPickaxeDropsContentsAndItselfAndComesBackAfterChunkLoad() throws Exception {
        Player p = joined("carol", 0);
        Block b = place(p, 2, 64, 2, furnace("paper"));
        fill(p, b, new ItemStack(Material.BEEF, 4), new ItemStack(Material.COAL, 2), null);
        // 201 ticks are the lighting tick plus one 200-tick cook, so one beef is done.
        server.tick(201);
        b.getChunk().unload();
        assertTrue(displays(b).isEmpty());
        server.tick();
        // The furnace's tick must not load its chunk again.
        assertFalse(world.isChunkLoaded(0, 0), "the furnace's tick leaves its chunk unloaded");
        world.getChunkAt(0, 0);
        // Coal burning for 1600 ticks keeps the lit model when the chunk comes back.
        assertEquals(PaperSquiddyModelData.furnace("paper", true), display(b).getItemStack().getItemMeta().getCustomModelData());
        assertTrue(use(p, b).isCancelled());
        Inventory top = p.getOpenInventory().getTopInventory();
        assertEquals(new ItemStack(Material.BEEF, 3), top.getItem(0));
        assertEquals(new ItemStack(Material.COOKED_BEEF, 1), top.getItem(2));
        p.closeInventory();

        // In survival with a diamond pickaxe the furnace is mined over several ticks, and `dig`
        // ticks until it is gone.
        p.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        dig(p, b);
        assertEquals(Material.AIR, b.getType());
        // The light block above is removed along with the furnace.
        assertEquals(Material.AIR, b.getRelative(BlockFace.UP).getType());
        assertNull(record("fur_", b));
        assertTrue(displays(b).isEmpty());
        List<String> dropped = new ArrayList<>();
        for (ItemStack s : drops()) dropped.add(s.getType() + "x" + s.getAmount() + (s.isSimilar(furnace("paper")) ? " furnace" : ""));
        // The sorted drops are the remaining slot contents plus the furnace item itself.
        assertEquals(List.of("BEEFx3", "COALx1", "COOKED_BEEFx1", "FURNACEx1 furnace"), dropped.stream().sorted().toList());
    }

    @Test
    void twoViewersShareOneFurnaceWindowThatABreakClosesDroppingWhatItHeld() throws Exception {
        Player a = joined("leo", 0), c = joined("mia", 0), breaker = joined("ned", 0);
        Block b = place(a, 3, 64, 0, furnace("squid"));
        use(a, b);
        use(c, b);
        Inventory top = a.getOpenInventory().getTopInventory();
        // Both viewers hold the same Inventory object, so a change by one is seen by the other.
        assertSame(top, c.getOpenInventory().getTopInventory());
        top.setItem(1, new ItemStack(Material.STICK, 2));

        breaker.setGameMode(GameMode.CREATIVE);
        // The breaker is creative with an empty hand, so the furnace item is not dropped; only the
        // slot contents are.
        dig(breaker, b);
        // Both windows are closed, leaving each player on their own inventory view.
        assertEquals(InventoryType.CRAFTING, a.getOpenInventory().getType());
        assertEquals(InventoryType.CRAFTING, c.getOpenInventory().getType());
        assertEquals(List.of(new ItemStack(Material.STICK, 2)), drops());
    }

    @Test
    void aBreakAnotherPlugInCancelsKeepsTheTableAndTheFurnace() throws Exception {
        Player p = joined("olga", 0);
        Block t = place(p, 2, 64, 2, table("paper"));
        Block f = place(p, 3, 64, 2, furnace("paper"));
        fill(p, f, new ItemStack(Material.SAND), null, null);
        // The canceller is registered under this plug-in and cancels every break at HIGHEST
        // priority.
        Bukkit.getPluginManager().registerEvents(new BreakCanceller(), plugin);
        p.setGameMode(GameMode.CREATIVE);
        p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        dig(p, t);
        dig(p, f);
        for (Block b : List.of(t, f)) {
            assertEquals(Material.BARRIER, b.getType());
            // `display` asserts that exactly one display is still in each cell.
            display(b);
        }
        assertEquals("paper|NORTH", record("tbl_", t));
        assertTrue(record("fur_", f).startsWith("paper|"));
        // A cancelled break drops neither the blocks nor the furnace's sand.
        assertTrue(drops().isEmpty());
    }

    @Test
    void squiddyBlocksInAnExplosionAreRemovedWithRecordAndDisplay() throws Exception {
        Player p = joined("dave", 0);
        Block t = place(p, 4, 64, 4, table("squid"));
        Block f = place(p, 5, 64, 4, furnace("squid"));
        Block far = place(p, 12, 64, 4, table("paper"));
        fill(p, f, new ItemStack(Material.SAND), new ItemStack(Material.COAL), null);
        server.tick();
        assertEquals(Material.LIGHT, f.getRelative(BlockFace.UP).getType());
        Block stone = world.getBlockAt(4, 64, 6);
        stone.setType(Material.STONE);

        // Only the stone is in the exploded list, yet the nearby table and furnace are removed
        // too, so squiddy blocks are found around the explosion's centre, not from the list.
        server.fire(new EntityExplodeEvent(p, new Location(world, 4.5, 64.5, 5.5), new ArrayList<>(List.of(stone))));
        for (Block b : List.of(t, f)) {
            assertEquals(Material.AIR, b.getType());
            assertTrue(displays(b).isEmpty());
        }
        assertNull(record("tbl_", t));
        assertNull(record("fur_", f));
        assertEquals(Material.AIR, f.getRelative(BlockFace.UP).getType());
        // The table at x = 12 is far from the centre and stays.
        assertEquals(Material.BARRIER, far.getType());

        server.fire(new BlockExplodeEvent(world.getBlockAt(12, 64, 4), new ArrayList<>()));
        // With an empty block list the far table stays, even though the exploding block is right
        // next to it.
        assertEquals(Material.BARRIER, far.getType());
        server.fire(new BlockExplodeEvent(world.getBlockAt(12, 64, 6), new ArrayList<>(List.of(stone))));
        // With a non-empty list and a centre two blocks from the far table, that table is removed,
        // though the one listed block is the distant stone.
        assertEquals(Material.AIR, far.getType());
        assertNull(record("tbl_", far));
    }

    @Test
    void landingOnASquiddyBlockOrPlankSendsItsBurst() throws Exception {
        Player p = joined("erin", 0);
        // At y = 63 the table lies under the player standing at y = 64.
        Block t = place(p, 0, 63, 0, table("paper"));
        fall(p, 2.0f);
        // A two-block fall sends a burst of 20 shards, and the burst's item argument is the
        // table's item.
        assertEquals(20, burst(p).arg(2));
        assertTrue(((ItemStack) burst(p).arg(7)).isSimilar(table("paper")));

        p.received().clear();
        fall(p, 0.5f);
        // A half-block fall and a non-fall damage event each send no particles.
        server.fire(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 3));
        assertTrue(p.received("spawnParticle").isEmpty());

        t.setType(Material.OAK_PLANKS);
        // Replacing the table with a paintable plank makes the landing burst use the plank.
        server.fire(new BlockPlaceEvent(t, plank(p), p, EquipmentSlot.HAND));
        p.received().clear();
        // A FALL damage event alone, without a landing tick, sends a burst of 28 shards.
        server.fire(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, 4));
        assertEquals(28, burst(p).arg(2));
        assertEquals(Material.OAK_PLANKS, ((ItemStack) burst(p).arg(7)).getType());
    }

    @Test
    void recordsAreReadBackAtEnableIncludingTheOldTenFieldFurnaceForm() throws Exception {
        server.stop();
        // A fresh server in its own folder lets records be written into chunks before the plug-in
        // loads.
        server = StandinServer.start(dir.resolve("again"));
        world = server.createWorld("world");
        // Pairs of record prefix and value, one block each at x = 0, 2, 4, 6 and 8: a table with
        // no facing, a table with a bad variant and face, an old ten-field furnace, an
        // eleven-field furnace with output and experience, and a nine-field furnace.
        String[] records = {"tbl_", "paper", "tbl_", "bogus|UP", "fur_", "royal|WEST|0|40|1600|10|200|" + b64(new ItemStack(Material.SAND, 2)) + "||",
            "fur_", "ice|SOUTH|1|0|0|0|200|||" + b64(new ItemStack(Material.GLASS)) + "|2.5", "fur_", "squid|NORTH|0|0|0|0|200||"};
        for (int i = 0; i < records.length; i += 2) {
            Block b = world.getBlockAt(i, 64, 0);
            // Each position is made BARRIER, as a placed squiddy block would be.
            b.setType(Material.BARRIER);
            // The key is prefix + "x_64_0" in the plug-in's namespace, the same key form that
            // `record` reads.
            b.getChunk().getPersistentDataContainer().set(new NamespacedKey("squidserversitems", records[i] + i + "_64_0"),
                    PersistentDataType.STRING, records[i + 1]);
        }
        // Loading the plug-in now makes onEnable read the records already in the chunk.
        plugin = (squidserversitemsPaperPlugin) server.loadPlugin();
        List<String> shown = new ArrayList<>();
        for (int x = 0; x < records.length; x += 2) {
            List<ItemDisplay> d = displays(world.getBlockAt(x, 64, 0));
            shown.add(d.isEmpty() ? "none" : d.get(0).getItemStack().getItemMeta().getCustomModelData() + " " + front(d.get(0)));
        }
        // A missing facing gives NORTH; "bogus|UP" falls back to the squid model facing NORTH;
        // royal with 40 burn left shows lit facing WEST; ice with zero burn shows unlit facing
        // SOUTH; the nine-field record gets no display.
        assertEquals(List.of(PaperSquiddyModelData.craftingTable("paper") + " NORTH", PaperSquiddyModelData.craftingTable("squid") + " NORTH",
                PaperSquiddyModelData.furnace("royal", true) + " WEST", PaperSquiddyModelData.furnace("ice", false) + " SOUTH", "none"), shown);

        server.tick();
        String[] royal = record("fur_", world.getBlockAt(4, 64, 0)).split("\\|", -1);
        // One tick takes burn from 40 to 39 and cook from 10 to 11, with the other counters
        // unchanged.
        assertEquals(List.of("royal", "WEST", "1", "39", "1600", "11", "200"), List.of(royal).subList(0, 7));
        // The old ten-field form comes back with empty fuel and output slots and experience
        // written as 0.0.
        assertEquals(List.of("", "", "0.0"), List.of(royal).subList(8, 11));
        Player p = joined("frank", 0);
        Block ice = world.getBlockAt(6, 64, 0);
        assertTrue(use(p, ice).isCancelled());
        assertEquals(new ItemStack(Material.GLASS), p.getOpenInventory().getTopInventory().getItem(2));
        p.getOpenInventory().getTopInventory().setItem(2, null);
        server.tick();
        int xp = orbs().stream().mapToInt(ExperienceOrb::getExperience).sum();
        // The stored 2.5 experience pays out as 2 or 3 once the glass is taken.
        assertTrue(xp == 2 || xp == 3, "2.5 xp pays 2 or 3, got " + xp);
    }

    @Test
    void fuelsAndInputsCookByTheirTimesAndAStackWithoutRecipeNeverLights() throws Exception {
        Player p = joined("grace", 0);
        // The furnaces in order: sand with one stick, beef with two planks, logs with a lava
        // bucket, dirt with no recipe, and cobblestone blocked by an iron ingot already in the
        // output slot.
        ItemStack[][] setups = {
            {new ItemStack(Material.SAND, 3), new ItemStack(Material.STICK), null},
            {new ItemStack(Material.BEEF, 4), new ItemStack(Material.OAK_PLANKS, 2), null},
            {new ItemStack(Material.OAK_LOG, 2), new ItemStack(Material.LAVA_BUCKET), null},
            {new ItemStack(Material.DIRT, 5), new ItemStack(Material.COAL, 3), null},
            {new ItemStack(Material.COBBLESTONE, 2), new ItemStack(Material.COAL), new ItemStack(Material.IRON_INGOT)},
        };
        List<Block> furnaces = new ArrayList<>();
        for (int i = 0; i < setups.length; i++) {
            Block b = place(p, 2 + 2 * i, 64, 3, furnace("squid"));
            fill(p, b, setups[i][0], setups[i][1], setups[i][2]);
            furnaces.add(b);
        }
        // At 199 ticks nothing has cooked, since each cook needs 200 ticks.
        server.tick(199);
        assertEquals(List.of("SANDx3 - -", "BEEFx4 OAK_PLANKSx1 -", "OAK_LOGx2 BUCKETx1 -", "DIRTx5 COALx3 -", "COBBLESTONEx2 COALx1 IRON_INGOTx1"),
                contents(p, furnaces));
        server.tick();
        assertEquals(List.of("SANDx3 - -", "BEEFx3 OAK_PLANKSx1 COOKED_BEEFx1", "OAK_LOGx1 BUCKETx1 CHARCOALx1", "DIRTx5 COALx3 -",
                "COBBLESTONEx2 COALx1 IRON_INGOTx1"), contents(p, furnaces));
        // At 700 ticks, two planks at 300 ticks each cooked three beef, both logs are charcoal,
        // and the lava bucket leaves an empty bucket.
        server.tick(500);
        assertEquals(List.of("SANDx3 - -", "BEEFx1 - COOKED_BEEFx3", "- BUCKETx1 CHARCOALx2", "DIRTx5 COALx3 -",
                "COBBLESTONEx2 COALx1 IRON_INGOTx1"), contents(p, furnaces));
        List<String> state = new ArrayList<>();
        for (Block b : furnaces) state.add(String.join("|", List.of(record("fur_", b).split("\\|", -1)).subList(3, 7)));
        // Fields 3 to 6: the stick burned its 100 ticks and the sand never finished; lava shows
        // 20000 − 699 = 19301 left, since the lighting tick took nothing off; dirt and cobblestone
        // never lit.
        assertEquals(List.of("0|100|0|200", "0|300|0|200", "19301|20000|0|200", "0|0|0|200", "0|0|0|200"), state);
    }

    @Test
    void aFurnaceShowsTheLitModelAndALightOnlyWhileFuelBurns() throws Exception {
        Player p = joined("heidi", 0);
        Block b = place(p, 0, 63, 0, furnace("royal"));
        // With stone above, the light is placed below, and its offset is kept in a "furaux_"
        // record.
        b.getRelative(BlockFace.UP).setType(Material.STONE);
        fill(p, b, new ItemStack(Material.COBBLESTONE, 4), new ItemStack(Material.STICK), null);
        server.tick();
        assertEquals(PaperSquiddyModelData.furnace("royal", true), display(b).getItemStack().getItemMeta().getCustomModelData());
        // The model lookup trims the variant key, and a null key gives the squid value.
        assertEquals(PaperSquiddyModelData.furnace("royal", true), PaperSquiddyModelData.furnace(" royal ", true), "a padded key");
        assertEquals(PaperSquiddyModelData.furnace("squid", false), PaperSquiddyModelData.furnace(null, false), "no key");
        assertEquals(Material.LIGHT, b.getRelative(BlockFace.DOWN).getType());
        assertEquals("0,-1,0", record("furaux_", b));
        p.getInventory().setItemInMainHand(null);
        p.received().clear();
        fall(p, 1.0f);
        // The landing burst uses the lit model while the fuel burns.
        assertEquals(PaperSquiddyModelData.furnace("royal", true), ((ItemStack) burst(p).arg(7)).getItemMeta().getCustomModelData());

        server.tick(99);
        // With the stick burned out, the unlit model returns, the light and its record are gone,
        // and the stone above is untouched.
        assertEquals(PaperSquiddyModelData.furnace("royal", false), display(b).getItemStack().getItemMeta().getCustomModelData());
        assertEquals(Material.AIR, b.getRelative(BlockFace.DOWN).getType());
        assertNull(record("furaux_", b));
        assertEquals(Material.STONE, b.getRelative(BlockFace.UP).getType());
    }

    @Test
    void aFurnaceDropsItselfOnlyWhenMinedWithAPickaxe() throws Exception {
        Player p = joined("ivan", 0);
        p.setGameMode(GameMode.CREATIVE);
        List<String> dropped = new ArrayList<>();
        // AIR stands for an empty hand; the furnace item drops only for the pickaxe, while the
        // sand always drops.
        for (Material tool : new Material[] {Material.AIR, Material.IRON_AXE, Material.WOODEN_PICKAXE}) {
            Block b = place(p, 3, 64, 3, furnace("squid"));
            fill(p, b, new ItemStack(Material.SAND), null, null);
            p.getInventory().setItemInMainHand(new ItemStack(tool));
            dig(p, b);
            List<String> names = new ArrayList<>();
            for (Entity e : world.getEntities()) {
                if (e instanceof Item i) {
                    names.add(i.getItemStack().isSimilar(furnace("squid")) ? "furnace" : i.getItemStack().getType().name());
                    // Removing each item entity keeps one round's drops out of the next round,
                    // which reuses the same position.
                    e.remove();
                }
            }
            dropped.add(tool + ": " + names.stream().sorted().toList());
        }
        assertEquals(List.of("AIR: [SAND]", "IRON_AXE: [SAND]", "WOODEN_PICKAXE: [SAND, furnace]"), dropped);
    }

    @Test
    void furnacesAndSquidTablesFaceThePlayerOtherTablesFaceNorth() throws Exception {
        Player p = joined("judy", 0);
        List<String> faces = new ArrayList<>();
        for (int yaw = 0; yaw < 360; yaw += 90) {
            p.teleport(new Location(world, 0.5, 64, 0.5, yaw, 0));
            // yaw / 30 gives columns x = 0, 3, 6 and 9, one per yaw.
            int x = yaw / 30;
            Block f = place(p, x, 64, 5, furnace("squid"));
            Block t = place(p, x, 64, 6, table("squid"));
            Block r = place(p, x, 64, 7, table("royal"));
            faces.add(record("fur_", f).split("\\|")[1] + " " + front(display(f)) + " " + record("tbl_", t) + " " + front(display(t))
                    + " " + record("tbl_", r) + " " + front(display(r)));
        }
        // Furnaces and squid tables turn to the player's side (yaw 0 NORTH, 90 EAST, 180 SOUTH,
        // 270 WEST), while the royal table stays NORTH.
        assertEquals(List.of("NORTH NORTH squid|NORTH NORTH royal|NORTH NORTH", "EAST EAST squid|EAST EAST royal|NORTH NORTH",
                "SOUTH SOUTH squid|SOUTH SOUTH royal|NORTH NORTH", "WEST WEST squid|WEST WEST royal|NORTH NORTH"), faces);
    }

    // ----- helpers

    private Player joined(String name, float yaw) {
        Player p = server.join(name, new Location(world, 0.5, 64, 0.5, yaw, 0));
        // Three ticks let the join settle before the test acts.
        server.tick(3);
        return p;
    }

    private ItemStack table(String variant) { return PaperItemStacks.squiddyCraftingTableWithVariant(plugin, variant); }

    private ItemStack furnace(String variant) { return PaperItemStacks.squiddyFurnaceWithVariant(plugin, variant); }

    private ItemStack plank(Player p) {
        return PaperItemStacks.create(plugin, InternalRegistry.get("squidserversitems:paintable_oak_plank"), p);
    }

    private Block place(Player p, int x, int y, int z, ItemStack item) {
        Block b = world.getBlockAt(x, y, z);
        // The block type is set from the item first, so the place event sees the block as it is
        // after placing.
        b.setType(item.getType());
        server.fire(new BlockPlaceEvent(b, item, p, EquipmentSlot.HAND));
        return b;
    }

    private PlayerInteractEvent use(Player p, Block b) {
        // Right-clicks the top face with no item, and returns the fired event so that its
        // cancelled flag can be checked.
        return server.fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, b, BlockFace.UP, EquipmentSlot.HAND));
    }

    /** Opens the furnace, puts the stacks in its slots and closes it again. */
    private void fill(Player p, Block b, ItemStack in, ItemStack fuel, ItemStack out) {
        use(p, b);
        Inventory top = p.getOpenInventory().getTopInventory();
        top.setItem(0, in);
        top.setItem(1, fuel);
        top.setItem(2, out);
        p.closeInventory();
    }

    /** Starts breaking from the client's dig packet, then ticks until the block is gone (creative: at once). */
    private void dig(Player p, Block b) {
        p.getHandle().connection.connection.channel().writeInbound(PacketCodec.encode(new ServerboundPlayerActionPacket(
                ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, new BlockPos(b.getX(), b.getY(), b.getZ()), 1)));
        // The loop is capped at 400 ticks, so a block that never breaks leaves BARRIER for the
        // caller's assertion to catch.
        for (int i = 0; i < 400 && b.getType() == Material.BARRIER; i++) server.tick();
    }

    private void fall(Player p, float distance) {
        p.setOnGround(false);
        // Going airborne with a fall distance, ticking, then landing and ticking again makes a
        // landing that the plug-in can see.
        p.setFallDistance(distance);
        server.tick();
        p.setOnGround(true);
        server.tick();
    }

    /** The one item-shard burst sent (lit furnaces also send flames and smoke). */
    private static Sent burst(Player p) {
        // Argument 2 of each particle call is the count and argument 7 is the item shown.
        List<Sent> sent = p.received("spawnParticle").stream().filter(s -> s.arg(0) == Particle.ITEM_CRACK).toList();
        assertEquals(1, sent.size(), sent.toString());
        return sent.get(0);
    }

    private List<String> contents(Player p, List<Block> furnaces) {
        List<String> out = new ArrayList<>();
        for (Block b : furnaces) {
            use(p, b);
            Inventory top = p.getOpenInventory().getTopInventory();
            List<String> slots = new ArrayList<>();
            // Each slot is written as "TYPExcount", or "-" when empty, in the order input, fuel,
            // output.
            for (int i = 0; i < 3; i++) slots.add(top.getItem(i) == null ? "-" : top.getItem(i).getType() + "x" + top.getItem(i).getAmount());
            p.closeInventory();
            out.add(String.join(" ", slots));
        }
        return out;
    }

    private static String b64(ItemStack stack) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stack is serialized with Bukkit's object stream and then Base64-encoded, the form
        // used for slots in the furnace records.
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(stack);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private String record(String prefix, Block b) {
        // Returns null when the chunk holds no record under that key.
        return b.getChunk().getPersistentDataContainer().get(
                new NamespacedKey(plugin, prefix + b.getX() + "_" + b.getY() + "_" + b.getZ()), PersistentDataType.STRING);
    }

    private List<ItemDisplay> displays(Block b) {
        List<ItemDisplay> out = new ArrayList<>();
        // A half-block box around the block's centre covers just its cell, so displays in
        // neighbouring cells are not counted.
        for (Entity e : world.getNearbyEntities(b.getLocation().add(0.5, 0.5, 0.5), 0.5, 0.5, 0.5)) {
            if (e instanceof ItemDisplay d) out.add(d);
        }
        return out;
    }

    private ItemDisplay display(Block b) {
        List<ItemDisplay> d = displays(b);
        assertEquals(1, d.size());
        return d.get(0);
    }

    /** The horizontal face the display's model front (+Z) is turned to. */
    private static BlockFace front(ItemDisplay d) {
        // Turning +Z by the display's left rotation and rounding each component picks the nearest
        // horizontal face; a diagonal result matches none and gives null.
        Vector3f v = d.getTransformation().getLeftRotation().transform(new Vector3f(0, 0, 1));
        for (BlockFace f : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST)) {
            if (Math.round(v.x) == f.getModX() && Math.round(v.z) == f.getModZ()) return f;
        }
        return null;
    }

    private List<ItemStack> drops() {
        List<ItemStack> out = new ArrayList<>();
        for (Entity e : world.getEntities()) if (e instanceof Item i) out.add(i.getItemStack());
        return out;
    }

    private List<ExperienceOrb> orbs() {
        List<ExperienceOrb> out = new ArrayList<>();
        for (Entity e : world.getEntities()) if (e instanceof ExperienceOrb o) out.add(o);
        return out;
    }

    /** The last BURN_TIME, TICKS_FOR_CURRENT_FUEL, COOK_TIME and TICKS_FOR_CURRENT_SMELTING sent. */
    private static List<Integer> lastWindowProperties(Player p) {
        Integer[] v = new Integer[4];
        // A later value for the same property replaces an earlier one; a property never sent stays
        // null, and List.of then throws.
        for (Sent s : p.received("setWindowProperty")) v[((InventoryView.Property) s.arg(0)).ordinal()] = (Integer) s.arg(1);
        return List.of(v);
    }
}
