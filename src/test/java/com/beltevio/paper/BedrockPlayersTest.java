/*
 * Exercises the plugin's Bedrock-player handling on the test server with Floodgate and Geyser
 * reported present. It covers plain literal item names for Bedrock clients, note-block states sent
 * in place of squiddy crafting tables and furnaces, dropping note sounds and block events at those
 * blocks, keeping player-built note blocks out of the reserved chime states, and turning paintable
 * planks vanilla. Later tests check the rules behind these directly, the note-state encoding and
 * the literal names. The helpers write chunk records in the layout the plugin reads and collect
 * what each player was sent.
 */
package com.beltevio.paper;

import static com.beltevio.paper.PaperSquiddyMiningTest.dig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.standin.PacketCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bedrock players, with the Floodgate and Geyser stand-ins present in this class's JVM. */
class BedrockPlayersTest extends PluginTestBase {

    /**
     * Prefix of every chime note-block state string; tests append the note and the powered flag.
     */
    private static final String CHIME = "minecraft:note_block[instrument=chime,note=";

    @BeforeAll
    static void withFloodgateAndGeyser() {
        // Set before any test so each server in this class starts with both integrations present.
        System.setProperty("standin.bedrock", "floodgate,geyser");
    }

    @Test
    void bedrockPlayerGetsPlainItemNamesOnJoinAndOnPickup() throws Exception {
        // The second argument is the Bedrock account id for the joining player, a different one in
        // each test.
        Player steve = server.joinBedrock("steve", "2535400000000001");
        Player alex = server.join("alex");
        // Both players wait for the account answer so its inventory refresh cannot overwrite the
        // names set by the scan below.
        answered(steve);
        answered(alex);
        // Carried squiddy items, with the engine's translatable names; the scan runs 5 ticks after the join.
        ItemStack table = PaperItemStacks.squiddyCraftingTableWithVariant(plugin, "royal");
        steve.getInventory().setItem(3, table);
        alex.getInventory().setItem(3, table);
        // Ticks forward to tick 5, when the join scan runs.
        server.tick(5 - server.getCurrentTick());
        assertEquals("Royal Crafting Table", name(steve.getInventory().getItem(3)));
        assertNull(alex.getInventory().getItem(3).getItemMeta().displayName(), "Java players keep the engine name");

        // Makes the paper pickaxe variant paid for this player, so the picked-up pickaxe is named
        // Paper.
        setPaid(steve, Map.of("pickaxe", "paper"), false);
        Item drop = world.dropItemNaturally(steve.getLocation(),
                PaperItemStacks.create(plugin, InternalRegistry.get("squidserversitems:squiddy_diamond_pickaxe"), null));
        // The pickup renames the dropped stack itself, which is what is read back.
        server.fire(new EntityPickupItemEvent(steve, drop));
        assertEquals("Paper Diamond Pickaxe", name(drop.getItemStack()));
    }

