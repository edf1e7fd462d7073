// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

/** A 16x16 column of a world: its block states and persistent data. Unset blocks are air. */
public class Chunk {
    private final World world;
    private final int x, z;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    final Map<Long, BlockData> blocks = new HashMap<>();
    boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /**
     * Unloads the chunk; its blocks and data stay in memory and come back on the next load. Entities
     * in it that are not persistent are discarded, as they are not saved.
     */
    public boolean unload() {
        loaded = false;
        for (org.bukkit.entity.Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (!e.isPersistent() && l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) e.remove();
        }
        return true;
    }

    static long index(int bx, int y, int bz) { return ((long) y << 8) | ((bz & 15) << 4) | (bx & 15); }
}
