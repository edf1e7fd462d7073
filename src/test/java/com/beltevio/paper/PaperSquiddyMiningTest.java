/*
 * Tests that digging a squiddy block is driven by the client's dig packets and that outbound
 * packets are filtered on the player's channel. Each test places blocks through a fired
 * BlockPlaceEvent, which leaves BARRIER in the world. It writes encoded player-action packets
 * inbound on the player's embedded channel, ticks the server, then decodes what left the channel.
 * The outcome is read from block types, chunk records, dropped items, acks and the player's
 * block-break-speed attribute. `sent` drains the outbound queue, so each call sees only what was
 * sent after the previous one; `miner` calls it once to clear traffic from joining.
 */
package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.paper.PaperSquiddyNovaMining.LogicalBlockKind;
import com.beltevio.standin.PacketCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket.AttributeSnapshot;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Mining squiddy blocks from the client's dig packets, and the outbound packet filter, on the player's channel. */
class PaperSquiddyMiningTest extends PluginTestBase {

    @Test
    void digPacketMinesTableWithAxeAndDropsItsItem() {
        // Placement already asserts BARRIER, so any later change of type means the block was
        // broken.
        Block table = placeTable(2, 64, 0, "royal");
        Player p = miner(Material.IRON_AXE);
        // Sequence 7 is the number the block-changed ack must echo once the dig is handled.
        dig(p, Action.START_DESTROY_BLOCK, table, 7);

        // Iron axe on a table: 6 / 2.5 / 30 = 0.08 a tick, 13 ticks after the session starts on the next tick.
        assertEquals(14, ticksUntilGone(table, 40));
        // The world block becomes AIR, not BARRIER, once the break completes.
        assertEquals(Material.AIR, table.getType());
        // An empty chunk data container shows that the table's record was removed with the block.
        assertTrue(table.getChunk().getPersistentDataContainer().getKeys().isEmpty());
        // The first item entity in the world must be the table itself, keeping its "royal"
        // variant, since `isSimilar` compares the item meta.
        ItemStack drop = drops().get(0);
        assertTrue(drop.isSimilar(PaperItemStacks.squiddyCraftingTableWithVariant(plugin, "royal")), drop.toString());
        List<Packet> sent = sent(p);
        List<Integer> stages = new ArrayList<>();
        for (Packet s : sent) {
            // Destruction packets under the player's own entity id are left out, so only crack
            // stages under another id are collected, each progress value once, in the order it was
            // first seen.
            if (s instanceof ClientboundBlockDestructionPacket d && d.id() != p.getEntityId() && !stages.contains(d.progress())) {
                stages.add(d.progress());
            }
        }
        // All ten crack stages, 0 to 9, must have been shown in rising order over the break.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), stages);
        // Equality on the ack record means the one acked sequence is exactly the 7 sent with the
        // dig.
        assertTrue(sent.contains(new ClientboundBlockChangedAckPacket(7)), sent.toString());
        // An empty list of actions handled by the game's own handler shows that the packet never
        // reached the normal dig path.
        assertTrue(p.getHandle().connection.handledActions().isEmpty(), "the plug-in took the dig over");
        // The break-speed attribute goes back to its base of 1.0 once the session is over.
        assertEquals(1.0, breakSpeed(p), "prediction suppression removed after the break");
    }

