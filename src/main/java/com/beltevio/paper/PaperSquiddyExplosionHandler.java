/*
 * Removes tracked furniture blocks from inside the sphere an explosion reaches. The radius is
 * estimated from the farthest block the event will destroy, and every block in that sphere is
 * scanned for barriers. A barrier counts as tracked when its chunk's persistent data container
 * holds a string under a key built from its coordinates with a "tbl_" or "fur_" prefix. The table
 * check runs first, so a barrier carrying both keys is handled as a table.
 */
package com.beltevio.paper;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Removes tracked Squiddy furniture (barrier-backed tables and furnaces) caught in vanilla explosions.
 */
public final class PaperSquiddyExplosionHandler implements Listener {
    /**
     * Namespace for every key built here, both the fixed display keys and the per-block coordinate
     * keys.
     */
    private final Plugin plugin;
    private final PaperSquiddySoundPacketFilter soundPacketFilter;
    /**
     * Fixed keys that pick out which tagged item displays belong to tables and which to furnaces;
     * built once because they never vary by block.
     */
    private final NamespacedKey tableDisplayKey;
    private final NamespacedKey furnaceDisplayKey;

    public PaperSquiddyExplosionHandler(
            Plugin plugin,
            PaperSquiddySoundPacketFilter soundPacketFilter
    ) {
        this.plugin = plugin;
        this.soundPacketFilter = soundPacketFilter;
        this.tableDisplayKey = new NamespacedKey(plugin, "squiddy_table_display");
        this.furnaceDisplayKey = new NamespacedKey(plugin, "squiddy_furnace_display");
    }

