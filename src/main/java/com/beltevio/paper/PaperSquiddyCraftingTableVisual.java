/*
 * Turns placed crafting-table items into barrier tiles with an item-display model, backed by a
 * record in the chunk's persistent data. On placement the record (variant|facing) is written under
 * a tbl_x_y_z key, and the block becomes a barrier with a tagged ItemDisplay. Ambient-sound
 * tracking starts and Bedrock players get a block override. Chunk loads and scanAllLoadedChunks
 * rebuild tiles from these records. Neighbor place/break and physics events reapply the barrier
 * and display now and one tick later. Right-clicking opens a workbench, and breaking removes the
 * record, the display and the sound before dropping the item. Every handler checks for the chunk
 * record through peekTableData before treating a barrier as a table.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.SquiddyCraftingTable;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Squiddy-owned crafting-table handling.
 *
 * <p>Behavior baseline:
 * - Hitbox/interaction is driven by a persistent {@code minecraft:barrier} on the placed tile.
 * - Visuals are an {@link org.bukkit.entity.ItemDisplay} entity.
 * - {@link SquiddyCraftingTable} fields: in-game item ids {@code squidserversitems:squiddy_crafting_table_*} +
 *   variant keys.
 * - Item identity is stored in a PDC key on the {@link ItemStack}; placed tables are stored in the chunk PDC.
 */
public final class PaperSquiddyCraftingTableVisual implements Listener {

    /**
     * These are the face-adjacent offsets checked when a block next to a possible table changes.
     */
    private static final org.bukkit.block.BlockFace[] SIX_NEIGHBORS = {
        org.bukkit.block.BlockFace.NORTH,
        org.bukkit.block.BlockFace.SOUTH,
        org.bukkit.block.BlockFace.EAST,
        org.bukkit.block.BlockFace.WEST,
        org.bukkit.block.BlockFace.UP,
        org.bukkit.block.BlockFace.DOWN,
    };

    /**
     * Only items whose stored id starts with this prefix count as tables. The text after it is
     * read as the variant key.
     */
    private static final String ENGINE_TABLE_ID_PREFIX = "squidserversitems:squiddy_crafting_table_";

    /**
     * The plugin supplies the namespace for chunk record keys and item keys, and it also schedules
     * the next-tick re-applies.
     */
    private final Plugin plugin;
    /**
     * Sound tracking starts on placement and chunk load and stops when a table is broken.
     */
    private final PaperSquiddySoundPacketFilter soundPacketFilter;

    /** Tag key for the table's {@link org.bukkit.entity.ItemDisplay} entities. */
    private final NamespacedKey legacyVisualEntityKey;

    /**
     * The mapper builds the per-player block data that resendBedrockOverride sends to Bedrock
     * clients.
     */
    private final PaperBedrockProxyBlockMapper bedrockProxyMapper;

    public PaperSquiddyCraftingTableVisual(Plugin plugin, PaperSquiddySoundPacketFilter soundPacketFilter) {
        this.plugin = plugin;
        this.soundPacketFilter = soundPacketFilter;

        // Every table display entity carries this tag.
        this.legacyVisualEntityKey = new NamespacedKey(plugin, "squiddy_table_display");
        this.bedrockProxyMapper = new PaperBedrockProxyBlockMapper(plugin);
    }

