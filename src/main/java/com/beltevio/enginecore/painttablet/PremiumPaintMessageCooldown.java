package com.beltevio.enginecore.painttablet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Allows one premium hint per player per cooldown. */
public final class PremiumPaintMessageCooldown {

    private final long cooldownMillis;
    private final Map<UUID, Long> lastNotified = new ConcurrentHashMap<>();

    public PremiumPaintMessageCooldown(long cooldownMillis) {
        this.cooldownMillis = cooldownMillis;
    }

    /** True (and the cooldown restarts) if this player's last hint is at least the cooldown old. */
    public boolean tryNotify(UUID playerId) {
        long now = System.currentTimeMillis();
        Long last = lastNotified.get(playerId);
        if (last != null && now - last < cooldownMillis) {
            return false;
        }
        lastNotified.put(playerId, now);
        return true;
    }
}
