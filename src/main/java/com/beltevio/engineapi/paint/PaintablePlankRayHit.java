package com.beltevio.engineapi.paint;

import com.beltevio.engineapi.math.BlockPos3i;
import com.beltevio.engineapi.math.Face;

/**
 * Where a view ray meets a paintable plank: the block, the face hit, and the hit point relative to
 * the block origin (each 0..1).
 */
public record PaintablePlankRayHit(BlockPos3i pos, Face face, double hx, double hy, double hz) {
}