    @Test
    void outboundFilterDropsOwnCracksOnSquiddyBlocksAndZeroesBreakSpeedForJavaViewers() {
        Block table = placeTable(2, 64, 0, "squid");
        Player p = miner(null);
        int own = p.getEntityId();
        // Same position as the table, so destruction packets aimed here hit a squiddy block.
        BlockPos at = new BlockPos(2, 64, 0);
        ClientboundBlockChangedAckPacket ack = new ClientboundBlockChangedAckPacket(4);
        // Expected per packet: own crack at the table is dropped; own clear (-1) at the table
        // passes; own crack at an ordinary block passes; another entity's crack passes; the mixed
        // bundle keeps only the ack; the bundle holding only an own crack is dropped whole; the
        // break-speed update is rewritten to 0.0 with its modifiers cleared.
        List<Packet> out = List.of(
                new ClientboundBlockDestructionPacket(own, at, 5),
                new ClientboundBlockDestructionPacket(own, at, -1),
                new ClientboundBlockDestructionPacket(own, new BlockPos(5, 64, 5), 5),
                new ClientboundBlockDestructionPacket(own + 1000, at, 5),
                new ClientboundBundlePacket(List.of(new ClientboundBlockDestructionPacket(own, at, 3), ack)),
                new ClientboundBundlePacket(List.of(new ClientboundBlockDestructionPacket(own, at, 3))),
                new ClientboundUpdateAttributesPacket(own, List.of(new AttributeSnapshot(Attributes.BLOCK_BREAK_SPEED, 1.0, List.of("m")))));
        // Sending through the connection makes each packet pass the outbound filter before it is
        // encoded onto the channel.
        out.forEach(p.getHandle().connection::send);

        // The four packets that pass unchanged keep their order, and the rewritten bundle and
        // attribute packets follow them.
        assertEquals(List.of(out.get(1), out.get(2), out.get(3),
                new ClientboundBundlePacket(List.of(ack)),
                new ClientboundUpdateAttributesPacket(own, List.of(new AttributeSnapshot(Attributes.BLOCK_BREAK_SPEED, 0.0, List.of())))),
                sent(p));
        // Filtering only changes what the client sees; the block in the world stays BARRIER.
        assertEquals(Material.BARRIER, table.getType());
    }

