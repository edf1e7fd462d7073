/*
 * Drives paint-tablet strokes through the session manager with made-up ray hits and checks what
 * each flush returns. It covers how segments join and break, how hit offsets on each face become
 * map pixels, how a stroke crossing a block seam is routed to neighbouring maps and drawn with a
 * square brush, and the premium colour rule with its message cooldown. A recording only counts
 * inside a stroke opened by startDrawingAndFlush, and the first test carries one player id and
 * manager through all its steps, so their order matters.
 */
package com.beltevio.enginecore.painttablet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.engineapi.math.BlockPos3i;
import com.beltevio.engineapi.math.Face;
import com.beltevio.engineapi.paint.DyeMapPalette;
import com.beltevio.engineapi.paint.PaintCommand;
import com.beltevio.engineapi.paint.PaintablePlankRayHit;
import com.beltevio.enginecore.map.MapRaster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PaintTest {

    /**
     * One random player id shared by every call in the class.
     */
    private static final UUID P = UUID.randomUUID();
    private static final byte RED = DyeMapPalette.fromItemId("minecraft:red_dye");

    /**
     * Hits always sit at y 64 and z 0; only block x, face and hit offsets vary.
     */
    private static PaintablePlankRayHit hit(int x, Face face, double hx, double hy, double hz) {
        return new PaintablePlankRayHit(BlockPos3i.of(x, 64, 0), face, hx, hy, hz);
    }

    /**
     * Records one view-raycast tick for the shared player, with the remaining flags held fixed.
     */
    private static void record(PaintSessionManager m, int tick, PaintablePlankRayHit h, int count, byte color, boolean blocked) {
        PaintablePlankRecording.recordViewRaycastTick(m, P, tick, false, h, count, color, blocked, true, false);
    }

    /**
     * Compares both block x values and both pixel ends as one list, so a failure shows all six
     * numbers together.
     */
    private static void assertSegment(PaintCommand c, int fromX, int toX, int x0, int y0, int x1, int y1) {
        assertEquals(List.of(fromX, toX, x0, y0, x1, y1), List.of(c.fromPos.x, c.toPos.x, c.x0, c.y0, c.x1, c.y1));
    }

    @Test
    void strokesRecordJoinAndBreak() {
        PaintSessionManager m = new PaintSessionManager(8);
        // No stroke is open yet, so this tick leaves no command.
        record(m, 0, hit(0, Face.SOUTH, 0.5, 0.5, 1), 1, RED, false); // no stroke yet: ignored
        // The flush runs the supplied recording inside the new stroke; one hit at offset 0.5
        // becomes a zero-length segment at pixel 64,64, that is 0.5 times 128 on each axis.
        List<PaintCommand> first = PaintablePlankRecording.startDrawingAndFlush(m, P, 10, () -> record(m, 10, hit(0, Face.SOUTH, 0.5, 0.5, 1), 1, RED, false));
        assertEquals(1, first.size());
        assertSegment(first.get(0), 0, 0, 64, 64, 64, 64);
        assertEquals(RED, first.get(0).colorId);
        assertTrue(m.isPaperStrokeContinuationActive(P));

        // With the stroke open this hit joins the previous point; on the south face x is 0.25
        // times 128 = 32 and y is 128 minus 32 = 96, giving the segment from block 0 at 64,64 to
        // block 1 at 32,96.
        record(m, 11, hit(1, Face.SOUTH, 0.25, 0.25, 1), 1, RED, false);
        record(m, 12, hit(1, Face.SOUTH, 0.25, 0.25, 1), 1, RED, false); // same pixel: nothing
        // A missed hit ends the line, so the next hit starts a fresh point instead of joining.
        record(m, 13, null, 1, RED, false); // looked away: the line breaks
        record(m, 14, hit(1, Face.SOUTH, 0.5, 0.5, 1), 1, RED, false);
        record(m, 15, hit(1, Face.SOUTH, 0.75, 0.5, 1), 1, RED, true); // premium-blocked: dropped, breaks
        // The flush's own hit uses count 5 and colour -1, the value an ink sac maps to; the
        // asserts below show it comes out black with radius 2.
        List<PaintCommand> second = PaintablePlankRecording.startDrawingAndFlush(m, P, 16, () -> record(m, 16, hit(1, Face.SOUTH, 0.75, 0.5, 1), 5, (byte) -1, false));
        assertEquals(3, second.size());
        // Three commands remain: the joined segment, the restarted point and the flush's point;
        // the blocked hit left nothing.
        assertSegment(second.get(0), 0, 1, 64, 64, 32, 96);
        assertSegment(second.get(1), 1, 1, 64, 64, 64, 64);
        assertSegment(second.get(2), 1, 1, 96, 64, 96, 64);
        assertEquals(DyeMapPalette.BLACK, second.get(2).colorId);
        assertEquals(2, second.get(2).radius);

        // Other faces map hit offsets to the frame's view of the map.
        PaintablePlankRecording.startDrawingAndFlush(m, P, 17, () -> { });
        record(m, 17, hit(0, Face.NORTH, 0.25, 0.75, 0), 1, RED, false);
        record(m, 17, hit(0, Face.UP, 0.25, 1, 0.75), 1, RED, false);
        record(m, 17, hit(0, Face.DOWN, 0.25, 0, 0.75), 1, RED, false);
        List<PaintCommand> faces = PaintablePlankRecording.startDrawingAndFlush(m, P, 18, () -> { });
        // NORTH mirrors both axes, 0.25,0.75 becoming 96,32; UP uses x and z directly, 32,96; DOWN
        // flips z, 32,32.
        assertSegment(faces.get(0), 0, 0, 96, 32, 96, 32);
        assertSegment(faces.get(1), 0, 0, 32, 96, 32, 96);
        assertSegment(faces.get(2), 0, 0, 32, 32, 32, 32);

        // A flush after the gap starts a new stroke that does not join the old one.
        m.pruneInactive(30);
        assertFalse(m.isPaperStrokeContinuationActive(P));
        List<PaintCommand> third = PaintablePlankRecording.startDrawingAndFlush(m, P, 30, () -> record(m, 30, hit(0, Face.DOWN, 0.25, 0, 0.75), 1, RED, false));
        assertSegment(third.get(0), 0, 0, 32, 32, 32, 32);

        m.markPaintInput(P, 40);
        // The input window includes its end: input at 40 still counts at 60 with width 20 but not
        // at 61, and an unknown player never counts.
        assertTrue(m.isRecentPaintInput(P, 60, 20));
        assertFalse(m.isRecentPaintInput(P, 61, 20));
        assertFalse(m.isRecentPaintInput(UUID.randomUUID(), 40, 20));
        // Abandoning clears continuation at once, without waiting for a prune.
        m.abandonStroke(P);
        assertFalse(m.isPaperStrokeContinuationActive(P));
    }

    @Test
    void routingCarriesStrokeOntoNeighbourPlanksWithSquareBrush() {
        Map<String, byte[]> maps = new HashMap<>();
        Map<String, Boolean> changed = new HashMap<>();
        // From block x=0 pixel (120, 10) to block x=1 pixel (8, 10) on the south face: 16 pixels across the seam.
        PaintTabletStrokeRouting.forEachTabletInStrokePlane(Face.SOUTH, BlockPos3i.of(0, 64, 5), BlockPos3i.of(1, 64, 5),
                120, 10, 8, 10, (pos, start, end) -> {
                    assertEquals(5, pos.z);
                    String key = pos.x + "," + pos.y;
                    byte[] px = maps.computeIfAbsent(key, k -> new byte[128 * 128]);
                    changed.put(key, MapRaster.drawLineSquareBrush(px, 128, 128, start.x, start.y, end.x, end.y, 1, RED).updated);
                });
        // Twelve tablets are visited, but only the two the line crosses report a change.
        assertEquals(12, changed.size());
        assertTrue(changed.get("0,64") && changed.get("1,64"));
        assertEquals(2, changed.values().stream().filter(b -> b).count());
        byte[] left = maps.get("0,64");
        byte[] right = maps.get("1,64");
        // Indexes are row times 128 plus column; a radius 1 square brush covers one pixel either
        // side, so rows 9 to 11 are painted from column 119 to 127 on the left map and 0 to 9 on
        // the right, while column 118, column 10 and row 12 stay 0.
        assertEquals(RED, left[10 * 128 + 127]);
        assertEquals(RED, left[9 * 128 + 119]);
        assertEquals(0, left[10 * 128 + 118]);
        assertEquals(RED, right[11 * 128]);
        assertEquals(RED, right[11 * 128 + 9]);
        assertEquals(0, right[10 * 128 + 10]);
        assertEquals(0, right[12 * 128 + 5]);
        // Drawing the same line again changes nothing; a line off the canvas changes nothing.
        assertFalse(MapRaster.drawLineSquareBrush(right, 128, 128, -8, 10, 8, 10, 1, RED).updated);
        assertFalse(MapRaster.drawLineSquareBrush(right, 128, 128, -9, -5, -2, -2, 1, (byte) 4).updated);
    }

    @Test
    void blackIsFreeAndHintsAreThrottled() {
        // Ink sacs and black dye both draw black, but an ink sac has no palette colour of its own
        // and maps to -1.
        assertTrue(DyeMapPalette.isBlackDrawingItemId("minecraft:ink_sac"));
        assertTrue(DyeMapPalette.isBlackDrawingItemId("minecraft:black_dye"));
        assertFalse(DyeMapPalette.isBlackDrawingItemId("minecraft:red_dye"));
        assertEquals(DyeMapPalette.BLACK, DyeMapPalette.fromItemId("minecraft:black_dye"));
        assertEquals(-1, DyeMapPalette.fromItemId("minecraft:ink_sac"));
        // Black strokes are allowed without premium; any other colour needs it.
        assertTrue(PremiumPaintPolicy.strokeAllowed(false, DyeMapPalette.BLACK));
        assertFalse(PremiumPaintPolicy.strokeAllowed(false, RED));
        assertTrue(PremiumPaintPolicy.strokeAllowed(true, RED));

        // Within the 60 000 window a second notice to the same player is refused while another
        // player still gets one; a window of 0 lets every call notify.
        PremiumPaintMessageCooldown cooldown = new PremiumPaintMessageCooldown(60_000);
        assertTrue(cooldown.tryNotify(P));
        assertFalse(cooldown.tryNotify(P));
        assertTrue(cooldown.tryNotify(UUID.randomUUID()));
        PremiumPaintMessageCooldown none = new PremiumPaintMessageCooldown(0);
        assertTrue(none.tryNotify(P) && none.tryNotify(P));
    }
}
