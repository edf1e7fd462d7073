/*
 * Spawns particles when a player lands on a tracked paintable plank or on a table or furnace
 * recorded in chunk data. Two paths detect landings: the fall-damage handler, and a per-tick poll
 * that keeps one LandingTrack per player in a shared map, recording ground state, the peak fall
 * distance while airborne and the last landing tick. Both paths call tryEmitLandParticles. That
 * method finds the nearest qualifying block, places the burst on its top face, scales the particle
 * count by fall strength and passes the burst to PaperSquiddyBlockParticleEffects. The quit
 * handler drops the player's map entry.
 */
package com.beltevio.paper;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * When a player lands after a fall, emit particles for the block they fell onto
 * (paintable planks and squiddy tables/furnaces).
 *
 * <p>Landings are detected both from fall-damage events and from a per-tick check of the
 * player's ground state.</p>
 */
public final class PaperCustomBlockLandParticles implements Listener {
    /** Below this fall distance, the per-tick check does not spawn landing particles. */
    private static final float MIN_FALL_FOR_PARTICLES = 0.75f;

    /** Minimum ticks between two landings of the same player detected by the per-tick check. */
    private static final int LAND_DEBOUNCE_TICKS = 2;

    /**
     * Owns the repeating task and namespaces the chunk data keys read by peekSquiddyPdcAt.
     */
    private final Plugin plugin;

    /**
     * wasOnGround is the state seen on the previous poll. maxFallInAir is the largest fall
     * distance seen during the current airborne stretch. lastLandTick is the server tick of the
     * last recorded landing, or -1 if there is none.
     */
    private record LandingTrack(boolean wasOnGround, float maxFallInAir, int lastLandTick) {
    }

    /**
     * Entries are replaced with new immutable records and never modified in place. Both the event
     * handlers and the per-tick task write to this map.
     */
    private final Map<UUID, LandingTrack> landingByPlayer = new ConcurrentHashMap<>();