    @Test
    void bedrockPlayerIsSentNoteBlocksForSquiddyBlocksOnChunkJoinPeriodicAndBreak() throws Exception {
        Player builder = server.join("builder");
        Block table = place(2, Material.CRAFTING_TABLE, PaperItemStacks.squiddyCraftingTableWithVariant(plugin, "royal"), builder);
        Block furnace = place(3, Material.FURNACE, PaperItemStacks.squiddyFurnaceWithVariant(plugin, "ice"), builder);
        // A squiddy table becomes a barrier on the server; Bedrock clients are sent a note block
        // in its place, Java players the barrier.
        assertEquals(Material.BARRIER, table.getType());
        // A royal table is chime note 0 unpowered, and an ice furnace facing north is note 15
        // unpowered.
        String royalTable = CHIME + "0,powered=false]", iceFurnaceNorth = CHIME + "15,powered=false]";

        server.tick(); // the visuals' own follow-up
        Player steve = server.joinBedrock("steve", "2535400000000002");
        server.tick();
        // Joining after the placement, the Bedrock player gets both proxies when the chunk is
        // sent.
        assertTrue(sent(steve, table).contains(royalTable), "chunk sent");
        assertTrue(sent(steve, furnace).contains(iceFurnaceNorth), "ice furnace: note 15");
        assertTrue(sent(builder, table).isEmpty(), "Java players see the real blocks");
        // Pairs of tick and expected resend count: the join resync lands on tick 21 and the
        // periodic one on tick 40, with nothing one tick before either.
        for (int[] at : new int[][] {{20, 0}, {21, 1}, {39, 0}, {40, 1}}) {
            steve.received().clear();
            server.tick(at[0] - server.getCurrentTick());
            assertEquals(at[1] == 1 ? Set.of(royalTable) : Set.of(), Set.copyOf(sent(steve, table)),
                    "tick " + at[0] + ": join resync 20 ticks after the join, periodic every 40");
        }

        // Steve mines the table from a dig packet: progress goes out every 2 ticks.
        dig(steve, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, table, 1);
        StringBuilder damageSends = new StringBuilder();
        for (int t = 0; t < 8; t++) {
            steve.received().clear();
            server.tick();
            damageSends.append(steve.received("sendBlockDamage").size());
        }
        // One digit per tick: the start sends stage 0 once, its first tick sends two, then one
        // every second tick.
        assertEquals("12010101", damageSends.toString(), "the start's stage 0; its first tick: a resend and the stage; then every 2 ticks");
        // In creative the next dig breaks it on the next tick.
        steve.setGameMode(GameMode.CREATIVE);
        steve.received().clear();
        dig(steve, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, table, 2);
        server.tick(2);
        // The broken table is sent as air, and its neighbouring furnace is sent again so its proxy
        // survives the update.
        assertEquals(Material.AIR, table.getType());
        assertEquals(List.of("minecraft:air"), sent(steve, table));
        assertEquals(List.of(iceFurnaceNorth), sent(steve, furnace), "its neighbour is sent again");

        // The furnace lights from its window: the lit state goes out in that tick.
        server.fire(new PlayerInteractEvent(builder, Action.RIGHT_CLICK_BLOCK, null, furnace, BlockFace.UP, EquipmentSlot.HAND));
        builder.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.SAND));
        builder.getOpenInventory().getTopInventory().setItem(1, new ItemStack(Material.COAL));
        builder.closeInventory();
        steve.received().clear();
        server.tick();
        assertEquals(List.of(CHIME + "17,powered=false]"), sent(steve, furnace), "ice furnace, lit: note 17");
    }

    @Test
    void bedrockViewerIsNotSentNoteSoundsOrBlockEventsAtSquiddyBlocks() {
        Player steve = server.joinBedrock("steve", "2535400000000004");
        Block table = place(2, Material.CRAFTING_TABLE, PaperItemStacks.squiddyCraftingTableWithVariant(plugin, "squid"), steve);
        // Reads the raw Netty channel so the test sees exactly what left after the plugin's packet
        // filter.
        EmbeddedChannel channel = steve.getHandle().connection.connection.channel();
        // Drains the join packets so only the ones sent below are compared.
        packetsOut(channel); // what the join sent
        BlockPos at = new BlockPos(table.getX(), table.getY(), table.getZ()), elsewhere = new BlockPos(9, 64, 9);
        // The table is at x 2, so sounds at 2.5 are at the table and those at 9.5 are elsewhere.
        Packet chimeThere = sound("block.note_block.chime", 2.5), chimeElsewhere = sound("block.note_block.chime", 9.5);
        Packet stoneThere = sound("block.stone.hit", 2.5), eventElsewhere = new ClientboundBlockEventPacket(elsewhere);
        List<Packet> out = List.of(chimeThere, chimeElsewhere, stoneThere, new ClientboundBlockEventPacket(at), eventElsewhere,
                new ClientboundBundlePacket(List.of(chimeThere, eventElsewhere)), new ClientboundBundlePacket(List.of(new ClientboundBlockEventPacket(at))));
        out.forEach(steve.getHandle().connection::send);

        // Chime sounds and block events at the table are dropped, a stone sound there and anything
        // elsewhere pass, bundles keep only their passing members, and a bundle left empty is not
        // sent.
        assertEquals(List.of(chimeElsewhere, stoneThere, eventElsewhere, new ClientboundBundlePacket(List.of(eventElsewhere))),
                packetsOut(channel));
    }

    private static List<Packet> packetsOut(EmbeddedChannel channel) {
        List<Packet> out = new ArrayList<>();
        for (Object o; (o = channel.readOutbound()) != null; ) {
            out.add(PacketCodec.decode((ByteBuf) o));
        }
        return out;
    }

    private static Packet sound(String path, double x) {
        return new ClientboundSoundPacket(new Holder<>(new SoundEvent(new ResourceLocation("minecraft", path))), x, 64.5, 2.5);
    }

    @Test
    void playerBuiltNoteBlocksLeaveTheReservedChimeStatesWhenPlacedTunedOrPowered() {
        Player p = server.join("bard");
        Block nb = world.getBlockAt(6, 64, 6);
        nb.setBlockData(Bukkit.createBlockData(CHIME + "17,powered=false]"));
        server.fire(new BlockPlaceEvent(nb, new ItemStack(Material.NOTE_BLOCK), p, EquipmentSlot.HAND));
        // A placed note block in reserved chime note 17 is moved to note 19.
        assertEquals(CHIME + "19,powered=false]", nb.getBlockData().getAsString());

        // Tuned from 24: the server raises the note after the event, wrapping to 0 (a table state).
        nb.setBlockData(Bukkit.createBlockData(CHIME + "24,powered=false]"));
        server.fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, nb, BlockFace.UP, EquipmentSlot.HAND));
        // Sets what the server's tuning step leaves, the note wrapped to 0; the correction runs on
        // the following tick.
        nb.setBlockData(Bukkit.createBlockData(CHIME + "0,powered=false]"));
        server.tick();
        assertEquals(CHIME + "19,powered=false]", nb.getBlockData().getAsString());

        // Powered, and turned chime by packed ice below, at note 5 (a furnace state).
        nb.setBlockData(Bukkit.createBlockData(CHIME + "5,powered=true]"));
        server.fire(new BlockPhysicsEvent(nb));
        server.tick();
        // A powered block in a reserved furnace state also moves to note 19 and keeps its powered
        // flag.
        assertEquals(CHIME + "19,powered=true]", nb.getBlockData().getAsString());
    }

    @Test
    void paintablePlanksTurnVanillaUnderGeyser() throws Exception {
        // With Geyser present the plugin turns paintable planks off.
        assertTrue(PaperGeyserIntegration.shouldDisablePaintablePlanks());
        // Recipes: none registered; one left from a run without Geyser is removed 5 ticks after enable.
        assertFalse(recipeKeys().stream().anyMatch(k -> k.contains("paintable_")), recipeKeys().toString());
        NamespacedKey oakKey = new NamespacedKey(plugin, "paintable_oak_plank");
        // Adds a plank recipe as a run without Geyser would have left it.
        Bukkit.addRecipe(new ShapelessRecipe(oakKey, new ItemStack(Material.OAK_PLANKS))
                .addIngredient(new RecipeChoice.MaterialChoice(Material.PAPER)));

        // Planks placed in an earlier run: one in a chunk loaded at the deferred enable scan, one loaded later.
        Block loaded = oldPlank(world.getBlockAt(1, 64, 1));
        // The hitbox entity is found through the uuid stored in the chunk data.
        Interaction hitbox = (Interaction) Bukkit.getEntity(PaperPlankChunkData.getHitboxEntityUuid(plugin, loaded));
        Block later = oldPlank(world.getBlockAt(90, 64, 90));
        // Unloaded so it is only handled once its chunk loads again.
        later.getChunk().unload();
        // The cleanup is deferred: the recipe is still present after 4 ticks and gone on the
        // fifth.
        server.tick(4);
        assertNotNull(Bukkit.getRecipe(oakKey));
        server.tick();
        assertNull(Bukkit.getRecipe(oakKey));
        assertFalse(PaperPlankChunkData.isTrackedPaintablePlank(plugin, loaded));
        assertFalse(hitbox.isValid(), "hitbox removed");
        assertEquals(Material.OAK_PLANKS, loaded.getType());
        // Chunk 5,5 holds block 90,90, since 90 divided by 16 is 5; getting it loads it again, and
        // its plank records must be gone.
        Chunk reloaded = world.getChunkAt(5, 5);
        assertTrue(reloaded.getPersistentDataContainer().getKeys().isEmpty(), reloaded.getPersistentDataContainer().getKeys().toString());

        // Items: carried at join (inventory and ender chest), in an opened chest, and picked up.
        Player p = server.join("carol");
        p.getInventory().setItem(0, plankItem(5));
        p.getEnderChest().setItem(2, plankItem(7));
        // Quitting and joining again lets the join scan see the stored inventory and ender chest
        // items.
        server.quit(p);
        p = server.join("carol");
        assertVanilla(p.getInventory().getItem(0), 5);
        assertVanilla(p.getEnderChest().getItem(2), 7);
        Inventory chest = Bukkit.createInventory(null, InventoryType.CHEST);
        chest.setItem(4, plankItem(2));
        p.openInventory(chest);
        assertVanilla(chest.getItem(4), 2);
        Item drop = world.dropItemNaturally(p.getLocation(), plankItem(3));
        server.fire(new EntityPickupItemEvent(p, drop));
        assertVanilla(drop.getItemStack(), 3);
    }

    // ----- the rules

    @Test
    void proxyStatesEncodeVariantFacingAndLitFromTheChunkRecords() {
        // Note and powered flag together encode variant, facing and lit, so a lit state can still
        // come out unpowered, as the ice one does.
        assertEquals("instrument=chime,note=3,powered=false", PaperBedrockProxyNoteStates.furnaceState("squid", BlockFace.NORTH, false));
        assertEquals("instrument=chime,note=9,powered=true", PaperBedrockProxyNoteStates.furnaceState(" Royal ", BlockFace.EAST, true));
        assertEquals("instrument=chime,note=14,powered=true", PaperBedrockProxyNoteStates.furnaceState("paper", BlockFace.WEST, true));
        assertEquals("instrument=chime,note=18,powered=false", PaperBedrockProxyNoteStates.furnaceState("ice", BlockFace.SOUTH, true));
        // An unknown variant and a non-horizontal face fall back to squid facing north.
        assertEquals(PaperBedrockProxyNoteStates.furnaceState("squid", BlockFace.NORTH, true),
                PaperBedrockProxyNoteStates.furnaceState("gold", BlockFace.UP, true), "unknown variant and face: squid, NORTH");
        assertEquals("instrument=chime,note=2,powered=true", PaperBedrockProxyNoteStates.craftingTableSquidFacing(BlockFace.EAST));
        assertEquals("instrument=chime,note=1,powered=false", PaperBedrockProxyNoteStates.craftingTableSquidFacing(null));

        // The mapper builds a proxy state from the chunk records and gives null when the block has
        // none.
        PaperBedrockProxyBlockMapper mapper = new PaperBedrockProxyBlockMapper(plugin);
        Block b = world.getBlockAt(0, 70, 0);
        assertNull(mapper.proxyBlockData(b));
        // Furnace records are pipe-separated: variant, facing, a lit flag, then numbers, the
        // fourth field being burn time; with burn time 0 the state is unlit whatever the flag
        // says.
        record(b, "fur_", "paper|WEST|true|0|0|0|200||||0");
        assertEquals(CHIME + "12,powered=true]", mapper.proxyBlockData(b).getAsString(), "burn time 0: unlit, whatever field 2 says");
        record(b, "fur_", "ice|EAST|x|150|200|0|0|||");
        assertEquals(CHIME + "17,powered=true]", mapper.proxyBlockData(b).getAsString(), "10 fields, burning: lit");
        // Four fields are not a valid record, so the squid north unlit state is used; ten and
        // eleven fields are both accepted.
        record(b, "fur_", "ice|EAST|x|150");
        assertEquals(CHIME + "3,powered=false]", mapper.proxyBlockData(b).getAsString(), "bad record: squid, NORTH, unlit");
        // A table record takes priority over a furnace record at the same block, and its variant
        // is trimmed and case-folded.
        record(b, "tbl_", " Paper |EAST");
        assertEquals(CHIME + "0,powered=true]", mapper.proxyBlockData(b).getAsString(), "the table wins over the furnace");
        // The facing is parsed without regard to case, here south.
        record(b, "tbl_", "squid|south");
        assertEquals(CHIME + "2,powered=false]", mapper.proxyBlockData(b).getAsString());
    }

    @Test
    void reservedKeysAreEveryProxyStateAndTrackedCellsAreExempt() {
        List<String> reserved = PaperBedrockProxyNoteStates.reservedStateKeys();
        // 38 distinct reserved states: 32 furnace states, 4 squid table facings, and the royal and
        // paper tables.
        assertEquals(38, new HashSet<>(reserved).size());
        Set<String> furnaces = new HashSet<>();
        for (String v : List.of("squid", "royal", "paper", "ice")) {
            for (BlockFace f : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST)) {
                assertTrue(reserved.contains(PaperBedrockProxyNoteStates.craftingTableSquidFacing(f)));
                furnaces.add(PaperBedrockProxyNoteStates.furnaceState(v, f, false));
                furnaces.add(PaperBedrockProxyNoteStates.furnaceState(v, f, true));
            }
        }
        assertEquals(32, furnaces.size(), "one state per variant, facing and lit");
        assertTrue(reserved.containsAll(furnaces));
        assertTrue(reserved.containsAll(List.of(PaperBedrockProxyNoteStates.craftingTableRoyal(), PaperBedrockProxyNoteStates.craftingTablePaper())));
        assertEquals("instrument=chime,note=18,powered=true",
                PaperBedrockProxyNoteStates.key((NoteBlock) Bukkit.createBlockData(CHIME + "18,powered=true]")));

        // A tracked table cell and other instruments are left alone.
        Player p = server.join("bard");
        Block cell = world.getBlockAt(8, 64, 8);
        record(cell, "tbl_", "royal");
        cell.setBlockData(Bukkit.createBlockData(CHIME + "0,powered=false]"));
        server.fire(new BlockPlaceEvent(cell, new ItemStack(Material.NOTE_BLOCK), p, EquipmentSlot.HAND));
        // A cell with a table record keeps its chime state even though it is reserved.
        assertEquals(CHIME + "0,powered=false]", cell.getBlockData().getAsString());
        Block bell = world.getBlockAt(9, 64, 8);
        bell.setBlockData(Bukkit.createBlockData("minecraft:note_block[instrument=bell,note=4,powered=false]"));
        server.fire(new BlockPlaceEvent(bell, new ItemStack(Material.NOTE_BLOCK), p, EquipmentSlot.HAND));
        // Other instruments are never reserved, so a bell note block is left as placed.
        assertEquals("minecraft:note_block[instrument=bell,note=4,powered=false]", bell.getBlockData().getAsString());
    }

    @Test
    void literalNamesFollowTierSlotAndVariant() {
        assertEquals("Royal Gold Sword", literal(Material.GOLDEN_SWORD, "squiddy_gold_sword", " Royal "));
        // With no copper sword material the iron sword carries it, and an unknown variant takes
        // the first, squid.
        assertEquals("Squid Copper Sword", literal(Material.IRON_SWORD, "squiddy_copper_sword", "gold"), "no copper sword here: iron; unknown variant: first");
        assertEquals("Paper Gold Axe", literal(Material.GOLDEN_AXE, "squiddy_golden_axe", "paper"));
        assertEquals("Squid Wooden Pickaxe", literal(Material.WOODEN_PICKAXE, "squiddy_wooden_pickaxe", "squid"));
        assertEquals("Ice Chainmail Leggings", literal(Material.CHAINMAIL_LEGGINGS, "squiddy_chainmail_leggings", "ice"));
        assertEquals("Paper Diamond Boots", literal(Material.DIAMOND_BOOTS, "squiddy_diamond_boots", "frost"));
        assertEquals("Paper Crafting Table", literal(Material.CRAFTING_TABLE, "squiddy_crafting_table_paper", null));
        // Each of these gets no literal name: a mismatched material, leather, a blank variant, or
        // a table suffix with the wrong case.
        for (Object[] none : new Object[][] {
                {Material.GOLDEN_AXE, "squiddy_golden_pickaxe", "royal"}, {Material.DIAMOND_SWORD, "squiddy_iron_sword", "royal"},
                {Material.LEATHER_BOOTS, "squiddy_leather_boots", "ice"}, {Material.DIAMOND_BOOTS, "squiddy_diamond_boots", " "},
                {Material.CRAFTING_TABLE, "squiddy_crafting_table_Royal", null}}) {
            assertNull(literal((Material) none[0], (String) none[1], (String) none[2]), none[1] + " on " + none[0]);
        }
    }

    // ----- helpers

    /** Waits for the account service's (unpaid) answer and its inventory refresh, within 4 ticks. */
    private void answered(Player p) throws InterruptedException {
        // Polls up to four times, sleeping 50 ms between ticks so the asynchronous answer can
        // arrive.
        for (int i = 0; i < 4 && !PaperAccountVariantService.INSTANCE.hasVariantCache(p.getUniqueId()); i++) {
            Thread.sleep(50);
            server.tick();
        }
        assertTrue(PaperAccountVariantService.INSTANCE.hasVariantCache(p.getUniqueId()), "account answer");
    }

    private Block place(int x, Material placed, ItemStack item, Player by) {
        // Every placed block is at y 64, z 2, with only x varying.
        Block b = world.getBlockAt(x, 64, 2);
        b.setType(placed);
        server.fire(new BlockPlaceEvent(b, item, by, EquipmentSlot.HAND));
        return b;
    }

    /** The block states sent to the player at the block. */
    private static List<String> sent(Player p, Block b) {
        // Filters the recorded block changes to this location and returns the sent block data as
        // strings, in send order.
        return p.received("sendBlockChange").stream()
                .filter(s -> s.arg(0).equals(b.getLocation())).map(s -> s.arg(1).toString()).toList();
    }

    /**
     * Writes the engine id and hitbox uuid into chunk data the way the plugin stores a placed
     * plank.
     */
    private Block oldPlank(Block b) {
        b.setType(Material.OAK_PLANKS);
        PaperPlankChunkData.setEngineBlockId(plugin, b, "squidserversitems:paintable_oak_plank");
        PaperPlankChunkData.setHitboxEntityUuid(plugin, b, world.spawn(b.getLocation(), Interaction.class, null).getUniqueId());
        return b;
    }

    private ItemStack plankItem(int amount) {
        ItemStack s = PaperItemStacks.create(plugin, InternalRegistry.get("squidserversitems:paintable_oak_plank"), null);
        s.setAmount(amount);
        return s;
    }

    private static void assertVanilla(ItemStack s, int amount) {
        assertEquals(Material.OAK_PLANKS, s.getType());
        assertEquals(amount, s.getAmount());
        // A vanilla plank carries no item meta, so the paintable tag must be gone.
        assertFalse(s.hasItemMeta(), "no paintable tag");
    }

    private void record(Block b, String prefix, String payload) {
        // Key is the prefix plus the block's x_y_z in the chunk's data container, the layout the
        // proxy mapper and note-block checks read.
        b.getChunk().getPersistentDataContainer().set(new NamespacedKey(plugin, prefix + b.getX() + "_" + b.getY() + "_" + b.getZ()),
                PersistentDataType.STRING, payload);
    }

    private String literal(Material m, String path, String variant) {
        ItemStack s = new ItemStack(m);
        ItemMeta meta = s.getItemMeta();
        meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, "squidserversitems:" + path);
        if (variant != null) {
            meta.getPersistentDataContainer().set(PaperKeys.variant(plugin), PersistentDataType.STRING, variant);
        }
        s.setItemMeta(meta);
        // Gives null when no literal name was applied, so callers can assert on absence.
        return PaperBedrockLiteralItemNames.tryApply(plugin, s) ? name(s) : null;
    }

    private static String name(ItemStack s) {
        Component n = s.getItemMeta().displayName();
        // A name that is not plain text falls back to its string form, so failures stay readable.
        return n instanceof TextComponent t ? t.content() : String.valueOf(n);
    }

    private Set<String> recipeKeys() {
        Set<String> keys = new HashSet<>();
        // Collects every registered recipe key from the server, used to check that no paintable
        // recipe remains.
        server.recipeIterator().forEachRemaining(r -> keys.add(r.getKey().toString()));
        return keys;
    }
}