    /**
     * With ignoreCancelled the handler is skipped for explosions already cancelled by
     * lower-priority listeners; HIGHEST and MONITOR listeners still run after it.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        Location origin = event.getLocation();
        // The event's block list is only read through the iterator, never modified, so the vanilla
        // set of destroyed blocks is unchanged.
        handleExplosion(origin, event.blockList().iterator(), event.blockList().size());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block explosions are measured from the exploding block's corner location, entity
        // explosions from the entity's own position.
        Location origin = event.getBlock().getLocation();
        handleExplosion(origin, event.blockList().iterator(), event.blockList().size());
    }

    private void handleExplosion(
            Location origin,
            Iterator<Block> destroyedBlocks,
            int destroyedCount
    ) {
        // Without a world no block can be looked up, so nothing is removed.
        if (origin == null || origin.getWorld() == null) {
            return;
        }
        World world = origin.getWorld();

        // Example: if the farthest destroyed block centre lies 3.2 from the origin, r is 3.95.
        double r = inferRadius(origin, destroyedBlocks, destroyedCount);
        // Zero only comes from an empty block list, so an explosion that destroys nothing leaves
        // furniture alone.
        if (r <= 0.0D) {
            return;
        }
        // Bounding cube of the sphere, e.g. origin x 10.3 with r 3.95 gives minX 6 and maxX 15.
        int minX = (int) Math.floor(origin.getX() - r);
        int maxX = (int) Math.ceil(origin.getX() + r);
        int minY = (int) Math.floor(origin.getY() - r);
        int maxY = (int) Math.ceil(origin.getY() + r);
        int minZ = (int) Math.floor(origin.getZ() - r);
        int maxZ = (int) Math.ceil(origin.getZ() + r);
        // Squared distances are compared so no square root is needed per block.
        double r2 = r * r;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Distance is taken from the block centre, the same measure inferRadius uses.
                    double dx = (x + 0.5D) - origin.getX();
                    double dy = (y + 0.5D) - origin.getY();
                    double dz = (z + 0.5D) - origin.getZ();
                    if (dx * dx + dy * dy + dz * dz > r2) {
                        continue;
                    }
                    Block b = world.getBlockAt(x, y, z);
                    // The cheap type check comes before any chunk data lookup.
                    if (b.getType() != Material.BARRIER) {
                        continue;
                    }
                    if (isTrackedTable(b)) {
                        destroyTrackedTableFromExplosion(b);
                    } else if (isTrackedFurnace(b)) {
                        destroyTrackedFurnaceFromExplosion(b);
                    }
                }
            }
        }
    }

    /**
     * Consumes the iterator and returns the distance from the origin to the farthest destroyed
     * block centre plus a 0.75 margin. The count is used only to return 0 for an empty list.
     */
    private static double inferRadius(
            Location origin,
            Iterator<Block> destroyedBlocks,
            int destroyedCount
    ) {
        if (destroyedCount <= 0) {
            return 0.0D;
        }
        double max = 0.0D;
        while (destroyedBlocks.hasNext()) {
            Block b = destroyedBlocks.next();
            // A non-empty list holding only nulls still yields 0.75.
            if (b == null) {
                continue;
            }
            Location c = b.getLocation();
            double dx = (c.getX() + 0.5D) - origin.getX();
            double dy = (c.getY() + 0.5D) - origin.getY();
            double dz = (c.getZ() + 0.5D) - origin.getZ();
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > max) {
                max = d;
            }
        }
        return Math.max(0.0D, max + 0.75D);
    }

    /**
     * Example key for a block at (5, 64, -3): "tbl_5_64_-3". Only the presence of a string value
     * matters; the value itself is not read.
     */
    private boolean isTrackedTable(Block b) {
        NamespacedKey key = new NamespacedKey(plugin, "tbl_" + b.getX() + "_" + b.getY() + "_" + b.getZ());
        PersistentDataContainer pdc = b.getChunk().getPersistentDataContainer();
        return pdc.has(key, PersistentDataType.STRING);
    }

    private boolean isTrackedFurnace(Block b) {
        NamespacedKey key = new NamespacedKey(plugin, "fur_" + b.getX() + "_" + b.getY() + "_" + b.getZ());
        PersistentDataContainer pdc = b.getChunk().getPersistentDataContainer();
        return pdc.has(key, PersistentDataType.STRING);
    }

    /**
     * Sound untracking is wrapped so its failure cannot stop the removal. The data key goes next,
     * so the block no longer counts as tracked. The displays follow, and then the barrier becomes
     * air with physics updates off.
     */
    private void destroyTrackedTableFromExplosion(Block b) {
        try {
            soundPacketFilter.untrackSquiddyBlock(b.getWorld(), b.getX(), b.getY(), b.getZ());
        } catch (Throwable ignored) {
        }

        PersistentDataContainer pdc = b.getChunk().getPersistentDataContainer();
        NamespacedKey dataKey = new NamespacedKey(plugin, "tbl_" + b.getX() + "_" + b.getY() + "_" + b.getZ());
        pdc.remove(dataKey);

        PaperEntityBackedBlockVisual.removeTaggedItemDisplays(b.getWorld(), b.getX(), b.getY(), b.getZ(), tableDisplayKey);

        b.setType(Material.AIR, false);
    }

    private void destroyTrackedFurnaceFromExplosion(Block b) {
        try {
            soundPacketFilter.untrackSquiddyBlock(b.getWorld(), b.getX(), b.getY(), b.getZ());
        } catch (Throwable ignored) {
        }

        // The auxiliary light is read from its own key before the furnace entry is removed.
        removeAuxLightBlockForFurnace(b);

        PersistentDataContainer pdc = b.getChunk().getPersistentDataContainer();
        NamespacedKey dataKey = new NamespacedKey(plugin, "fur_" + b.getX() + "_" + b.getY() + "_" + b.getZ());
        pdc.remove(dataKey);

        PaperEntityBackedBlockVisual.removeTaggedItemDisplays(b.getWorld(), b.getX(), b.getY(), b.getZ(), furnaceDisplayKey);

        b.setType(Material.AIR, false);
    }

    /**
     * The stored value is an offset "dx,dy,dz" from the furnace, so "0,1,0" means the block above.
     * The key is removed before parsing, so a malformed value is discarded. The target becomes air
     * only if it is still a light block, and any error is swallowed.
     */
    private void removeAuxLightBlockForFurnace(Block furnaceBlock) {
        try {
            PersistentDataContainer pdc = furnaceBlock.getChunk().getPersistentDataContainer();
            NamespacedKey nk = new NamespacedKey(plugin, "furaux_" + furnaceBlock.getX() + "_" + furnaceBlock.getY() + "_" + furnaceBlock.getZ());
            String stored = pdc.get(nk, PersistentDataType.STRING);
            if (stored == null || stored.isBlank()) {
                return;
            }
            pdc.remove(nk);
            // The -1 limit keeps trailing empty parts, so "1,2," gives three parts and fails to
            // parse instead of being read as two.
            String[] p = stored.split(",", -1);
            if (p.length != 3) {
                return;
            }
            int dx = Integer.parseInt(p[0]);
            int dy = Integer.parseInt(p[1]);
            int dz = Integer.parseInt(p[2]);
            Block aux = furnaceBlock.getWorld().getBlockAt(
                    furnaceBlock.getX() + dx,
                    furnaceBlock.getY() + dy,
                    furnaceBlock.getZ() + dz
            );
            if (aux.getType() == Material.LIGHT) {
                aux.setType(Material.AIR, false);
            }
        } catch (Throwable ignored) {
        }
    }
}