    public PaperCustomBlockLandParticles(Plugin plugin) {
        this.plugin = plugin;
        // Polling starts one tick after construction and repeats every tick on the main thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickLandings, 1L, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onQuit(PlayerQuitEvent event) {
        // A rejoining player starts again from the default track: on ground, no fall, no previous
        // landing.
        landingByPlayer.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Emits landing particles when a player takes fall damage.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) {
            return;
        }
        // Approximate fall strength from the larger of fall distance and final damage.
        float fd = Math.max(safeFallDistance(player), (float) event.getFinalDamage());
        // As an example, a fall distance of 3.0 with 0.5 final damage gives fd 3.0. That yields a
        // particle count of 28, because floor(30) is clamped to 28.
        if (fd <= 0f) {
            return;
        }
        tryEmitLandParticles(player, player.getLocation(), fd);
        // Recorded as landed this tick, so the per-tick check does not burst again for this fall.
        landingByPlayer.put(player.getUniqueId(), new LandingTrack(true, 0f, Bukkit.getCurrentTick()));
    }

    /**
     * Per-tick detection of "air -> ground" transitions.
     */
    private void tickLandings() {
        // Each pass visits every online player, including players still on the ground, so the
        // track stays current.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) {
                continue;
            }
            UUID id = player.getUniqueId();
            boolean onGround = player.isOnGround();
            float fd = safeFallDistance(player);
            // A player with no entry is treated as on the ground with no earlier landing. A first
            // sighting in the air therefore starts accumulating a fall, and a first sighting on
            // the ground only writes a fresh entry.
            LandingTrack t = landingByPlayer.getOrDefault(id, new LandingTrack(true, 0f, -1));
            int tick = Bukkit.getCurrentTick();

            if (!onGround) {
                // Keeping the peak means the landing uses the largest distance seen during the
                // whole airborne stretch, even if the reading on the landing tick is lower.
                float maxAir = Math.max(t.maxFallInAir, fd);
                landingByPlayer.put(id, new LandingTrack(false, maxAir, t.lastLandTick));
                continue;
            }

            // onGround
            if (!t.wasOnGround) {
                // Debounce repeated landing transitions.
                long dt = t.lastLandTick < 0 ? Long.MAX_VALUE : (long) tick - (long) t.lastLandTick;
                // The subtraction is done in long arithmetic, and a lastLandTick of -1 maps to
                // Long.MAX_VALUE, so the first landing always passes. With a landing at tick 100
                // and ground contact again at tick 101, dt is 1, which is below 2. The landing is
                // then suppressed and lastLandTick stays at 100.
                if (dt < LAND_DEBOUNCE_TICKS) {
                    landingByPlayer.put(id, new LandingTrack(true, 0f, t.lastLandTick));
                    continue;
                }
                // With a threshold of 0.75, a drop of 0.5 emits nothing, while a drop of 1.2 emits
                // 12 particles.
                float effective = Math.max(t.maxFallInAir, fd);
                if (effective >= MIN_FALL_FOR_PARTICLES) {
                    tryEmitLandParticles(player, player.getLocation(), effective);
                }
                // Only a landing that passes the debounce check updates lastLandTick, whether or
                // not particles were actually spawned.
                landingByPlayer.put(id, new LandingTrack(true, 0f, tick));
            } else {
                // Standing on the ground clears the peak, so the next airborne stretch measures
                // from zero.
                landingByPlayer.put(id, new LandingTrack(true, 0f, t.lastLandTick));
            }
        }
    }

    /**
     * Any failure to read the fall distance counts as 0. In onFallDamage that leaves only the
     * final damage, and in the poll it counts as no fall.
     */
    private static float safeFallDistance(Player player) {
        try {
            return player.getFallDistance();
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private void tryEmitLandParticles(Player player, Location to, float fallDistance) {
        World world = to == null ? null : to.getWorld();
        // Without a world there is nowhere to spawn particles, so a null location or world ends
        // the call quietly.
        if (world == null || to == null) {
            return;
        }

        // The block stood on is not always the exact block at the player's feet, so scan a
        // small 3×2×3 region and pick the supported target closest to the landing position.
        LandTarget target = resolveLandTargetNear(to);
        // This is null when none of the scanned blocks is a tracked plank, table or furnace.
        if (target == null || target.block == null) {
            return;
        }

        Block landed = target.block;
        // Keep the particle origin slightly inside the top face of the landed block.
        int bx = landed.getX();
        int bz = landed.getZ();
        // If the block is at x 10 and the player is at x 9.9, px is clamped to 10.02. A player at
        // x 10.5 keeps 10.5. The 0.02 margin holds the origin inside the footprint of the block.
        double py = landed.getY() + 1.0 + 0.02;
        double px = clamp(to.getX(), bx + 0.02, bx + 0.98);
        double pz = clamp(to.getZ(), bz + 0.02, bz + 0.98);

        // Small spread over the landing footprint.
        final double offXZ = 0.12;
        final double offY = 0.02;
        final double speed = 0.02;

        // Planks pass their own material as an ItemStack together with the live block data. They
        // never consult chunk table or furnace data.
        if (target.isPaintablePlank) {
            int count = landParticleCount(fallDistance);
            PaperSquiddyBlockParticleEffects.emitPaintablePlankLandBurst(
                    plugin,
                    world,
                    px,
                    py,
                    pz,
                    new ItemStack(landed.getType()),
                    landed.getBlockData(),
                    count,
                    offXZ,
                    offY,
                    offXZ,
                    speed
            );
            return;
        }
        // Non-plank targets from the scan already carry their hit. The re-read only runs when no
        // hit was stored, and a miss skips the burst.
        PdcHit hit = target.pdcHit != null ? target.pdcHit : peekSquiddyPdcAt(landed);
        if (hit == null) {
            return;
        }
        int count = landParticleCount(fallDistance);
        PaperSquiddyBlockParticleEffects.emitBreakStyleBurst(
                plugin,
                world,
                px,
                py,
                pz,
                hit.kind,
                hit.variantKey,
                hit.furnaceBurning,
                count,
                offXZ,
                offY,
                offXZ,
                speed
        );
    }

    /**
     * The count is floor(fall distance × 10), clamped to 6..28. A fall of 0.75 gives 7, 2.0 gives
     * 20 and 5.0 gives 28. A fall of 0.3, reachable only through the damage path, gives the
     * minimum of 6.
     */
    private static int landParticleCount(float fallDistance) {
        // Scale 6..28 based on fall distance.
        int c = (int) Math.floor(fallDistance * 10.0);
        return Math.max(6, Math.min(28, c));
    }

    private static double clamp(double v, double min, double max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    /**
     * A non-air block at the feet position is treated as the block stood on. Otherwise the block
     * directly below is used. Any exception gives null, which makes resolveLandTargetNear give up.
     */
    private static Block resolveLandedBlock(Location loc) {
        try {
            if (loc == null) {
                return null;
            }
            Block feet = loc.getBlock();
            if (feet == null) {
                return null;
            }
            if (!feet.getType().isAir()) {
                return feet;
            }
            return feet.getRelative(BlockFace.DOWN);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * This is one candidate from the scan. pdcHit is null for planks, and distSq is the squared
     * distance used to compare candidates.
     */
    private static final class LandTarget {
        private final Block block;
        private final boolean isPaintablePlank;
        private final PdcHit pdcHit;
        private final double distSq;

        private LandTarget(Block block, boolean isPaintablePlank, PdcHit pdcHit, double distSq) {
            this.block = block;
            this.isPaintablePlank = isPaintablePlank;
            this.pdcHit = pdcHit;
            this.distSq = distSq;
        }
    }

    /**
     * The scan covers the base block's layer and the layer below, 3×3 each, for 18 blocks. Plank
     * tracking is checked before chunk data. The loop order is dy, then dx, then dz. Because the
     * comparison is strict, the first of equally distant candidates wins.
     */
    private LandTarget resolveLandTargetNear(Location loc) {
        Block base = resolveLandedBlock(loc);
        if (base == null) {
            return null;
        }
        int bx = base.getX();
        int by = base.getY();
        int bz = base.getZ();
        World w = base.getWorld();

        LandTarget best = null;
        for (int dy = 0; dy <= 1; dy++) {
            int y = by - dy;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = bx + dx;
                    int z = bz + dz;
                    Block b = w.getBlockAt(x, y, z);
                    boolean isPlank = PaperPlankChunkData.isTrackedPaintablePlank(plugin, b);
                    PdcHit hit = isPlank ? null : peekSquiddyPdcAt(b);
                    if (!isPlank && hit == null) {
                        continue;
                    }
                    // Squared distance to the block center.
                    double cx = x + 0.5;
                    double cy = y + 0.5;
                    double cz = z + 0.5;
                    double ddx = loc.getX() - cx;
                    double ddy = loc.getY() - cy;
                    double ddz = loc.getZ() - cz;
                    // For a player at (10.5, 65.0, 10.5) over base (10, 64, 10), the base center
                    // (10.5, 64.5, 10.5) gives d2 = 0.25. The neighbour at (11, 64, 10) gives d2 =
                    // 1 + 0.25 = 1.25, so the base wins.
                    double d2 = ddx * ddx + ddy * ddy + ddz * ddz;
                    if (best == null || d2 < best.distSq) {
                        best = new LandTarget(b, isPlank, hit, d2);
                    }
                }
            }
        }
        return best;
    }

    private record PdcHit(PaperSquiddyBlockParticleEffects.MineKind kind, String variantKey, boolean furnaceBurning) {
    }

    /**
     * The method looks up the keys "tbl_x_y_z" and then "fur_x_y_z" in the chunk's container,
     * using absolute block coordinates. If both keys exist, the table entry wins. If the chunk
     * container cannot be read, the block counts as untracked.
     */
    private PdcHit peekSquiddyPdcAt(Block block) {
        if (block == null) {
            return null;
        }
        PersistentDataContainer pdc;
        try {
            pdc = block.getChunk().getPersistentDataContainer();
        } catch (Throwable ignored) {
            return null;
        }
        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();
        String tbl = getPdcString(pdc, new NamespacedKey(plugin, "tbl_" + x + "_" + y + "_" + z));
        if (tbl != null) {
            return new PdcHit(PaperSquiddyBlockParticleEffects.MineKind.CRAFTING_TABLE, decodeVariantKey(tbl), false);
        }
        String fur = getPdcString(pdc, new NamespacedKey(plugin, "fur_" + x + "_" + y + "_" + z));
        if (fur != null) {
            return new PdcHit(PaperSquiddyBlockParticleEffects.MineKind.FURNACE, decodeVariantKey(fur), decodeFurnaceBurning(fur));
        }
        return null;
    }

    /**
     * Any exception from the lookup, such as a value stored under a different data type, counts as
     * absent.
     */
    private static String getPdcString(PersistentDataContainer pdc, NamespacedKey key) {
        try {
            return pdc.get(key, PersistentDataType.STRING);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The variant is the text before the first '|', trimmed and lowercased. For example, " Ocean
     * |x" gives "ocean". A null, blank or empty-leading payload such as "|x" gives "squid".
     */
    private static String decodeVariantKey(String payload) {
        if (payload == null || payload.isBlank()) {
            return "squid";
        }
        int idx = payload.indexOf('|');
        String v = (idx >= 0 ? payload.substring(0, idx) : payload).trim().toLowerCase(Locale.ROOT);
        return v.isBlank() ? "squid" : v;
    }

    /**
     * The furnace counts as burning only when the fourth '|' field parses as an integer greater
     * than zero. "a|b|c|40" gives true. "a|b|c" and "a|b|c|x" give false. The -1 limit keeps
     * trailing empty fields, so "a|||" has four fields, but the empty last one fails to parse.
     */
    private static boolean decodeFurnaceBurning(String payload) {
        if (payload == null || payload.isBlank()) {
            return false;
        }
        try {
            String[] p = payload.split("\\|", -1);
            if (p.length < 4) {
                return false;
            }
            int burnTime = Integer.parseInt(p[3].trim());
            return burnTime > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null player gives "null", and a failure reading the name gives "unknown".
     */
    private static String safeName(Player player) {
        try {
            return player == null ? "null" : player.getName();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * The output has the form "world@x,y,z", with "null" for a null location or world and "badloc"
     * if reading the location fails.
     */
    private static String fmtLoc(Location loc) {
        if (loc == null) {
            return "null";
        }
        try {
            String w = loc.getWorld() == null ? "null" : loc.getWorld().getName();
            return w + "@" + loc.getX() + "," + loc.getY() + "," + loc.getZ();
        } catch (Throwable ignored) {
            return "badloc";
        }
    }

    /**
     * The output has the form "TYPE(x,y,z)", or "null" or "badblock".
     */
    private static String fmtBlock(Block b) {
        if (b == null) {
            return "null";
        }
        try {
            return String.valueOf(b.getType()) + "(" + b.getX() + "," + b.getY() + "," + b.getZ() + ")";
        } catch (Throwable ignored) {
            return "badblock";
        }
    }
}
