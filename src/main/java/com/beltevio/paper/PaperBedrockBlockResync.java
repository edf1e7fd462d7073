/*
 * Re-sends Bedrock-specific block visuals to Bedrock players for blocks that the plugin records as
 * keys in chunk persistent data. Four entry points feed one path. A repeating timer and the join
 * handler scan loaded chunks around the player, the chunk-load handler scans one chunk, and the
 * break handler targets one block. Each ends in resend, which asks the proxy mapper for an
 * override and sends it, or else the real block data, as a client-side block change. Coordinates
 * come from parsing key names, and every tracked cell also refreshes its six face neighbours.
 */
package com.beltevio.paper;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Bedrock visuals for tracked blocks are overridden via {@link PaperBedrockProxyBlockMapper}.
 * These {@code sendBlockChange} calls re-send those proxy visuals to Bedrock players on join,
 * on chunk load, after breaks and periodically.
 */
public final class PaperBedrockBlockResync implements Listener {

    /**
     * Each re-sent tracked cell also re-sends the block on each of these sides, so one cell costs
     * seven block changes.
     */
    private static final BlockFace[] SIX = new BlockFace[] {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN
    };

    private final Plugin plugin;
    /**
     * When null, resend skips the mining-animation check and sends every override.
     */
    @Nullable
    private final PaperSquiddyMiningController squiddyMining;
    private final PaperBedrockProxyBlockMapper bedrockProxyMapper;

    public PaperBedrockBlockResync(Plugin plugin, @Nullable PaperSquiddyMiningController squiddyMining) {
        this.plugin = plugin;
        this.squiddyMining = squiddyMining;
        // One mapper per instance, used by every listener path through resend.
        this.bedrockProxyMapper = new PaperBedrockProxyBlockMapper(plugin);
        // First run comes 40 ticks after construction, then every 40 ticks, which is two seconds
        // at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::periodicResyncAllBedrockPlayers, 40L, 40L);
    }

    /**
     * For each online Bedrock player, re-sends tracked cells in a square of loaded chunks centred
     * on the player's chunk. An exception for any player ends the whole pass silently, and the
     * next timer run starts over.
     */
    private void periodicResyncAllBedrockPlayers() {
        try {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p == null || !p.isOnline()) {
                    continue;
                }
                if (!PaperBedrockPlayers.isBedrock(p)) {
                    continue;
                }
                World w = p.getWorld();
                if (w == null) {
                    continue;
                }
                int view = Bukkit.getViewDistance();
                // An arithmetic shift floors, so block X -1 gives chunk -1 and block X 31 gives
                // chunk 1.
                int pcx = p.getLocation().getBlockX() >> 4;
                int pcz = p.getLocation().getBlockZ() >> 4;
                // With view distance 10, r is 11, giving a 23 by 23 square of 529 chunk positions;
                // only loaded ones are visited.
                int r = Math.max(1, view + 1);
                int tracked = 0;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Checking first keeps getChunkAt from loading or generating chunks just
                        // for this scan.
                        if (!w.isChunkLoaded(pcx + dx, pcz + dz)) {
                            continue;
                        }
                        Chunk c = w.getChunkAt(pcx + dx, pcz + dz);
                        if (c == null || !c.isLoaded()) {
                            continue;
                        }
                        tracked += resendTrackedInChunk(p, c);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!PaperBedrockPlayers.isBedrock(player)) {
            return;
        }

        // Initial sync after join:
        // send placed paintable planks + tracked persistent tbl_/fur_ cells in nearby loaded chunks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task runs 20 ticks after the join, and the player may have left by then.
            if (!player.isOnline()) {
                return;
            }
            World w = player.getWorld();
            if (w == null) {
                return;
            }

            // Same square scan as the periodic pass, done once for this player.
            int view = Bukkit.getViewDistance();
            int pcx = player.getLocation().getBlockX() >> 4;
            int pcz = player.getLocation().getBlockZ() >> 4;
            int r = Math.max(1, view + 1);

