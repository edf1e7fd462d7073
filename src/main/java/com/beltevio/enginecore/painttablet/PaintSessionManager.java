package com.beltevio.enginecore.painttablet;

import com.beltevio.engineapi.paint.PaintCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player paint strokes (main thread). A stroke starts with a flush (a click) and stays active
 * while flushes follow each other within {@code strokeGapTicks}; samples are recorded only while
 * it is active and wait for the next flush.
 */
public final class PaintSessionManager {

    /** A session with no input, sample or flush for this long is dropped. */
    private static final int PRUNE_AFTER_TICKS = 1200;

    final int strokeGapTicks;
    private final Map<UUID, Session> sessions = new HashMap<>();

    static final class Session {
        int lastInputTick;
        int lastFlushTick;
        int lastActivityTick;
        boolean strokeActive;
        /** Segments recorded since the last flush. */
        final List<PaintCommand> pending = new ArrayList<>();
        /** The segment of the previous sample; the next one continues from its end. */
        PaintCommand last;
    }

    public PaintSessionManager(int strokeGapTicks) {
        this.strokeGapTicks = strokeGapTicks;
    }

    Session session(UUID id, int tick) {
        Session s = sessions.computeIfAbsent(id, k -> new Session());
        s.lastActivityTick = tick;
        return s;
    }

    Session existing(UUID id) {
        return sessions.get(id);
    }

    /** Ends strokes with no flush for more than the gap, and drops long-idle sessions. */
    public void pruneInactive(int tick) {
        sessions.values().removeIf(s -> tick - s.lastActivityTick > PRUNE_AFTER_TICKS);
        for (Session s : sessions.values()) {
            if (s.strokeActive && tick - s.lastFlushTick > strokeGapTicks) {
                s.strokeActive = false;
            }
        }
    }

    public void markPaintInput(UUID id, int tick) {
        session(id, tick).lastInputTick = tick;
    }

    public boolean isRecentPaintInput(UUID id, int tick, int windowTicks) {
        Session s = sessions.get(id);
        return s != null && tick - s.lastInputTick <= windowTicks;
    }

    public boolean isPaperStrokeContinuationActive(UUID id) {
        Session s = sessions.get(id);
        return s != null && s.strokeActive;
    }

    /** Ends the stroke and drops its unflushed samples. */
    public void abandonStroke(UUID id) {
        Session s = sessions.get(id);
        if (s != null) {
            s.strokeActive = false;
            s.pending.clear();
            s.last = null;
        }
    }
}
