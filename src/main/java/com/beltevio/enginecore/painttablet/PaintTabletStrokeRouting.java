package com.beltevio.enginecore.painttablet;

import com.beltevio.engineapi.math.BlockPos3i;
import com.beltevio.engineapi.math.Face;

/**
 * Routes a stroke across neighbouring planks in one plane. Each face map is 128 × 128 pixels as
 * an item frame on that face shows it (rotation none): x runs to the viewer's right and y down on
 * the four walls; on UP, x runs east and y south; on DOWN, x runs east and y north. Side by side,
 * the maps of one plane form a grid of cells (u, v), 128 pixels each.
 */
public final class PaintTabletStrokeRouting {

    private PaintTabletStrokeRouting() {
    }

    /** A pixel in one plank's face map (may lie outside 0..127; the raster clips it). */
    public static final class Pixel {
        public final int x;
        public final int y;

        Pixel(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    @FunctionalInterface
    public interface Callback {
        void accept(BlockPos3i tabletPos, Pixel start, Pixel end);
    }

    /**
     * Calls back once for every cell of {@code from}'s plane around the segment (its bounding box
     * grown by one cell, so a brush may spill onto the neighbours), with the segment in that
     * cell's pixels. (x0, y0) are pixels of {@code from}, (x1, y1) pixels of {@code to}.
     */
    public static void forEachTabletInStrokePlane(Face face, BlockPos3i from, BlockPos3i to,
                                                  int x0, int y0, int x1, int y1, Callback cb) {
        int[] a = cell(face, from);
        int[] b = cell(face, to);
        long gx0 = a[0] * 128L + x0;
        long gy0 = a[1] * 128L + y0;
        long gx1 = b[0] * 128L + x1;
        long gy1 = b[1] * 128L + y1;
        int minU = (int) Math.floorDiv(Math.min(gx0, gx1), 128L) - 1;
        int maxU = (int) Math.floorDiv(Math.max(gx0, gx1), 128L) + 1;
        int minV = (int) Math.floorDiv(Math.min(gy0, gy1), 128L) - 1;
        int maxV = (int) Math.floorDiv(Math.max(gy0, gy1), 128L) + 1;
        for (int u = minU; u <= maxU; u++) {
            for (int v = minV; v <= maxV; v++) {
                cb.accept(pos(face, u, v, a[2]),
                        new Pixel((int) (gx0 - u * 128L), (int) (gy0 - v * 128L)),
                        new Pixel((int) (gx1 - u * 128L), (int) (gy1 - v * 128L)));
            }
        }
    }

    /** The block's cell {u, v} in the face's plane and the plane's depth along the face normal. */
    static int[] cell(Face face, BlockPos3i p) {
        return switch (face) {
            case NORTH -> new int[] { -p.x, -p.y, p.z };
            case SOUTH -> new int[] { p.x, -p.y, p.z };
            case WEST -> new int[] { p.z, -p.y, p.x };
            case EAST -> new int[] { -p.z, -p.y, p.x };
            case UP -> new int[] { p.x, p.z, p.y };
            case DOWN -> new int[] { p.x, -p.z, p.y };
        };
    }

    private static BlockPos3i pos(Face face, int u, int v, int depth) {
        return switch (face) {
            case NORTH -> BlockPos3i.of(-u, -v, depth);
            case SOUTH -> BlockPos3i.of(u, -v, depth);
            case WEST -> BlockPos3i.of(depth, -v, u);
            case EAST -> BlockPos3i.of(depth, -v, -u);
            case UP -> BlockPos3i.of(u, depth, v);
            case DOWN -> BlockPos3i.of(u, depth, -v);
        };
    }

    /** Face pixel {x, y} (0..127) of a hit point given relative to the block origin. */
    static int[] pixel(Face face, double hx, double hy, double hz) {
        double[] uv = switch (face) {
            case NORTH -> new double[] { 1 - hx, 1 - hy };
            case SOUTH -> new double[] { hx, 1 - hy };
            case WEST -> new double[] { hz, 1 - hy };
            case EAST -> new double[] { 1 - hz, 1 - hy };
            case UP -> new double[] { hx, hz };
            case DOWN -> new double[] { hx, 1 - hz };
        };
        return new int[] { toPixel(uv[0]), toPixel(uv[1]) };
    }

    private static int toPixel(double f) {
        return Math.max(0, Math.min(127, (int) Math.floor(f * 128)));
    }
}
