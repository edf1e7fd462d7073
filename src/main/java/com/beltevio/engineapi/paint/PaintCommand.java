package com.beltevio.engineapi.paint;

import com.beltevio.engineapi.math.BlockPos3i;
import com.beltevio.engineapi.math.Face;

/**
 * One stroke segment on a face: from pixel (x0, y0) of {@code fromPos} to pixel (x1, y1) of
 * {@code toPos}, both 0..127 in that block's face map, drawn with a square brush of the given
 * radius in map palette colour {@code colorId}.
 */
public final class PaintCommand {

    public final byte colorId;
    public final BlockPos3i fromPos;
    public final BlockPos3i toPos;
    public final Face face;
    public final int x0;
    public final int y0;
    public final int x1;
    public final int y1;
    public final int radius;

    public PaintCommand(byte colorId, BlockPos3i fromPos, BlockPos3i toPos, Face face,
                        int x0, int y0, int x1, int y1, int radius) {
        this.colorId = colorId;
        this.fromPos = fromPos;
        this.toPos = toPos;
        this.face = face;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.radius = radius;
    }
}
