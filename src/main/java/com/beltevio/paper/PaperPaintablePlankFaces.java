/*
 * Maps Bukkit block faces to the fixed face indices 0–5 used for paintable plank data, and to the
 * engine's own Face values.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.math.Face;

import org.bukkit.block.BlockFace;

/** Six {@link BlockFace}s in fixed order for plank face indices 0–5. */
public final class PaperPaintablePlankFaces {

    /**
     * Order: DOWN, UP, NORTH, SOUTH, WEST, EAST.
     */
    public static final BlockFace[] ORDER = {
            BlockFace.DOWN,
            BlockFace.UP,
            BlockFace.NORTH,
            BlockFace.SOUTH,
            BlockFace.WEST,
            BlockFace.EAST
    };

    private PaperPaintablePlankFaces() {}

    /**
     * Linear identity scan of ORDER. A face outside the six, such as NORTH_EAST, yields -1, so
     * callers must check the result before indexing six-slot arrays.
     */
    public static int indexOf(final BlockFace face) {
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i] == face) {
                return i;
            }
        }
        return -1;
    }

    public static Face toEngineFace(final BlockFace face) {
        return switch (face) {
            case NORTH -> Face.NORTH;
            case SOUTH -> Face.SOUTH;
            case WEST -> Face.WEST;
            case EAST -> Face.EAST;
            case UP -> Face.UP;
            case DOWN -> Face.DOWN;
            // Any non-axis face falls back to NORTH rather than failing.
            default -> Face.NORTH;
        };
    }
}
