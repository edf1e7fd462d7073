/*
 * Holds one integer block position; its three coordinates are set once at construction and read
 * directly as public fields.
 */
package com.beltevio.engineapi.math;

/** An immutable block position. */
public final class BlockPos3i {

    public final int x;
    public final int y;
    public final int z;

    private BlockPos3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Each call returns a new instance; none are cached.
     */
    public static BlockPos3i of(int x, int y, int z) {
        return new BlockPos3i(x, y, z);
    }
}
