// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** A handle on one position of a world; its state lives in the world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Material getType() { return world.getBlockData(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public void setBlockData(BlockData data) { world.setBlockData(x, y, z, data); }
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }
    public void setType(Material type) { setType(type, true); }

    /** Physics are not simulated, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) { world.setBlockData(x, y, z, type.createBlockData()); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** x in bits 0-26, z in bits 27-53, y in bits 54-63. */
    public long getBlockKey() { return getBlockKey(x, y, z); }

    public static long getBlockKey(int x, int y, int z) {
        return ((long) x & 0x7FFFFFF) | (((long) z & 0x7FFFFFF) << 27) | ((long) y << 54);
    }

    public static int getBlockKeyX(long key) { return (int) ((key << 37) >> 37); }
    public static int getBlockKeyY(long key) { return (int) (key >> 54); }
    public static int getBlockKeyZ(long key) { return (int) ((key << 10) >> 37); }

    public boolean breakNaturally() { return breakNaturally(null); }

    /**
     * Turns the block to air and drops its own item where it has one; loot tables and tool
     * requirements are not modelled.
     */
    public boolean breakNaturally(ItemStack tool) {
        Material type = getType();
        if (type.isAir()) return false;
        setType(Material.AIR);
        if (type != Material.LIGHT && type != Material.BARRIER && type != Material.WATER && type != Material.LAVA) {
            world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        }
        return true;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return Objects.hash(world, x, y, z); }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