    /**
     * Scan every currently-loaded chunk so persisted PDC tables become barriers/item-displays/ambient sounds.
     */
    public void scanAllLoadedChunks() {
        // A ChunkLoadEvent is built for each loaded chunk and passed straight to onChunkLoad
        // rather than fired through the event system. This lets chunks loaded before this listener
        // existed get the same rebuild.
        for (World w : org.bukkit.Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) {
                onChunkLoad(new ChunkLoadEvent(c, false));
            }
        }
    }

    /**
     * Chunk PDC key format:
     * {@code tbl_<x>_<y>_<z>} with value = {@code <variant>|<facing>}.
     */
    private NamespacedKey tableKey(int x, int y, int z) {
        // The key uses world block coordinates, so negative values are kept as they are. For
        // example, a table at -5, 64, -12 is stored under tbl_-5_64_-12, which onChunkLoad later
        // splits back into three numbers.
        return new NamespacedKey(plugin, "tbl_" + x + "_" + y + "_" + z);
    }

    /**
     * This runs at MONITOR and only for placements no other listener cancelled. It requires both a
     * table item in hand and a vanilla crafting table as the placed block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        ItemStack hand = event.getItemInHand();
        if (hand == null || !isSquiddyTableItem(hand)) return;

        Block block = event.getBlockPlaced();
        if (!isSquiddyTablePlacedBlock(block.getType())) return;

        String variant = variantFromItem(hand);
        org.bukkit.block.BlockFace facing = org.bukkit.block.BlockFace.NORTH;
        // Only the squid variant takes a facing from the player; every other variant is stored
        // facing NORTH.
        if ("squid".equalsIgnoreCase(variant)) {
            // Face the placing player (toward them).
            org.bukkit.block.BlockFace pf = event.getPlayer() != null ? event.getPlayer().getFacing()
                : org.bukkit.block.BlockFace.NORTH;
            // The table faces opposite the player's facing so its front points at them. For
            // example, a player facing EAST gives WEST. Any non-horizontal result becomes NORTH.
            org.bukkit.block.BlockFace back = pf != null ? pf.getOppositeFace() : org.bukkit.block.BlockFace.NORTH;
            facing = switch (back) {
                case NORTH, EAST, SOUTH, WEST -> back;
                default -> org.bukkit.block.BlockFace.NORTH;
            };
        }

        // Persist into the placed chunk PDC so it survives restarts.
        Chunk chunk = block.getChunk();
        // The record is written before the tile turns into a barrier, because the physics,
        // interact and break handlers ignore any barrier without a record.
        chunk.getPersistentDataContainer().set(
            tableKey(block.getX(), block.getY(), block.getZ()),
            PersistentDataType.STRING,
            encodeTableData(variant, facing)
        );

        // Barrier hitbox + display; reapplied on the next tick as well.
        applyVisual(block, variant, facing);
        // This copy exists because facing is reassigned above, so the lambda cannot capture it
        // directly.
        org.bukkit.block.BlockFace placedFacing = facing;
        // On the next tick the block is fetched again by coordinates and the barrier and display
        // are reapplied. This covers block changes made after this MONITOR handler returns.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Block b = block.getWorld().getBlockAt(block.getX(), block.getY(), block.getZ());
            applyVisual(b, variant, placedFacing);
        });

        // Ambient block sound.
        soundPacketFilter.trackSquiddyBlock(block.getWorld(), block.getX(), block.getY(), block.getZ());

        // Visual: spawn/update the ItemDisplay rendering the table item model.
        spawnOrUpdateDisplay(block, variant, facing);

        resendBedrockOverride(block);
    }

    /** When any block is placed beside a tracked table, re-apply its visuals. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNeighborBlockPlacedGeneric(org.bukkit.event.block.BlockPlaceEvent event) {
        // This also fires for the table's own placement. Neighbors that are not tracked barriers
        // are no-ops.
        scheduleRestoreSquiddyTablesAdjacentTo(event.getBlockPlaced());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNeighborBlockBrokenGeneric(org.bukkit.event.block.BlockBreakEvent event) {
        // This runs before the broken block is actually removed, which is why the restore is
        // repeated on the next tick.
        scheduleRestoreSquiddyTablesAdjacentTo(event.getBlock());
    }

    /**
     * All six neighbors are checked because any of them may be a table whose barrier or display
     * was disturbed.
     */
    private void scheduleRestoreSquiddyTablesAdjacentTo(Block center) {
        for (var face : SIX_NEIGHBORS) {
            scheduleRestoreSquiddyTable(center.getRelative(face));
        }
    }

    /**
     * The restore runs immediately and again one tick later, so a change that lands after this
     * event still gets corrected.
     */
    private void scheduleRestoreSquiddyTable(Block tableBlock) {
        restoreSquiddyTableBlockDataIfTracked(tableBlock);
        Bukkit.getScheduler().runTask(plugin, () -> restoreSquiddyTableBlockDataIfTracked(tableBlock));
    }

    /** Re-apply visuals of a tracked table on physics updates. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTrackedTablePhysics(org.bukkit.event.block.BlockPhysicsEvent event) {
        // Physics events are frequent, so most are filtered out cheaply here. Only barriers with a
        // chunk record go on to a restore.
        Block b = event.getBlock();
        if (b == null || b.getType() != Material.BARRIER) return;
        if (peekTableData(b) == null) return;
        scheduleRestoreSquiddyTable(b);
    }

    /**
     * The block is re-fetched by coordinates and checked again. A barrier whose record is gone, or
     * a tile that is no longer a barrier, is left alone.
     */
    private void restoreSquiddyTableBlockDataIfTracked(Block tableBlock) {
        if (tableBlock == null) return;
        if (tableBlock.getType() != Material.BARRIER) return;
        TableData td = peekTableData(tableBlock);
        if (td == null) return;
        Block b = tableBlock.getWorld().getBlockAt(tableBlock.getX(), tableBlock.getY(), tableBlock.getZ());
        if (b.getType() != Material.BARRIER) return;
        applyVisual(b, td.variant, td.facing);
    }

    /**
     * A non-barrier tile, such as a freshly placed or reloaded crafting table, is converted with
     * physics turned off before the display and Bedrock override are refreshed.
     */
    private void applyVisual(Block block, String variant, org.bukkit.block.BlockFace facing) {
        if (block == null) return;
        // The placed tile is always a barrier.
        if (block.getType() != Material.BARRIER) {
            block.setType(Material.BARRIER, false);
        }
        spawnOrUpdateDisplay(block, variant, facing);
        resendBedrockOverride(block);
    }

    /**
     * The model item is built from the variant, and the display is placed at the block coordinates
     * with a yaw taken from the facing.
     */
    private void spawnOrUpdateDisplay(Block block, String variant, org.bukkit.block.BlockFace facing) {
        if (block == null) return;

        ItemStack model = PaperItemStacks.squiddyCraftingTableWithVariant(plugin, variant);

        float yaw = yawForFacing(facing);
        PaperEntityBackedBlockVisual.spawnTaggedItemDisplay(
            legacyVisualEntityKey,
            block.getWorld(),
            block.getX(),
            block.getY(),
            block.getZ(),
            model,
            Material.BARRIER,
            yaw
        );
    }

    /**
     * Only online Bedrock players in the block's world receive the override, and a null override
     * sends nothing. Every exception is swallowed so a visual failure cannot abort the calling
     * event handler.
     */
    private void resendBedrockOverride(Block block) {
        if (block == null) return;
        try {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p == null || !p.isOnline()) continue;
                if (!PaperBedrockPlayers.isBedrock(p)) continue;
                if (p.getWorld() != block.getWorld()) continue;
                var override = bedrockProxyMapper.overrideBlockData(p, block);
                if (override != null) {
                    // Re-force our intended spoof each time.
                    p.sendBlockChange(block.getLocation(), override);
                }
            }
        } catch (Throwable ignored) {
            // Never let visuals crash gameplay.
        }
    }

    /**
     * NORTH maps to 180, SOUTH to 0, WEST to 270 and EAST to 90. A null or any other face gives
     * 180, the same as NORTH.
     */
    private static float yawForFacing(org.bukkit.block.BlockFace facing) {
        if (facing == null) return 180.0f;
        return switch (facing) {
            case NORTH -> 180.0f;
            case SOUTH -> 0.0f;
            case WEST -> 270.0f;
            case EAST -> 90.0f;
            default -> 180.0f;
        };
    }

    /**
     * This runs at HIGH so the click is cancelled before MONITOR listeners see it. Only
     * right-clicks on barriers that have a chunk record are handled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND && event.getHand() != EquipmentSlot.OFF_HAND) return;

        Block block = event.getClickedBlock();
        if (block == null) return;
        if (block.getType() != Material.BARRIER) return;

        TableData td = peekTableData(block);
        if (td == null) return;

        // Sneaking players get the default interaction (e.g. placing blocks against the table).
        if (event.getPlayer().isSneaking()) return;

        // The item in hand is suppressed and the event cancelled first, so the right-click opens
        // the workbench instead of using or placing the held item. The force flag is required
        // because the block is a barrier, not a real crafting table.
        PaperPlayerInteractSuppress.suppressUseItemInHand(event);
        event.setCancelled(true);
        event.getPlayer().openWorkbench(block.getLocation(), true);
    }

    // MONITOR: the record is removed and the item dropped only once no other plug-in can cancel the break.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaks of blocks without a chunk record are left untouched.
        Block block = event.getBlock();
        TableData td = peekTableData(block);
        if (td == null) return; // not a squiddy-tracked table

        // Stop ambient sound for this block.
        soundPacketFilter.markPendingBreak(block.getWorld(), block.getX(), block.getY(), block.getZ());
        soundPacketFilter.untrackSquiddyBlock(block.getWorld(), block.getX(), block.getY(), block.getZ());

        // Remove stored table data.
        takeTableData(block);
        // Vanilla drops and experience are cleared, and the table item dropped below takes their
        // place.
        event.setDropItems(false);
        event.setExpToDrop(0);

        // Particles: breaking cloud for the entity-backed block.
        World world = block.getWorld();
        Location center = block.getLocation().clone().add(0.5, 0.5, 0.5);

        // The same variant stack is used both for the break particles and as the dropped item.
        ItemStack drop = PaperItemStacks.squiddyCraftingTableWithVariant(plugin, td.variant);
        PaperSquiddyBlockParticleEffects.emitEntityBackedSquiddyBreakCloud(
            world,
            center,
            drop,
            Material.CRAFTING_TABLE,
            70,
            0.30,
            0.30,
            0.30,
            0.0
        );
        // Only item displays carrying this listener's tag at these coordinates are removed.
        PaperEntityBackedBlockVisual.removeTaggedItemDisplays(world, block.getX(), block.getY(), block.getZ(), legacyVisualEntityKey);

        // Drop the table item.
        world.dropItemNaturally(block.getLocation().clone().add(0.5, 0.2, 0.5), drop);
    }

    /**
     * Only keys in this plugin's namespace that have the tbl_ prefix and exactly three integer
     * parts are used. Bad entries are skipped and kept.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        // On chunk load, scan the chunk PDC for Squiddy-table entries and start sound.
        Chunk chunk = event.getChunk();
        for (NamespacedKey nk : chunk.getPersistentDataContainer().getKeys()) {
            if (!nk.getNamespace().equalsIgnoreCase(plugin.getName())) continue;
            String k = nk.getKey();
            if (!k.startsWith("tbl_")) continue;

            // Format: tbl_<x>_<y>_<z>
            String rest = k.substring("tbl_".length());
            // The limit of -1 keeps empty pieces, so a malformed key like tbl_1__2 yields four
            // parts and is skipped.
            String[] parts = rest.split("_", -1);
            if (parts.length != 3) continue;
            try {
                int x = Integer.parseInt(parts[0]);
                int y = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);

                String payload = chunk.getPersistentDataContainer().get(nk, PersistentDataType.STRING);
                if (payload == null) continue;

                TableData td = decodeTableData(payload);
                if (td == null) continue;

                World world = chunk.getWorld();
                Block b = world.getBlockAt(x, y, z);
                Material type = b.getType();
                // A tile that is still a crafting table is accepted and converted to a barrier.
                // Any other block type is skipped, but its record stays in the chunk.
                if (type != Material.BARRIER && type != Material.CRAFTING_TABLE) continue;

                // Apply hitbox + sound tracking.
                applyVisual(b, td.variant, td.facing);
                soundPacketFilter.trackSquiddyBlock(world, x, y, z);
            } catch (NumberFormatException ignored) {
                // Skip bad data.
            }
        }
    }

    /** One Squiddy crafting table tile: in-game item variant key + placed barrier facing. */
    private static final record TableData(String variant, org.bukkit.block.BlockFace facing) {}

    /**
     * A non-horizontal facing is stored as NORTH. A null variant becomes squid, and any variant
     * not in the known key list becomes the list's first key. For example, variant v with facing
     * EAST is stored as v|EAST.
     */
    private static String encodeTableData(String variant, org.bukkit.block.BlockFace facing) {
        org.bukkit.block.BlockFace face = switch (facing) {
            case NORTH, SOUTH, EAST, WEST -> facing;
            default -> org.bukkit.block.BlockFace.NORTH;
        };
        String v = variant == null ? "squid" : variant.trim().toLowerCase(java.util.Locale.ROOT);
        if (!com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.contains(v)) {
            v = com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.get(0);
        }
        return v + "|" + face.name();
    }

    /**
     * This returns null only for a null or blank payload. A payload without a pipe is read as a
     * bare variant facing NORTH. For example, v|west gives WEST, while v|up or v|bad gives NORTH.
     * An unknown variant becomes the first known key.
     */
    private static TableData decodeTableData(String payload) {
        if (payload == null || payload.isBlank()) return null;

        if (!payload.contains("|")) {
            String v = payload.trim().toLowerCase(java.util.Locale.ROOT);
            if (!com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.contains(v)) {
                v = com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.get(0);
            }
            return new TableData(v, org.bukkit.block.BlockFace.NORTH);
        }

        String[] parts = payload.split("\\|", -1);
        String v = parts[0].trim().toLowerCase(java.util.Locale.ROOT);
        if (!com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.contains(v)) {
            v = com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.get(0);
        }

        org.bukkit.block.BlockFace facing = org.bukkit.block.BlockFace.NORTH;
        if (parts.length > 1) {
            try {
                org.bukkit.block.BlockFace pf = org.bukkit.block.BlockFace.valueOf(parts[1].trim().toUpperCase(java.util.Locale.ROOT));
                if (pf == org.bukkit.block.BlockFace.NORTH || pf == org.bukkit.block.BlockFace.EAST
                    || pf == org.bukkit.block.BlockFace.SOUTH || pf == org.bukkit.block.BlockFace.WEST) {
                    facing = pf;
                }
            } catch (IllegalArgumentException ignored) {
                // keep default
            }
        }
        return new TableData(v, facing);
    }

    /**
     * A missing record gives null. This null check is what every handler uses to decide whether a
     * barrier is a tracked table.
     */
    private TableData peekTableData(Block block) {
        String payload = block.getChunk().getPersistentDataContainer().get(tableKey(block.getX(), block.getY(), block.getZ()), PersistentDataType.STRING);
        if (payload == null) return null;
        return decodeTableData(payload);
    }

    /** Remove PDC and return the variant key. */
    private String takeTableData(Block block) {
        // The record is removed only if it exists. The variant decoded from it is returned, or
        // null when there was no record.
        NamespacedKey key = tableKey(block.getX(), block.getY(), block.getZ());
        Chunk chunk = block.getChunk();
        String payload = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (payload == null) return null;
        chunk.getPersistentDataContainer().remove(key);
        TableData td = decodeTableData(payload);
        return td == null ? null : td.variant;
    }

    /**
     * Table items are first placed as vanilla crafting tables, and applyVisual turns them into
     * barriers afterwards.
     */
    private static boolean isSquiddyTablePlacedBlock(Material type) {
        return type == Material.CRAFTING_TABLE;
    }

    /**
     * Table identity comes only from the item id stored under PaperKeys.itemId. A stack without
     * meta is never a table.
     */
    private boolean isSquiddyTableItem(ItemStack stack) {
        if (stack == null) return false;
        if (!stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        String id = meta.getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        return id != null && id.startsWith(ENGINE_TABLE_ID_PREFIX);
    }

    /**
     * The variant comes from the item id suffix when that suffix is a known key, for example
     * squidserversitems:squiddy_crafting_table_squid gives squid if squid is listed. Otherwise it
     * comes from the separate variant tag, and failing that it is the first known key.
     */
    private String variantFromItem(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.get(0);
        String id = meta.getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id != null && id.startsWith(ENGINE_TABLE_ID_PREFIX)) {
            String suffix = id.substring(ENGINE_TABLE_ID_PREFIX.length()).toLowerCase(java.util.Locale.ROOT);
            if (com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.contains(suffix)) {
                return suffix;
            }
        }
        String v = meta.getPersistentDataContainer().get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        if (v == null || v.isBlank()) return com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.get(0);
        v = v.trim().toLowerCase(java.util.Locale.ROOT);
        return com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.contains(v) ? v : com.beltevio.enginecore.SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.get(0);
    }
}