    @Test
    void speedFollowsToolTierHardnessAndPlayerState() {
        Player p = miner(null);
        // Expected values fit speed / hardness / 30 for a usable tool and 1 / hardness / 100 for a
        // furnace without a pickaxe: golden axe on a table gives 12 / 2.5 / 30 = 0.16, diamond
        // pickaxe on a furnace gives 8 / 3.5 / 30 = 0.076, and a netherite axe on a furnace gives
        // 1 / 3.5 / 100 = 0.003.
        Object[][] cases = {
                // kind, tool, per tick (rounded to 3 places)
                {LogicalBlockKind.CRAFTING_TABLE, Material.WOODEN_AXE, 0.027},
                {LogicalBlockKind.CRAFTING_TABLE, Material.GOLDEN_AXE, 0.16},
                {LogicalBlockKind.CRAFTING_TABLE, Material.IRON_PICKAXE, 0.013},
                {LogicalBlockKind.CRAFTING_TABLE, null, 0.013},
                {LogicalBlockKind.FURNACE, Material.WOODEN_PICKAXE, 0.019},
                {LogicalBlockKind.FURNACE, Material.DIAMOND_PICKAXE, 0.076},
                {LogicalBlockKind.FURNACE, Material.NETHERITE_AXE, 0.003},
                {LogicalBlockKind.FURNACE, null, 0.003},
        };
        for (Object[] c : cases) {
            // A null tool stands for an empty hand.
            ItemStack tool = c[1] == null ? null : new ItemStack((Material) c[1]);
            // With a tolerance of 1e-9, the rounding to three places has to be part of the
            // method's own result.
            assertEquals((double) c[2], PaperSquiddyNovaMining.calculateDamagePerTick(p, tool, (LogicalBlockKind) c[0], false), 1e-9, c[0] + " " + c[1]);
        }
        ItemStack pick = new ItemStack(Material.IRON_PICKAXE);
        p.setOnGround(false);
        // Iron pickaxe on a furnace is 6 / 3.5 / 30 = 0.0571; divided by five while airborne this
        // is 0.0114, rounded to 0.011.
        assertEquals(0.011, PaperSquiddyNovaMining.calculateDamagePerTick(p, pick, LogicalBlockKind.FURNACE, false), 1e-9, "airborne: a fifth");
        p.setOnGround(true);
        // Amplifier 1 is Haste II; 0.0571 × 1.4 = 0.08.
        p.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, 100, 1, false, false, false));
        assertEquals(0.08, PaperSquiddyNovaMining.calculateDamagePerTick(p, pick, LogicalBlockKind.FURNACE, false), 1e-9, "haste II: x1.4");
        p.removePotionEffect(PotionEffectType.FAST_DIGGING);
        // Amplifier 2 is Mining Fatigue III, which cuts the bare-hand rate below three decimal
        // places.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_DIGGING, 100, 2, false, false, false));
        // A rate that rounds to zero is raised to 0.001, so a session always makes progress.
        assertEquals(0.001, PaperSquiddyNovaMining.calculateDamagePerTick(p, null, LogicalBlockKind.FURNACE, false), 1e-9, "never 0");
        // With the last argument true, fatigue is skipped and the plain iron-pickaxe rate of 0.057
        // returns.
        assertEquals(0.057, PaperSquiddyNovaMining.calculateDamagePerTick(p, pick, LogicalBlockKind.FURNACE, true), 1e-9, "fatigue ignored");
        p.setGameMode(GameMode.CREATIVE);
        // In creative the rate is a whole block per tick, whatever the tool.
        assertEquals(1.0, PaperSquiddyNovaMining.calculateDamagePerTick(p, null, LogicalBlockKind.FURNACE, false), 1e-9);
    }

    @Test
    void creativeBreaksAtOnceAndBreaksMiningDidNotAuthorizeAreCancelled() {
        Block furnace = placeFurnace(2, 64, 0, "paper");
        Player p = miner(Material.IRON_PICKAXE);
        // A break that no dig session started is cancelled, so `breakBlock` reports failure and
        // the BARRIER stays.
        assertFalse(p.breakBlock(furnace));
        assertEquals(Material.BARRIER, furnace.getType());

        p.setGameMode(GameMode.CREATIVE);
        dig(p, Action.START_DESTROY_BLOCK, furnace, 3);
        // At 1.0 a tick, the creative break lands on the first tick after the dig.
        assertEquals(1, ticksUntilGone(furnace, 5));
        assertTrue(sent(p).contains(new ClientboundBlockChangedAckPacket(3)));
    }

    @Test
    void digsOutOfReachOrOnOrdinaryBlocksGoToTheGameAndSessionsEndWhenReachOrBlockIsLost() {
        // At x = 10 the table is out of reach of the miner at (0.5, 64, 0.5).
        Block far = placeTable(10, 64, 0, "squid");
        Block stone = world.getBlockAt(1, 64, 1);
        stone.setType(Material.STONE);
        Block table = placeTable(2, 64, 0, "squid");
        Player p = miner(null);
        dig(p, Action.START_DESTROY_BLOCK, far, 1);
        dig(p, Action.START_DESTROY_BLOCK, stone, 2);
        server.tick(2);
        // Both digs fall through to the game's own handler, in the order they were sent.
        assertEquals(List.of(1, 2), p.getHandle().connection.handledActions().stream().map(ServerboundPlayerActionPacket::sequence).toList());
        // Neither dig started a session, so break speed was never suppressed.
        assertEquals(1.0, breakSpeed(p));

        dig(p, Action.START_DESTROY_BLOCK, table, 3);
        server.tick(3);
        assertEquals(0.0, breakSpeed(p), "prediction suppressed while mining");
        // Moving about twenty blocks away puts the player out of reach in the middle of the
        // session.
        p.teleport(new Location(world, 0.5, 64, 20.5));
        server.tick();
        assertEquals(1.0, breakSpeed(p), "session ended out of reach");
        // The crack overlay is found by its entity data key; no entity may still carry it once the
        // session ends.
        assertTrue(world.getEntities().stream().noneMatch(e -> e.getPersistentDataContainer().has(new NamespacedKey(plugin, "squiddy_crack_overlay"))),
                "crack overlay removed");
        p.teleport(new Location(world, 0.5, 64, 0.5));
        // A bare-hand table needs about 1 / 0.013 ≈ 77 ticks, so within 100 ticks the table would
        // be gone if the ended session had resumed.
        server.tick(100);
        assertEquals(Material.BARRIER, table.getType());

        dig(p, Action.START_DESTROY_BLOCK, table, 4);
        server.tick(3);
        // Changing the block type mid-session must end the session on the next tick.
        table.setType(Material.STONE);
        server.tick();
        assertEquals(1.0, breakSpeed(p), "session ended on a changed block");
        // Restoring BARRIER does not bring the session back; the table still stands after 100
        // ticks.
        table.setType(Material.BARRIER);
        server.tick(100);
        assertEquals(Material.BARRIER, table.getType());
    }

    @Test
    void abortAndStopEndTheSessionAndAreAcked() {
        Block table = placeTable(2, 64, 0, "squid");
        Block other = placeTable(2, 64, 1, "squid");
        // A golden axe breaks a table at 0.16 a tick, about 7 ticks, so 3 ticks leave it standing
        // and the later 20 ticks would finish an unstopped session.
        Player p = miner(Material.GOLDEN_AXE);
        dig(p, Action.START_DESTROY_BLOCK, table, 1);
        server.tick(3);
        dig(p, Action.ABORT_DESTROY_BLOCK, table, 2);
        server.tick();
        assertEquals(1.0, breakSpeed(p));
        server.tick(20);
        assertEquals(Material.BARRIER, table.getType(), "aborted");

        dig(p, Action.START_DESTROY_BLOCK, table, 3);
        server.tick(2);
        // A STOP aimed at a different block is acked but leaves the running session alone.
        dig(p, Action.STOP_DESTROY_BLOCK, other, 4);
        server.tick();
        assertEquals(0.0, breakSpeed(p), "a STOP elsewhere leaves the session");
        dig(p, Action.STOP_DESTROY_BLOCK, table, 5);
        server.tick();
        assertEquals(1.0, breakSpeed(p));
        server.tick(20);
        assertEquals(Material.BARRIER, table.getType(), "stopped");
        List<Integer> acks = sent(p).stream().filter(s -> s instanceof ClientboundBlockChangedAckPacket)
                .map(s -> ((ClientboundBlockChangedAckPacket) s).sequence()).toList();
        // Only the ABORT and the two STOPs are acked; neither session finished a break, and the
        // START sequences 1 and 3 do not appear.
        assertEquals(List.of(2, 4, 5), acks);
    }

    private Block placeTable(int x, int y, int z, String variant) {
        Block b = world.getBlockAt(x, y, z);
        // The block type is set before the place event fires, so the event sees the block as it is
        // after placing.
        b.setType(Material.CRAFTING_TABLE);
        return place(b, PaperItemStacks.squiddyCraftingTableWithVariant(plugin, variant));
    }

    private Block placeFurnace(int x, int y, int z, String variant) {
        Block b = world.getBlockAt(x, y, z);
        b.setType(Material.FURNACE);
        return place(b, PaperItemStacks.squiddyFurnaceWithVariant(plugin, variant));
    }

    private Block place(Block b, ItemStack item) {
        // A short-lived placer, named after x, does the placing so that the miner's join and
        // outbound traffic stay separate.
        Player placer = server.join("placer" + b.getX());
        server.fire(new BlockPlaceEvent(b, item, placer, EquipmentSlot.HAND));
        server.quit(placer);
        // One tick lets the placement take effect before the BARRIER check.
        server.tick();
        assertEquals(Material.BARRIER, b.getType());
        return b;
    }

    /** A player at (0.5, 64, 0.5), on the ground, holding the tool; what was sent so far is read off. */
    private Player miner(Material tool) {
        Player p = server.join("miner");
        // Three ticks let the join finish before ground state and tool are set.
        server.tick(3);
        p.setOnGround(true);
        if (tool != null) {
            p.getInventory().setItemInMainHand(new ItemStack(tool));
        }
        // Drains everything sent since the join, so later `sent` calls see only mining traffic.
        sent(p);
        return p;
    }

    static void dig(Player p, Action action, Block b, int sequence) {
        // The packet is encoded and written inbound, so it passes through the channel pipeline as
        // a client's packet would.
        channel(p).writeInbound(PacketCodec.encode(new ServerboundPlayerActionPacket(action, new BlockPos(b.getX(), b.getY(), b.getZ()), sequence)));
    }

    private static EmbeddedChannel channel(Player p) {
        return p.getHandle().connection.connection.channel();
    }

    /** What left the channel as bytes since the last call, decoded. */
    private static List<Packet> sent(Player p) {
        List<Packet> out = new ArrayList<>();
        // `readOutbound` returns null once the queue is empty, which ends the loop.
        for (Object o; (o = channel(p).readOutbound()) != null; ) {
            out.add(PacketCodec.decode((ByteBuf) o));
        }
        return out;
    }

    /**
     * Returns the 1-based tick on which the block stopped being BARRIER, or -1 if it still is
     * after `max` ticks.
     */
    private int ticksUntilGone(Block b, int max) {
        for (int t = 1; t <= max; t++) {
            server.tick();
            if (b.getType() != Material.BARRIER) {
                return t;
            }
        }
        return -1;
    }

    private List<ItemStack> drops() {
        return world.getEntities().stream().filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack()).toList();
    }

    private static double breakSpeed(Player p) {
        // The attribute's current value includes modifiers, so a suppressing modifier shows up
        // here as 0.0.
        return p.getAttribute(Attribute.BLOCK_BREAK_SPEED).getValue();
    }
}