            int tracked = 0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!w.isChunkLoaded(pcx + dx, pcz + dz)) {
                        continue;
                    }
                    Chunk c = w.getChunkAt(pcx + dx, pcz + dz);
                    if (c == null || !c.isLoaded()) {
                        continue;
                    }
                    tracked += resendTrackedInChunk(player, c);
                }
            }
        }, 20L);
    }

    /**
     * This handler is not called for breaks already cancelled by lower-priority handlers. It runs
     * before the table and furnace visuals clear the cell's record at MONITOR.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Allow actual breaking to proceed unmolested.
        Player player = event.getPlayer();
        if (!PaperBedrockPlayers.isBedrock(player)) {
            return;
        }

        Block b = event.getBlock();
        if (!isOurTrackedBlock(b)) {
            return;
        }

        // The cloned position is captured by the task, independent of the event's block object.
        Location base = b.getLocation().clone();
        // Re-assert Bedrock visuals right after the break attempt tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            resend(player, base);
            Block at = base.getBlock();
            for (BlockFace f : SIX) {
                resend(player, at.getRelative(f).getLocation());
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChunkLoad(PlayerChunkLoadEvent event) {
        // MONITOR priority: runs after the other handlers of this event.
        Player player = event.getPlayer();
        if (!PaperBedrockPlayers.isBedrock(player)) {
            return;
        }

        Chunk chunk = event.getChunk();
        // Deferred by one tick, so the player may have left or the chunk may have unloaded in the
        // meantime.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || !chunk.isLoaded()) {
                return;
            }

            World world = chunk.getWorld();
            int tracked = 0;
            int resendCells = 0;
            var pdc = chunk.getPersistentDataContainer();
            for (NamespacedKey nk : pdc.getKeys()) {
                // Keys made with NamespacedKey(plugin, ...) carry the lowercased plugin name,
                // hence the case-insensitive match.
                if (!nk.getNamespace().equalsIgnoreCase(plugin.getName())) {
                    continue;
                }

                String k = nk.getKey();
                int[] c = parseTrackedBlockCoords(plugin, k);
                if (c == null) {
                    continue;
                }
                tracked++;

                int x = c[0];
                int y = c[1];
                int z = c[2];
                // Keys whose coordinates fall outside this chunk are skipped. For example,
                // tbl_20_64_5 stored in chunk (0,0) is ignored because 20 >> 4 is 1.
                if (x >> 4 != chunk.getX() || z >> 4 != chunk.getZ()) {
                    continue;
                }

                Location base = new Location(world, x, y, z);
                resend(player, base, true);
                resendCells++;
                Block at = base.getBlock();
                for (BlockFace f : SIX) {
                    resend(player, at.getRelative(f).getLocation());
                }
            }
        });
    }

    /**
     * Returns {x, y, z} for a key that names a tracked cell to re-send, or null otherwise.
     */
    @Nullable
    private static int[] parseTrackedBlockCoords(Plugin plugin, String key) {
        // Persistent tracking keys we manage:
        // - plankmaps_x_y_z (paintable planks)
        // - plankhit_x_y_z (paintable planks breaking remainder)
        // - plank_x_y_z (only when paintable planks are not disabled)
        // - tbl_x_y_z (squiddy table state)
        // - fur_x_y_z (squiddy furnace state)
        //
        // Only keys with exactly three coordinates after the prefix match.
        if (key.startsWith("plankmaps_") || key.startsWith("plankhit_")) {
            // Paintable cell state markers are not resent.
            return null;
        }

        if (key.startsWith("plank_")) {
            // While the integration reports paintable planks disabled, plank_ keys are neither
            // re-sent nor counted.
            if (PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
                return null;
            }
            return parseThreeIntsAfterPrefix(key, "plank_".length());
        }

        if (key.startsWith("tbl_")) {
            return parseThreeIntsAfterPrefix(key, "tbl_".length());
        }
        if (key.startsWith("fur_")) {
            return parseThreeIntsAfterPrefix(key, "fur_".length());
        }
        return null;
    }

    @Nullable
    private static int[] parseThreeIntsAfterPrefix(String key, int prefixLen) {
        // The key must have exactly three underscore-separated fields after the prefix. For
        // example, "-5_64_12" gives {-5, 64, 12}, while "10_64" or "a_b_c" gives null.
        String rest = key.substring(prefixLen);
        // Passing -1 keeps trailing empty fields, so "1_2_" splits into three parts and then fails
        // in parseInt.
        String[] parts = rest.split("_", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new int[] {
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2])
            };
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * A block counts as tracked if the plank data reports a paintable plank there, or if the chunk
     * holds a string under its tbl_ or fur_ key. These keys use the same x_y_z order the parser
     * reads, so the break path and the chunk scans recognise the same cells.
     */
    private boolean isOurTrackedBlock(Block b) {
        if (PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
            return true;
        }

        // PDC-backed check for squiddy table / furnace.
        NamespacedKey tbl = new NamespacedKey(plugin, "tbl_" + b.getX() + "_" + b.getY() + "_" + b.getZ());
        if (b.getChunk().getPersistentDataContainer().get(tbl, PersistentDataType.STRING) != null) {
            return true;
        }

        NamespacedKey fur = new NamespacedKey(plugin, "fur_" + b.getX() + "_" + b.getY() + "_" + b.getZ());
        return b.getChunk().getPersistentDataContainer().get(fur, PersistentDataType.STRING) != null;
    }

    private void resend(Player player, Location loc) {
        resend(player, loc, false);
    }

    /**
     * If the mapper throws, the error is swallowed and override stays null, so the real block data
     * is sent instead.
     */
    private void resend(Player player, Location loc, boolean ignoredIsTrackedBase) {
        Block b = loc.getWorld().getBlockAt(loc);
        BlockData override = null;
        try {
            override = bedrockProxyMapper.overrideBlockData(player, b);
        } catch (Throwable ignored) {
        }
        // Preserve the current squiddy crack visual anim if this player is actively mining this block.
        if (override != null
                && squiddyMining != null
                && PaperBedrockPlayers.isBedrock(player)
                && squiddyMining.isActivelyBreaking(player, b.getX(), b.getY(), b.getZ())) {
            // The send is skipped only when an override exists and the player is mining this exact
            // block. Without an override, the real data still goes out.
            return;
        }
        // Use override when available, otherwise the real block data.
        player.sendBlockChange(b.getLocation(), override != null ? override : b.getBlockData());
    }

    /**
     * Returns how many keys parsed as tracked, including those skipped because their coordinates
     * lie outside the chunk. A null player or chunk returns 0.
     */
    private int resendTrackedInChunk(Player player, Chunk chunk) {
        if (player == null || chunk == null) {
            return 0;
        }
        World world = chunk.getWorld();
        int tracked = 0;
        var pdc = chunk.getPersistentDataContainer();
        for (NamespacedKey nk : pdc.getKeys()) {
            if (!nk.getNamespace().equalsIgnoreCase(plugin.getName())) {
                continue;
            }

            String k = nk.getKey();
            int[] c = parseTrackedBlockCoords(plugin, k);
            if (c == null) {
                continue;
            }
            tracked++;

            int x = c[0];
            int y = c[1];
            int z = c[2];
            if (x >> 4 != chunk.getX() || z >> 4 != chunk.getZ()) {
                continue;
            }

            Location base = new Location(world, x, y, z);
            resend(player, base, true);
            Block at = base.getBlock();
            for (BlockFace f : SIX) {
                resend(player, at.getRelative(f).getLocation());
            }
        }
        return tracked;
    }

    /**
     * Gives the full state string of the block data, with getAsString(false) including all
     * properties. It falls back to toString if that throws, and returns "null" for null input.
     */
    @SuppressWarnings("unused")
    private static String describeBlockData(BlockData bd) {
        if (bd == null) {
            return "null";
        }
        try {
            return bd.getAsString(false);
        } catch (Throwable t) {
            return bd.toString();
        }
    }
}
