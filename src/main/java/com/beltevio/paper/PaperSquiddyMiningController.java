/*
 * Takes over breaking of custom crafting-table and furnace blocks, which are barrier blocks tagged
 * by tbl_ or fur_ keys in their chunk's persistent data, and times each break on the server.
 * Player-action packets reach handleServerboundPlayerAction, which starts, aborts or stops a
 * per-player Breaker session in the breakers map. The per-tick task then adds damage and sends
 * crack stages, item-display overlays and particles, and it ends a session when the player leaves
 * the world or reach, or the block changes. At full progress authorizeAndBreak stores a key in
 * pendingAuthorizedBreak, so the LOWEST-priority BlockBreakEvent handler lets that break through
 * while cancelling other breaks of tagged blocks. Java and Bedrock players, as told apart by
 * PaperBedrockPlayers, get different crack and particle feedback.
 */
package com.beltevio.paper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class PaperSquiddyMiningController implements Listener {
    private final Plugin plugin;
    private final PaperSquiddySoundPacketFilter soundPacketFilter;
    /**
     * Tag key passed to PaperEntityBackedBlockVisual when placing and removing the item displays
     * that form the Java crack overlay.
     */
    private final NamespacedKey crackOverlayEntityKey;
    private final PaperBedrockProxyBlockMapper bedrockProxyMapper;

    /**
     * One active session per player UUID; a new start replaces the previous session, and the
     * previous session's overlays are then cleared.
     */
    private final Map<UUID, Breaker> breakers = new ConcurrentHashMap<>();
    /**
     * Keys built by authKey for breaks this controller is carrying out. The LOWEST BlockBreakEvent
     * handler lets a tagged block's break through only while its key is present, and a task
     * scheduled for the next tick removes each key.
     */
    private final java.util.Set<String> pendingAuthorizedBreak = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Caches last known world UID per player — safe to read from async threads. */
    private final Map<UUID, UUID> cachedPlayerWorldId = new ConcurrentHashMap<>();

    /** Whether this server exposes the {@code BLOCK_BREAK_SPEED} attribute. */
    private final boolean supportsBlockBreakSpeedAttribute;

    /**
     * Custom block kinds returned by detectType: a tbl_ key maps to CRAFTING_TABLE and a fur_ key
     * to FURNACE.
     */
    private enum MineType { CRAFTING_TABLE, FURNACE }
    /**
     * Tick that later sessions must pass before gaining progress; authorizeAndBreak sets it to the
     * current tick plus one, and start folds it into each Breaker's blockedUntilTick.
     */
    private volatile int breakCooldownUntilTick = 0;

    /**
     * Legacy mining fatigue: {@code SLOW_DIGGING} with amplifier 10, lasting 40 ticks.
     */
    private static final int LEGACY_FATIGUE_AMPLIFIER = 10;
    private static final int LEGACY_FATIGUE_REFRESH_TICKS = 40;

    /**
     * Mining state for one player on one block, identified by world UID and coordinates. After
     * construction, only the sequence, progress, last stage, Bedrock resend tick and overlay flag
     * change.
     */
    private static final class Breaker {
        final UUID playerId;
        final UUID worldId;
        final int x;
        final int y;
        final int z;
        final MineType type;
        final int crackId;
        /**
         * Sequence acknowledged when the break completes; a repeated Bedrock start on the same
         * block overwrites it.
         */
        int startSequence;
        /**
         * First tick at which progress may accrue, unless a single tick's damage is 1.0 or more.
         */
        final int blockedUntilTick;
        /**
         * Accumulated damage, capped at 1.0 by the tick loop; reaching 0.999999 finishes the
         * break.
         */
        double progress;
        /**
         * Last stage sent by the tick loop. Starting at -1 means the first tick differs from any
         * stage 0..9, so that tick always sends once.
         */
        int lastStage = -1;
        /** Bedrock: tick of the last progress resend (resent every 2 ticks while mining). */
        int lastBedrockResendTick = Integer.MIN_VALUE;
        int lastBedrockFacadeSendTick = Integer.MIN_VALUE;
        /**
         * Set once the Java item-display overlay has been placed, so teardown only searches for
         * displays when one exists.
         */
        boolean crackOverlayShown = false;

        Breaker(UUID playerId, UUID worldId, int x, int y, int z, MineType type, int crackId, int startSequence, int blockedUntilTick) {
            this.playerId = playerId;
            this.worldId = worldId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
            this.crackId = crackId;
            this.startSequence = startSequence;
            this.blockedUntilTick = blockedUntilTick;
        }
    }

    /**
     * Starts the per-tick task and caches the world of each player already online. It also
     * installs the packet hook for each of them, so players present when the controller is created
     * get the same setup that onJoin gives later joiners.
     */
    public PaperSquiddyMiningController(Plugin plugin, PaperSquiddySoundPacketFilter soundPacketFilter) {
        this.plugin = plugin;
        this.soundPacketFilter = soundPacketFilter;
        this.crackOverlayEntityKey = new NamespacedKey(plugin, "squiddy_crack_overlay");
        this.bedrockProxyMapper = new PaperBedrockProxyBlockMapper(plugin);
        // Probed once for the server; start and tick still check each player for an attribute
        // instance before using the block-break-speed path.
        this.supportsBlockBreakSpeedAttribute = isBlockBreakSpeedAttributeUsableOnThisServer();
        // Runs every tick on the main thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            cachedPlayerWorldId.put(p.getUniqueId(), p.getWorld().getUID());
            PaperSquiddyMiningNetty.inject(plugin, p, this, soundPacketFilter);
        }
    }

    /** Safe-to-call from async threads. Returns null if the player hasn't been seen yet. */
    UUID getCachedPlayerWorldId(UUID playerId) {
        return cachedPlayerWorldId.get(playerId);
    }

    /**
     * True when this player is currently breaking exactly this block.
     */
    public boolean isActivelyBreaking(Player player, int x, int y, int z) {
        if (player == null) return false;
        Breaker b = breakers.get(player.getUniqueId());
        return b != null && b.x == x && b.y == y && b.z == z;
    }

    /**
     * Bedrock players only: true when the cell is within one block of the player's active break in the same world.
     */
    public boolean shouldSuppressBedrockFacadeResync(Player player, int x, int y, int z) {
        if (player == null || !PaperBedrockPlayers.isBedrock(player)) return false;
        Breaker b = breakers.get(player.getUniqueId());
        if (b == null) return false;
        // A player with no world, or a session in another world, never suppresses the resync.
        if (player.getWorld() == null || !player.getWorld().getUID().equals(b.worldId)) return false;
        int dx = Math.abs(x - b.x);
        int dy = Math.abs(y - b.y);
        int dz = Math.abs(z - b.z);
        // All three offsets at most 1 covers the 3x3x3 cube centred on the break: (x+1, y, z-1)
        // counts, (x+2, y, z) does not.
        return dx <= 1 && dy <= 1 && dz <= 1;
    }

    /**
     * For each online player, undoes what the controller applied: the overlays of any running
     * session, the packet hook, prediction suppression and slow digging. Both maps are emptied
     * only after that.
     */
    public void shutdown() {
        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            Breaker b = breakers.get(p.getUniqueId());
            if (b != null) clearAllOverlays(p, b);
            PaperSquiddyMiningNetty.uninject(p);
            PaperSquiddyClientPredictionSuppression.remove(p, plugin);
            removeLegacyMiningFatigue(p);
        }
        breakers.clear();
        cachedPlayerWorldId.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        org.bukkit.entity.Player p = event.getPlayer();
        // MONITOR priority: only records the player's world and installs the packet hook, without
        // changing the event.
        cachedPlayerWorldId.put(p.getUniqueId(), p.getWorld().getUID());
        PaperSquiddyMiningNetty.inject(plugin, p, this, soundPacketFilter);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onQuit(PlayerQuitEvent event) {
        org.bukkit.entity.Player p = event.getPlayer();
        cachedPlayerWorldId.remove(p.getUniqueId());
        PaperSquiddyMiningNetty.uninject(p);
        // remove returns the session, so its overlays are cleared in the same step that ends it.
        Breaker b = breakers.remove(p.getUniqueId());
        if (b != null) clearAllOverlays(p, b);
        PaperSquiddyClientPredictionSuppression.remove(p, plugin);
        removeLegacyMiningFatigue(p);
    }

    /**
     * Reads the action, position and sequence from a player-action packet by reflection. It tries
     * named accessors first, then the fields a and b, and then the first enum field for the
     * action. It returns false when anything cannot be read or the target is not a tagged block in
     * reach. It returns true only for the three break actions, each of whose handlers always
     * returns true.
     */
    boolean handleServerboundPlayerAction(Player player, Object packet) {
        if (player == null || packet == null) return false;
        final String actionName;
        final int x, y, z, sequence;
        try {
            // Resolve action enum by inspecting available methods/fields.
            Object actionEnum;
            try {
                actionEnum = invoke(packet, "getAction", "action");
            } catch (Throwable ignored) {
                actionEnum = tryGetField(packet, "a");
                if (!(actionEnum instanceof Enum<?>)) actionEnum = firstEnumFieldValue(packet);
                // With no value found, the original lookup failure is rethrown and the outer catch
                // returns false.
                if (actionEnum == null) throw ignored;
            }
            // A non-enum value falls back to its string form, which must still equal one of the
            // action names matched below.
            actionName = (actionEnum instanceof Enum<?> en) ? en.name() : String.valueOf(actionEnum);

            Object pos;
            try {
                pos = invoke(packet, "getPos", "pos");
            } catch (Throwable ignored) {
                pos = tryGetField(packet, "b");
                if (pos == null) throw ignored;
            }
            // Each coordinate comes from either accessor name on the position object and is
            // converted to int.
            x = ((Number) invoke(pos, "getX", "x")).intValue();
            y = ((Number) invoke(pos, "getY", "y")).intValue();
            z = ((Number) invoke(pos, "getZ", "z")).intValue();
            Object s = tryInvoke(packet, "getSequence", "sequence");
            // A missing or non-numeric sequence becomes 0, and that 0 is the value later
            // acknowledged.
            sequence = s instanceof Number n ? n.intValue() : 0;
        } catch (Throwable t) {
            return false;
        }

        // Only custom blocks in loaded chunks within the player's reach are taken over; everything else is left to vanilla.
        World world = player.getWorld();
        // Shifting by 4 turns block coordinates into chunk coordinates with flooring: x = -1 gives
        // chunk -1, x = 17 gives chunk 1. Only loaded chunks are read.
        if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) return false;
        if (!withinBlockReach(player, x, y, z)) return false;
        Block block = world.getBlockAt(x, y, z);
        // detectType returns null for anything but a tagged barrier, so every other block is
        // handed back.
        MineType type = detectType(block);
        if (type == null) return false;

        return switch (actionName) {
            case "START_DESTROY_BLOCK" -> start(player, block, type, sequence);
            case "ABORT_DESTROY_BLOCK" -> abort(player, sequence);
            case "STOP_DESTROY_BLOCK" -> stop(player, x, y, z, sequence);
            default -> false;
        };
    }

    /**
     * Creative mode drops any session and breaks at once, acknowledging with this start's
     * sequence; survival play opens or keeps a timed session.
     */
    private boolean start(Player player, Block block, MineType type, int sequence) {
        // Creative breaks instantly.
        if (player.getGameMode() == GameMode.CREATIVE) {
            breakers.remove(player.getUniqueId());
            PaperSquiddyClientPredictionSuppression.remove(player, plugin);
            authorizeAndBreak(player, block, sequence);
            return true;
        }
        // Bedrock: a repeated start on the same block keeps the running session.
        if (PaperBedrockPlayers.isBedrock(player)) {
            Breaker existing = breakers.get(player.getUniqueId());
            if (existing != null
                    && existing.worldId.equals(block.getWorld().getUID())
                    && existing.x == block.getX()
                    && existing.y == block.getY()
                    && existing.z == block.getZ()) {
                // A different type at the same cell falls through and replaces the session.
                if (existing.type == type) {
                    // Only the sequence changes, so progress and the start delay carry on from the
                    // running session.
                    existing.startSequence = sequence;
                    return true;
                }
            }
        }
        // novaMode needs both the server-wide probe and an attribute instance on this player. It
        // decides the crack ID, the block-break-speed refresh and the extra clearing of the Java
        // player's own overlay; Java players get a random ID from 1 upward.
        boolean novaMode = supportsBlockBreakSpeedAttribute && isBlockBreakSpeedAttributeUsableForPlayer(player);
        // Java: self overlay uses sourceId + sendBlockDestruction. Bedrock: use the player's own entity ID.
        int crackId = PaperBedrockPlayers.isBedrock(player)
                ? player.getEntityId()
                : (novaMode
                        ? ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE)
                        : player.getEntityId());
        // Example: at tick 100, with breakCooldownUntilTick 100 because a break finished at tick
        // 99, blockedUntil is max(101, 101) = 101, so progress starts at tick 101. An old cooldown
        // leaves the current tick plus one.
        int blockedUntil = Math.max(Bukkit.getCurrentTick() + 1, breakCooldownUntilTick + 1);
        Breaker b = new Breaker(player.getUniqueId(), block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(), type, crackId, sequence, blockedUntil);
        // put hands back any session this replaces, and that session's overlays are cleared using
        // its own coordinates and crackId.
        Breaker prev = breakers.put(player.getUniqueId(), b);
        if (prev != null) clearAllOverlays(player, prev);
        // A mapper exception is ignored, and a null override sends nothing, so the player keeps
        // whatever the client already shows.
        if (PaperBedrockPlayers.isBedrock(player)) {
            try {
                BlockData override = bedrockProxyMapper.overrideBlockData(player, block);
                if (override != null) {
                    // Show the Bedrock proxy block for this cell.
                    player.sendBlockChange(block.getLocation(), override);
                }
            } catch (Throwable ignored) {}
        }
        if (novaMode) {
            soundPacketFilter.refreshBlockBreakSpeedZero(player);
        }
        // Java only: clear stale self-break overlays.
        if (novaMode && !PaperBedrockPlayers.isBedrock(player)) {
            PaperSquiddyMiningNms.clearSelfBreakOverlay(player, b.x, b.y, b.z);
        }
        // Applied before the first stage is sent; the tick loop applies it again on every tick
        // while the session lives.
        PaperSquiddyClientPredictionSuppression.apply(player, plugin);
        // Java: show the crack overlay at stage 0 right away.
        if (!PaperBedrockPlayers.isBedrock(player)) {
            upsertCrackOverlay(block, type, 0);
            b.crackOverlayShown = true;
        }
        // Send stage 0 immediately.
        sendStage(player, b, 0);
        return true;
    }

    /**
     * Ends any session whatever block the packet names, and always acknowledges, even with no
     * session.
     */
    private boolean abort(Player player, int sequence) {
        Breaker b = breakers.remove(player.getUniqueId());
        if (b != null) clearAllOverlays(player, b);
        PaperSquiddyClientPredictionSuppression.remove(player, plugin);
        removeLegacyMiningFatigue(player);
        sendAck(player, sequence);
        return true;
    }

    /**
     * A stop ends the session only when it names the session's own cell, and it never breaks the
     * block, because the break happens only in tick at full progress. A stop elsewhere is just
     * acknowledged.
     */
    private boolean stop(Player player, int x, int y, int z, int sequence) {
        Breaker b = breakers.get(player.getUniqueId());
        if (b == null || b.x != x || b.y != y || b.z != z) {
            sendAck(player, sequence);
            return true;
        }
        // The two-argument remove deletes only this exact session, not one that has replaced it.
        breakers.remove(player.getUniqueId(), b);
        clearAllOverlays(player, b);
        PaperSquiddyClientPredictionSuppression.remove(player, plugin);
        removeLegacyMiningFatigue(player);
        sendAck(player, sequence);
        return true;
    }

    /**
     * Each session is checked in order: player online, same world, chunk loaded and in reach,
     * block still the same type. The first failed check ends the session. Surviving sessions gain
     * damage, send stage feedback and particles, and break the block at full progress.
     */
    private void tick() {
        // Refresh the cross-thread cache of player→world once per tick on main thread.
        for (org.bukkit.entity.Player op : Bukkit.getOnlinePlayers()) {
            cachedPlayerWorldId.put(op.getUniqueId(), op.getWorld().getUID());
        }
        int tick = Bukkit.getCurrentTick();
        // Iterates over a copy of the keys because sessions are removed inside the loop.
        for (UUID pid : new java.util.ArrayList<>(breakers.keySet())) {
            Breaker b = breakers.get(pid);
            if (b == null) continue;

            Player p = Bukkit.getPlayer(pid);
            // An offline player's session is only dropped; no teardown packets are sent.
            if (p == null || !p.isOnline()) {
                breakers.remove(pid);
                continue;
            }
            // clearAllOverlays looks the world up from b.worldId, so the overlay is removed in the
            // session's world even after the player has moved.
            if (p.getWorld() == null || !p.getWorld().getUID().equals(b.worldId)) {
                breakers.remove(pid);
                clearAllOverlays(p, b);
                PaperSquiddyClientPredictionSuppression.remove(p, plugin);
                removeLegacyMiningFatigue(p);
                continue;
            }

            if (!p.getWorld().isChunkLoaded(b.x >> 4, b.z >> 4) || !withinBlockReach(p, b.x, b.y, b.z)) {
                breakers.remove(pid);
                clearAllOverlays(p, b);
                PaperSquiddyClientPredictionSuppression.remove(p, plugin);
                removeLegacyMiningFatigue(p);
                continue;
            }
            Block block = p.getWorld().getBlockAt(b.x, b.y, b.z);
            MineType current = detectType(block);
            // Catches a block that was broken or replaced by other means, or that lost its tag:
            // detectType then returns null or the other type.
            if (current != b.type) {
                breakers.remove(pid);
                clearAllOverlays(p, b);
                PaperSquiddyClientPredictionSuppression.remove(p, plugin);
                removeLegacyMiningFatigue(p);
                continue;
            }

            PaperSquiddyClientPredictionSuppression.apply(p, plugin);
            boolean novaMode = supportsBlockBreakSpeedAttribute && isBlockBreakSpeedAttributeUsableForPlayer(p);
            if (novaMode) {
                soundPacketFilter.refreshBlockBreakSpeedZero(p);
            }
            // Java only: keep clearing the client's own break overlay.
            if (novaMode && !PaperBedrockPlayers.isBedrock(p)) {
                PaperSquiddyMiningNms.clearSelfBreakOverlay(p, b.x, b.y, b.z);
            }

            // Damage depends on the held tool and block kind; only instant breaks skip the start delay.
            ItemStack tool = safeTool(p);
            PaperSquiddyNovaMining.LogicalBlockKind logical = 
                    (b.type == MineType.CRAFTING_TABLE) ? PaperSquiddyNovaMining.LogicalBlockKind.CRAFTING_TABLE : PaperSquiddyNovaMining.LogicalBlockKind.FURNACE;
            // The last argument is true exactly when novaMode is off for this player.
            double damage = PaperSquiddyNovaMining.calculateDamagePerTick(p, tool, logical, !novaMode);
            // Example: damage 0.05 at tick 100 with blockedUntilTick 101 adds nothing, and at tick
            // 101 progress becomes 0.05. A damage of 1.2 fills progress to 1.0 on the first tick
            // regardless of the delay.
            if (damage >= 1.0 || tick >= b.blockedUntilTick) {
                b.progress = Math.min(1.0, b.progress + damage);
            }

            // Example: progress 0.37 gives stage 3.
            int stage = destructionStageFromProgress((float) Math.min(1.0, b.progress));

            boolean isBedrock = PaperBedrockPlayers.isBedrock(p);
            // Saved before the stage update below, so the Bedrock particle check can tell whether
            // this tick changed the stage.
            int crackStageBeforeTick = b.lastStage;
            // Bedrock: resend the break progress every 2 ticks.
            if (isBedrock && tick >= b.lastBedrockResendTick + 2) {
                b.lastBedrockResendTick = tick;
                int resendStage = stage;
                try {
                    float progress = (float) Math.max(0.0, Math.min(1.0, b.progress));
                    // Sends the raw progress as block damage; if that throws, the stage goes
                    // through sendBedrockBreakStage. In either case the destruction packet under
                    // the player's entity ID follows.
                    p.sendBlockDamage(block.getLocation(), progress);
                } catch (Throwable ignored) {
                    holdBedrockFacadeWhileMining(p, block, b, resendStage, tick);
                }
                PaperSquiddyMiningNms.sendBlockDestruction(p, b.x, b.y, b.z, p.getEntityId(), resendStage);
            }
            // Stage packets go out only on a change. For Bedrock this repeats the resend path's
            // pair of packets, so both can run in the same tick.
            if (stage != b.lastStage) {
                b.lastStage = stage;
                if (isBedrock) {
                    try {
                        float progress = (float) Math.max(0.0, Math.min(1.0, b.progress));
                        p.sendBlockDamage(block.getLocation(), progress);
                    } catch (Throwable ignored) {
                        holdBedrockFacadeWhileMining(p, block, b, stage, tick);
                    }
                    PaperSquiddyMiningNms.sendBlockDestruction(p, b.x, b.y, b.z, p.getEntityId(), stage);
                } else {
                    sendStage(p, b, stage);
                }
                // Java-only item-display crack overlay.
                if (!isBedrock) {
                    upsertCrackOverlay(block, b.type, stage);
                    // Stages from destructionStageFromProgress are 0..9, so this sets the flag
                    // whenever the stage changes here.
                    b.crackOverlayShown = stage >= 0;
                }
            }
            // Java: particles every tick; Bedrock: only when the stage changes.
            if (!isBedrock || stage != crackStageBeforeTick) {
                emitMiningParticles(p, block, b.type);
            }

            // The margin below 1.0 accepts a floating-point sum that lands just under 1.0.
            if (b.progress >= 0.999999) {
                breakers.remove(pid, b);
                // Clear the overlay first so it doesn't linger when the block breaks.
                if (b.crackOverlayShown) {
                    removeCrackOverlay(p.getWorld(), b.x, b.y, b.z);
                }
                // Acknowledges with startSequence, the sequence of the latest start accepted for
                // this session.
                authorizeAndBreak(p, block, b.startSequence);
            }
        }
    }

    /**
     * The key goes in before breakBlock, so the LOWEST handler lets the resulting BlockBreakEvent
     * through. Type, variant and burning state are read before the break because detectType only
     * recognises a barrier, and after a successful break the cell is air. The finally block
     * schedules key removal for the next tick even if breaking throws.
     */
    private void authorizeAndBreak(Player player, Block block, int ackSequence) {
        String k = authKey(block, player);
        pendingAuthorizedBreak.add(k);
        try {
            PaperSquiddyClientPredictionSuppression.remove(player, plugin);
            PaperSquiddyMiningNms.clearSelfBreakOverlay(player, block.getX(), block.getY(), block.getZ());
            soundPacketFilter.markPendingBreak(block.getWorld(), block.getX(), block.getY(), block.getZ());
            Location soundLoc = block.getLocation().add(0.5, 0.5, 0.5);
            // The wood-break sound is played only to this player, at the block centre.
            player.playSound(soundLoc, Sound.BLOCK_WOOD_BREAK, SoundCategory.BLOCKS, 1.0f, 1.0f);
            MineType type = detectType(block);
            final String variantKey = type == null ? null : variantKeyAt(block, type == MineType.CRAFTING_TABLE ? "tbl_" : "fur_");
            final boolean furnaceBurning = type == MineType.FURNACE && squiddyFurnaceBurningFromChunk(block);
            try {
                player.breakBlock(block);
            } catch (Throwable t) {
                ItemStack tool = safeTool(player);
                if (tool != null) block.breakNaturally(tool);
                else block.breakNaturally();
            }
            // Burst particles only if the block is actually gone.
            final boolean airGone = (block.getType() == Material.AIR);
            // With no type detected, or the cell still not air, no burst is shown.
            if (airGone && type != null) {
                emitBreakExplosion(block.getWorld(), block.getX(), block.getY(), block.getZ(), type, variantKey, furnaceBurning);
            }
            // Delay the next break start by one tick.
            breakCooldownUntilTick = Bukkit.getCurrentTick() + 1;
        } finally {
            // Keep the authorization until the next tick.
            Bukkit.getScheduler().runTask(plugin, () -> pendingAuthorizedBreak.remove(k));
        }
        removeLegacyMiningFatigue(player);
        // The acknowledgment is sent last, after the block has changed.
        sendAck(player, ackSequence);
    }

    // Break particle burst centered on the block.
    private void emitBreakExplosion(World world, int x, int y, int z, MineType type, String variantKey, boolean furnaceBurningNow) {
        // Maps the controller's type to the particle module's kind and emits one burst at the
        // block centre; the numeric arguments pass through unchanged.
        if (world == null || type == null) return;
        PaperSquiddyBlockParticleEffects.MineKind kind = switch (type) {
            case CRAFTING_TABLE -> PaperSquiddyBlockParticleEffects.MineKind.CRAFTING_TABLE;
            case FURNACE -> PaperSquiddyBlockParticleEffects.MineKind.FURNACE;
        };
        PaperSquiddyBlockParticleEffects.emitBreakStyleBurst(
                plugin, world,
                x + 0.5, y + 0.5, z + 0.5,
                kind, variantKey, furnaceBurningNow,
                70, 0.3, 0.3, 0.3, 0.0
        );
    }

    private ItemStack particleItemForMine(MineType type, String variantKey, boolean furnaceBurningNow) {
        // A null or blank variant becomes "squid"; others are trimmed and lower-cased, so " Oak "
        // becomes "oak".
        String vk = (variantKey == null || variantKey.isBlank()) ? "squid" : variantKey.trim().toLowerCase(Locale.ROOT);
        PaperSquiddyBlockParticleEffects.MineKind kind = switch (type) {
            case CRAFTING_TABLE -> PaperSquiddyBlockParticleEffects.MineKind.CRAFTING_TABLE;
            case FURNACE -> PaperSquiddyBlockParticleEffects.MineKind.FURNACE;
        };
        return PaperSquiddyBlockParticleEffects.particleItemForMine(plugin, kind, vk, furnaceBurningNow);
    }

    /**
     * The payload is pipe-separated, and a fourth field parsing to more than zero means burning:
     * "a|b|c|250" is true and "a|b|c|0" is false. Splitting with -1 keeps trailing empty fields,
     * so "a|b|c|" has four parts, fails in parseInt and gives false. So do short, blank or missing
     * payloads.
     */
    private boolean squiddyFurnaceBurningFromChunk(Block block) {
        if (block == null) return false;
        try {
            org.bukkit.persistence.PersistentDataContainer pdc = block.getChunk().getPersistentDataContainer();
            NamespacedKey fur = new NamespacedKey(plugin, "fur_" + block.getX() + "_" + block.getY() + "_" + block.getZ());
            String payload = pdc.get(fur, PersistentDataType.STRING);
            if (payload == null || payload.isBlank()) return false;
            String[] parts = payload.split("\\|", -1);
            if (parts.length < 4) return false;
            int burnMs = Integer.parseInt(parts[3]);
            return burnMs > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBreakCancelUnauthorizedLowest(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block b = event.getBlock();
        if (player == null || b == null) return;
        if (detectType(b) == null) return;
        // The key includes the player's UUID, so an authorization covers only this player breaking
        // this cell.
        if (pendingAuthorizedBreak.contains(authKey(b, player))) return;
        event.setCancelled(true);
    }

    /**
     * Only barrier blocks are checked, against a string under tbl_x_y_z and then fur_x_y_z in the
     * chunk's data, e.g. tbl_10_64_-3. Because of that order, a cell holding both keys counts as a
     * crafting table.
     */
    private MineType detectType(Block block) {
        if (block == null || block.getType() != Material.BARRIER) return null;
        Chunk chunk = block.getChunk();
        int x = block.getX(), y = block.getY(), z = block.getZ();
        NamespacedKey tbl = new NamespacedKey(plugin, "tbl_" + x + "_" + y + "_" + z);
        if (chunk.getPersistentDataContainer().has(tbl, PersistentDataType.STRING)) return MineType.CRAFTING_TABLE;
        NamespacedKey fur = new NamespacedKey(plugin, "fur_" + x + "_" + y + "_" + z);
        if (chunk.getPersistentDataContainer().has(fur, PersistentDataType.STRING)) return MineType.FURNACE;
        return null;
    }

    private String authKey(Block block, Player player) {
        // Joins world UID, x, y, z and player UUID with colons, so the same cell in another world
        // or for another player gives a different key.
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ() + ":" + player.getUniqueId();
    }

    /**
     * Java players receive the destruction packet under the session's crackId; Bedrock players
     * receive block damage through sendBedrockBreakStage.
     */
    private void sendStage(Player p, Breaker b, int stage) {
        // Bedrock: send the stage as block damage.
        if (PaperBedrockPlayers.isBedrock(p)) {
            sendBedrockBreakStage(p, b.x, b.y, b.z, b.crackId, stage);
            return;
        }
        // Java: normal NMS packet to the self-break overlay
        PaperSquiddyMiningNms.sendBlockDestruction(p, b.x, b.y, b.z, b.crackId, stage);
    }

    /**
     * Sends the stage as block damage; falls back to the destruction packet with {@code sourceId} if that fails.
     */
    private static void sendBedrockBreakStage(Player p, int x, int y, int z, int sourceId, int stage) {
        // Nothing is sent to a null or offline player, or to one with no world.
        if (p == null || !p.isOnline() || p.getWorld() == null) return;
        Location loc = new Location(p.getWorld(), x, y, z);
        try {
            if (stage < 0) {
                p.sendBlockDamage(loc, 0f);
                return;
            }
            // Example: stage 0 sends 0.1, stage 4 sends 0.5 and stage 9 sends 1.0, while a stage
            // below zero resets damage to 0. If sendBlockDamage throws, the destruction packet
            // carries the stage under sourceId instead.
            float progress = (stage + 1) / 10.0f;
            p.sendBlockDamage(loc, progress);
        } catch (Throwable ignored) {
            PaperSquiddyMiningNms.sendBlockDestruction(p, x, y, z, sourceId, stage);
        }
    }

    private void holdBedrockFacadeWhileMining(Player p, Block block, Breaker b, int stage, int tick) {
        // Sends the stage through sendBedrockBreakStage under the player's own entity ID; the tick
        // loop calls this when raw block damage fails.
        sendBedrockBreakStage(p, b.x, b.y, b.z, p.getEntityId(), stage);
    }

    /**
     * Particles go to the viewer only. Bedrock viewers get one vanilla block crack at the centre.
     * Java viewers get one item crack of the variant's item, placed just outside the face they are
     * looking at and spread across that face. Any exception drops the particle without error.
     */
    private void emitMiningParticles(Player viewer, Block block, MineType type) {
        if (viewer == null || block == null) return;
        try {
            Location center = block.getLocation().clone().add(0.5, 0.5, 0.5);
            String vk = variantKeyAt(block, type == MineType.CRAFTING_TABLE ? "tbl_" : "fur_");
            BlockData vanillaCrack = switch (type) {
                case CRAFTING_TABLE -> Bukkit.createBlockData(Material.CRAFTING_TABLE);
                case FURNACE -> Bukkit.createBlockData(Material.FURNACE);
            };
            // Bedrock: vanilla block crack at the block center only.
            if (PaperBedrockPlayers.isBedrock(viewer)) {
                viewer.spawnParticle(Particle.BLOCK_CRACK, center, 1, 0, 0, 0, 0, vanillaCrack);
                return;
            }
            Hit h = hitPointAndFaceOrCenter(viewer, block);
            BlockFace face = h.face();
            // The face is null when the ray trace missed this block, and UP then places the
            // particle above the block.
            if (face == null) face = BlockFace.UP;
            // Example: with face EAST and centre (10.5, 64.5, -2.5), the particle spawns at (11.1,
            // 64.5, -2.5) and spreads 0.2 in y and z with none in x, staying in the plane of that
            // face.
            double adv = 0.60;
            Location spawnAt = center.clone().add(
                    face.getModX() * adv,
                    face.getModY() * adv,
                    face.getModZ() * adv
            );
            double sp = 0.20;
            double ox = 0, oy = 0, oz = 0;
            if (face == BlockFace.EAST || face == BlockFace.WEST) {
                oy = sp; oz = sp;
            } else if (face == BlockFace.UP || face == BlockFace.DOWN) {
                ox = sp; oz = sp;
            } else {
                ox = sp; oy = sp;
            }
            // Burning furnaces use the lit particle item.
            boolean furnaceBurning = (type == MineType.FURNACE) && squiddyFurnaceBurningFromChunk(block);
            ItemStack shard = particleItemForMine(type, vk, furnaceBurning);
            try {
                // The item crack is tried first, with its own copy of the stack; if it is
                // rejected, a vanilla block crack is spawned at the same spot.
                viewer.spawnParticle(Particle.ITEM_CRACK, spawnAt, 1, ox, oy, oz, 0.0, shard.clone());
            } catch (Throwable ignored) {
                viewer.spawnParticle(Particle.BLOCK_CRACK, spawnAt, 1, ox, oy, oz, 0.0, vanillaCrack);
            }
        } catch (Throwable ignored) {}
    }

    private static final record Hit(Location loc, BlockFace face) {}

    /**
     * Ray-traces up to 5 blocks and returns the hit face only when the first block hit is this
     * block. Otherwise it returns the block centre with a null face.
     */
    private static Hit hitPointAndFaceOrCenter(Player viewer, Block block) {
        try {
            RayTraceResult res = viewer.rayTraceBlocks(5.0);
            if (res != null && res.getHitBlock() != null
                    && res.getHitBlock().getWorld() == block.getWorld()
                    && res.getHitBlock().getX() == block.getX()
                    && res.getHitBlock().getY() == block.getY()
                    && res.getHitBlock().getZ() == block.getZ()
                    && res.getHitPosition() != null) {
                Vector v = res.getHitPosition();
                Location at = new Location(block.getWorld(), v.getX(), v.getY(), v.getZ());
                return new Hit(at, res.getHitBlockFace());
            }
        } catch (Throwable ignored) {}
        return new Hit(block.getLocation().clone().add(0.5, 0.5, 0.5), null);
    }

    private void upsertCrackOverlay(Block block, MineType type, int stage) {
        if (block == null) return;
        // A stage below zero removes the display instead. Other stages are clamped to 0..9, so
        // stage 12 gives 190909.
        int clamped = Math.min(9, Math.max(0, stage));
        if (stage < 0) {
            removeCrackOverlay(block.getWorld(), block.getX(), block.getY(), block.getZ());
            return;
        }
        // Custom model data 190900..190909 selects the crack stage model.
        int cmd = 190900 + clamped;
        ItemStack stack = new ItemStack(Material.PAPER, 1);
        try {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setCustomModelData(cmd);
                stack.setItemMeta(meta);
            }
        } catch (Throwable ignored) {}

        // Rotate the overlay to the block's stored facing.
        float yaw = yawForTypeAt(block, type);
        // Hands the paper stack, cell, tag key and yaw to PaperEntityBackedBlockVisual; a null
        // result skips the HEAD transform.
        ItemDisplay display = PaperEntityBackedBlockVisual.upsertTaggedItemDisplay(
                crackOverlayEntityKey, block.getWorld(), block.getX(), block.getY(), block.getZ(),
                stack, Material.AIR, yaw);
        if (display != null) {
            try {
                display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.HEAD);
            } catch (Throwable ignored) {}
        }
    }

    private void removeCrackOverlay(World world, int x, int y, int z) {
        if (world == null) return;
        PaperEntityBackedBlockVisual.removeTaggedItemDisplays(world, x, y, z, crackOverlayEntityKey);
    }

    /**
     * The payload's second field is read as a BlockFace name: "squid|east" gives EAST and yaw 90.
     * A missing separator, an unknown name or a face other than the four listed gives 180.
     */
    private float yawForTypeAt(Block block, MineType type) {
        try {
            String prefix = (type == MineType.CRAFTING_TABLE) ? "tbl_" : "fur_";
            String payload = block.getChunk().getPersistentDataContainer().get(new NamespacedKey(plugin, prefix + block.getX() + "_" + block.getY() + "_" + block.getZ()), PersistentDataType.STRING);
            if (payload == null || !payload.contains("|")) return 180.0f;
            String[] parts = payload.split("\\|", -1);
            if (parts.length <= 1) return 180.0f;
            BlockFace face = BlockFace.valueOf(parts[1].trim().toUpperCase(Locale.ROOT));
            return switch (face) {
                case SOUTH -> 0.0f;
                case WEST -> 270.0f;
                case NORTH -> 180.0f;
                case EAST -> 90.0f;
                default -> 180.0f;
            };
        } catch (Throwable ignored) {
            return 180.0f;
        }
    }

    /**
     * The variant is the payload's first field, lower-cased: "Oak|NORTH" gives "oak". A missing
     * payload, a blank first field as in "|NORTH", or a failure gives "squid".
     */
    private String variantKeyAt(Block block, String prefix) {
        try {
            org.bukkit.persistence.PersistentDataContainer pdc = block.getChunk().getPersistentDataContainer();
            NamespacedKey k = new NamespacedKey(plugin, prefix + block.getX() + "_" + block.getY() + "_" + block.getZ());
            String payload = pdc.get(k, PersistentDataType.STRING);
            if (payload == null || payload.isBlank()) return "squid";
            int idx = payload.indexOf('|');
            String v = (idx >= 0 ? payload.substring(0, idx) : payload).trim().toLowerCase(Locale.ROOT);
            return v.isBlank() ? "squid" : v;
        } catch (Throwable ignored) {
            return "squid";
        }
    }

    /**
     * Clears the crack stages under crackId, the self-break overlay and the item-display overlay,
     * which is looked up in the session's own world.
     */
    private void clearAllOverlays(Player p, Breaker b) {
        if (b.crackOverlayShown) {
            // The world comes from the session's UID rather than the player, because the player
            // may already be elsewhere.
            removeCrackOverlay(Bukkit.getWorld(b.worldId), b.x, b.y, b.z);
        }
        if (PaperBedrockPlayers.isBedrock(p)) {
            // Bedrock goes through sendBedrockBreakStage, where a stage below zero becomes zero
            // block damage.
            sendBedrockBreakStage(p, b.x, b.y, b.z, b.crackId, PaperSquiddyMiningNms.DESTRUCTION_REMOVE);
        } else {
            PaperSquiddyMiningNms.sendBlockDestruction(p, b.x, b.y, b.z, b.crackId, PaperSquiddyMiningNms.DESTRUCTION_REMOVE);
        }
        PaperSquiddyMiningNms.clearSelfBreakOverlay(p, b.x, b.y, b.z);
    }

    private static void applyLegacyMiningFatigue(org.bukkit.entity.Player player) {
        if (player == null || !player.isOnline()) return;
        try {
            PotionEffect e = new PotionEffect(PotionEffectType.SLOW_DIGGING, LEGACY_FATIGUE_REFRESH_TICKS, LEGACY_FATIGUE_AMPLIFIER, true, false, false);
            player.addPotionEffect(e);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes any slow-digging effect on the player, whatever its source; failures are ignored.
     */
    private static void removeLegacyMiningFatigue(org.bukkit.entity.Player player) {
        if (player == null) return;
        try {
            player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each tenth of progress is one stage: 0.37 gives 3, 0.95 gives 9, zero or less gives 0, and
     * 1.0 or more gives 9.
     */
    private static int destructionStageFromProgress(float progress) {
        if (progress <= 0) return 0;
        if (progress >= 1f) return 9;
        int s = (int) Math.floor(progress * 10.0);
        return Math.min(9, Math.max(0, s));
    }

    /**
     * An empty or air main hand, or any failure, gives null, which callers treat as breaking
     * without a tool.
     */
    private static ItemStack safeTool(Player player) {
        try {
            ItemStack it = player.getInventory().getItemInMainHand();
            return (it == null || it.getType().isAir()) ? null : it;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Compares the squared distance from eye to block centre with the range squared. The range is
     * the first interaction-range attribute found plus 1.0, or 6.0 otherwise. Example: attribute
     * 4.5 gives range 5.5 and limit 30.25. An eye at (0.5, 1.62, 0.5) against block (0, 0, 3)
     * gives 0 + 1.2544 + 9 = 10.2544, so the block is in reach.
     */
    private static boolean withinBlockReach(Player player, int x, int y, int z) {
        Location eye = player.getEyeLocation();
        double dx = eye.getX() - (x + 0.5);
        double dy = eye.getY() - (y + 0.5);
        double dz = eye.getZ() - (z + 0.5);
        double range = 6.0;
        for (String name : new String[] {"BLOCK_INTERACTION_RANGE", "PLAYER_BLOCK_INTERACTION_RANGE"}) {
            try {
                AttributeInstance inst = player.getAttribute(Attribute.valueOf(name));
                if (inst != null) {
                    range = inst.getValue() + 1.0;
                    break;
                }
            } catch (Throwable ignored) {
            }
        }
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /**
     * Any failure, including the constant or valueOf being absent on this server, yields false.
     */
    private static boolean isBlockBreakSpeedAttributeUsableOnThisServer() {
        try {
            Attribute a = Attribute.valueOf("BLOCK_BREAK_SPEED");
            return a != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only when this player carries an instance of the attribute.
     */
    private static boolean isBlockBreakSpeedAttributeUsableForPlayer(Player player) {
        if (player == null) {
            return false;
        }
        try {
            Attribute a = Attribute.valueOf("BLOCK_BREAK_SPEED");
            AttributeInstance inst = player.getAttribute(a);
            return inst != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // --- Reflection helpers ---

    private static Object invoke(Object target, String... methods) throws Exception {
        // A method that returns null counts as missing, so this throws even when the method
        // exists.
        Object o = tryInvoke(target, methods);
        if (o == null) throw new NoSuchMethodException("No matching method on " + target.getClass().getName());
        return o;
    }

    /**
     * Tries each public no-argument method in order and returns the first result that does not
     * throw; if every one fails, it returns null.
     */
    private static Object tryInvoke(Object target, String... methods) {
        for (String m : methods) {
            try {
                return target.getClass().getMethod(m).invoke(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Searches the class and then each superclass for a declared field, including private ones.
     * Any error other than a missing field returns null without searching further.
     */
    private static Object tryGetField(Object target, String fieldName) {
        if (target == null || fieldName == null) return null;
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Looks only at the concrete class's own declared fields, whose reflection order Java leaves
     * unspecified, and returns the first non-null enum value.
     */
    private static Object firstEnumFieldValue(Object target) {
        if (target == null) return null;
        try {
            for (Field f : target.getClass().getDeclaredFields()) {
                if (!f.getType().isEnum()) continue;
                f.setAccessible(true);
                Object v = f.get(target);
                if (v != null) return v;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Builds the block-change acknowledgment with the sequence and reaches the player's connection
     * through getHandle. It then calls the first one-argument send method whose parameter accepts
     * the packet or is named Packet. Any failure drops the acknowledgment silently.
     */
    private static void sendAck(Player player, int sequence) {
        try {
            Class<?> ackClass = Class.forName("net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket");
            Object packet = ackClass.getConstructor(int.class).newInstance(sequence);
            Object craft = player.getClass().getMethod("getHandle").invoke(player);
            Object conn = craft.getClass().getField("connection").get(craft);
            for (Method m : conn.getClass().getMethods()) {
                if (!"send".equals(m.getName()) || m.getParameterCount() != 1) continue;
                Class<?> pt = m.getParameterTypes()[0];
                if (pt.isAssignableFrom(packet.getClass()) || "Packet".equals(pt.getSimpleName())) {
                    m.invoke(conn, packet);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
