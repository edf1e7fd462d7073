package com.beltevio.enginecore.painttablet;

import com.beltevio.engineapi.paint.DyeMapPalette;
import com.beltevio.engineapi.paint.PaintCommand;
import com.beltevio.engineapi.paint.PaintablePlankRayHit;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Turns view-ray samples on paintable planks into stroke segments. */
public final class PaintablePlankRecording {

    private PaintablePlankRecording() {
    }

    /**
     * Starts a stroke, or continues it if the last flush is within the session gap, takes one
     * sample now and returns every segment recorded since the previous flush. A new stroke drops
     * samples left over from an earlier one and does not join to them.
     */
    public static List<PaintCommand> startDrawingAndFlush(PaintSessionManager m, UUID id, int tick, Runnable sampleNow) {
        PaintSessionManager.Session s = m.session(id, tick);
        if (!s.strokeActive || tick - s.lastFlushTick > m.strokeGapTicks) {
            s.pending.clear();
            s.last = null;
        }
        s.strokeActive = true;
        s.lastFlushTick = tick;
        sampleNow.run();
        List<PaintCommand> out = List.copyOf(s.pending);
        s.pending.clear();
        return out;
    }

    /**
     * Records one sample of an active stroke. A hit on the same face and plane as the previous
     * sample, in the same colour and brush, adds a segment from the previous point; otherwise the
     * sample starts a new line with a dot. No hit, a premium-blocked colour, or a hand that is
     * neither using a dye nor allowed to sample without use ({@code sampleWithoutUse}) breaks the
     * line. {@code colorId} -1 (ink sac or no dye) draws black; the brush radius is
     * (brushCount - 1) / 2, so the brush is about brushCount pixels wide. Bedrock players record
     * the same way.
     */
    public static void recordViewRaycastTick(PaintSessionManager m, UUID id, int tick, boolean usingMainHandDye,
                                             @Nullable PaintablePlankRayHit hit, int brushCount, byte colorId,
                                             boolean premiumBlocked, boolean sampleWithoutUse, boolean bedrock) {
        PaintSessionManager.Session s = m.existing(id);
        if (s == null || !s.strokeActive) {
            return;
        }
        s.lastActivityTick = tick;
        if (hit == null || premiumBlocked || !(usingMainHandDye || sampleWithoutUse)) {
            s.last = null;
            return;
        }
        int[] px = PaintTabletStrokeRouting.pixel(hit.face(), hit.hx(), hit.hy(), hit.hz());
        byte color = colorId == -1 ? DyeMapPalette.BLACK : colorId;
        int radius = Math.max(0, (brushCount - 1) / 2);
        PaintCommand prev = s.last;
        if (prev != null && prev.face == hit.face() && prev.colorId == color && prev.radius == radius
                && PaintTabletStrokeRouting.cell(prev.face, prev.toPos)[2] == PaintTabletStrokeRouting.cell(hit.face(), hit.pos())[2]) {
            if (prev.toPos.x == hit.pos().x && prev.toPos.y == hit.pos().y && prev.toPos.z == hit.pos().z
                    && prev.x1 == px[0] && prev.y1 == px[1]) {
                return;
            }
            s.last = new PaintCommand(color, prev.toPos, hit.pos(), hit.face(), prev.x1, prev.y1, px[0], px[1], radius);
        } else {
            s.last = new PaintCommand(color, hit.pos(), hit.pos(), hit.face(), px[0], px[1], px[0], px[1], radius);
        }
        s.pending.add(s.last);
    }
}
