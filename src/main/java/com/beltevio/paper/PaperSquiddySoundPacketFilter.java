/*
 * Filters a player's outbound Minecraft packets through a Netty handler added to each connection's
 * pipeline. For Bedrock viewers it drops note-block sounds and block-event packets at Squiddy
 * positions. For other viewers it drops their own block-break overlay at those positions. The
 * positions come from two concurrent collections: one is written through the track, untrack and
 * pending-break methods, and the other is read by the handler on Netty threads. Join, respawn and
 * world-change events send a block-break-speed-zero attribute packet one tick later, and outgoing
 * attribute packets, bundled ones included, are rewritten through PaperSquiddyNovaAttributeSync.
 * registerExistingPlayers covers players already online, and unregisterAll removes every handler
 * and clears both collections.
 */
package com.beltevio.paper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

/**
 * A Bukkit listener whose two concurrent collections are shared between calls made outside Netty
 * and the per-channel handlers that read them while packets are written.
 */
public final class PaperSquiddySoundPacketFilter implements Listener {

    /** Sentinel: bundle fully suppressed; compared by identity only. */
    private static final Object BUNDLE_FULLY_DROPPED = new Object();
    /**
     * The same pipeline name is used to detect an existing handler, which keeps injection to one
     * per channel, and to remove it again.
     */
    private static final String HANDLER_NAME = "beltevio_squiddy_sound_filter";
    private static final Set<UUID> loggedAttributePacketOkFor = ConcurrentHashMap.newKeySet();
    /**
     * Static set of player UUIDs for which building the block-break-speed packet returned null; it
     * is shared by every instance.
     */
    private static final Set<UUID> loggedAttributePacketNullFor = ConcurrentHashMap.newKeySet();
    private final Plugin plugin;
    private volatile boolean loggedInjectOnce;

    /** Pending-break positions mapped to the tick until which their packets are suppressed. */
    private final Map<String, Integer> pendingSuppressUntilTick = new ConcurrentHashMap<>();
    /** World + block positions of Squiddy noteblocks tracked on the server. */
    private final Set<String> trackedSquiddyBlockKeys = ConcurrentHashMap.newKeySet();

    public PaperSquiddySoundPacketFilter(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The key includes the world UID, so equal coordinates in two worlds stay distinct; tracking a
     * position twice is a no-op, and one untrack call removes it.
     */
    public void trackSquiddyBlock(World world, int bx, int by, int bz) {
        trackedSquiddyBlockKeys.add(key(world.getUID(), bx, by, bz));
    }

    public void untrackSquiddyBlock(World world, int bx, int by, int bz) {
        trackedSquiddyBlockKeys.remove(key(world.getUID(), bx, by, bz));
    }

    /**
     * Expiry is inclusive: marked at tick 1000, the entry expires at 1006, matchesPending accepts
     * ticks up to 1006, and pruneExpired drops it from tick 1007. Marking the same position again
     * overwrites the expiry with a later one.
     */
    public void markPendingBreak(World world, int bx, int by, int bz) {
        int expire = Bukkit.getCurrentTick() + 6; // ~0.3s
        pendingSuppressUntilTick.put(key(world.getUID(), bx, by, bz), expire);
    }

    /**
     * Sends the attribute packet immediately, unlike the event handlers, which defer it by one
     * tick.
     */
    public void refreshBlockBreakSpeedZero(Player player) {
        sendNovaStyleJoinAttributes(player);
    }

    /**
     * Called on the Netty thread for a serverbound player-action packet. On START_DESTROY_BLOCK at a tracked
     * Squiddy position, sends block break speed 0 and, for Java clients, clears the self-break overlay.
     */
    void primeDestroyStartFromNetty(Player player, Object serverboundPlayerActionPacket,
            PaperSquiddyMiningController controller) {
        // Every failure, including a reflective one, is swallowed here so that nothing is thrown
        // back into the caller on the Netty thread.
        try {
            boolean hasUsableBbs;
            try {
                // The attribute is resolved by name at runtime; an unknown name or a thrown error
                // leaves hasUsableBbs false, and the method then does nothing.
                Attribute a = Attribute.valueOf("BLOCK_BREAK_SPEED");
                hasUsableBbs = a != null && player.getAttribute(a) != null;
            } catch (Throwable ignored) {
                hasUsableBbs = false;
            }
            if (!hasUsableBbs) {
                return;
            }
            // tryInvoke tries each name as a public no-arg method in order, which covers both
            // getter-style and record-style accessors.
            Object actionEnum = tryInvoke(serverboundPlayerActionPacket, "getAction", "action");
            if (actionEnum == null) {
                return;
            }
            // The action is compared by its constant name, so no compile-time reference to the
            // server's enum is needed.
            String actionName = actionEnum instanceof Enum<?> e ? e.name() : String.valueOf(actionEnum);
            if (!"START_DESTROY_BLOCK".equals(actionName)) {
                return;
            }
            // The controller's cached world id is preferred; the player's current world is asked
            // only when no cached id exists.
            UUID wid = controller.getCachedPlayerWorldId(player.getUniqueId());
            if (wid == null) {
                World w = player.getWorld();
                if (w == null) {
                    return;
                }
                wid = w.getUID();
            }
            Object pos = tryInvoke(serverboundPlayerActionPacket, "getPos", "pos");
            if (pos == null) {
                return;
            }
            Object xo = tryInvoke(pos, "getX", "x");
            Object yo = tryInvoke(pos, "getY", "y");
            Object zo = tryInvoke(pos, "getZ", "z");
            // Any coordinate that is missing or not a Number aborts the method, so no packet is
            // sent and no overlay is cleared.
            if (!(xo instanceof Number) || !(yo instanceof Number) || !(zo instanceof Number)) {
                return;
            }
            int x = ((Number) xo).intValue();
            int y = ((Number) yo).intValue();
            int z = ((Number) zo).intValue();
            // Only the tracked set counts here; a pending-break entry alone does not trigger the
            // priming.
            if (!isTrackedSquiddyPosition(wid, x, y, z)) {
                return;
            }
            // A null packet is only recorded and nothing is sent, but overlay clearing below still
            // runs for Java clients.
            Object pkt = PaperSquiddyNovaAttributeSync.buildJoinBlockBreakSpeedZeroPacket(player.getEntityId());
            if (pkt == null) {
                loggedAttributePacketNullFor.add(player.getUniqueId());
            }
            if (pkt != null) {
                PaperSquiddyNovaAttributeSync.sendClientboundPacket(player, pkt);
            }
            if (!PaperBedrockPlayers.isBedrock(player)) {
                PaperSquiddyMiningNms.clearSelfBreakOverlay(player, x, y, z);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the shared key format, for example "<world uid>:10:64:-3"; both collections use it,
     * so a position matches across them only when world and all three ints agree.
     */
    private static String key(UUID worldId, int x, int y, int z) {
        return worldId + ":" + x + ":" + y + ":" + z;
    }

    /** Whether integer break position matches a Squiddy noteblock tracked for that world. */
    public boolean isTrackedSquiddyPosition(UUID worldId, int bx, int by, int bz) {
        // Pruning on every lookup keeps the pending map bounded by recently marked breaks.
        pruneExpired();
        return trackedSquiddyBlockKeys.contains(key(worldId, bx, by, bz));
    }

    /**
     * For players already online when this is called; the attribute packet is deferred one tick as
     * in onJoin.
     */
    public void registerExistingPlayers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            inject(p);
            Bukkit.getScheduler().runTaskLater(plugin, () -> sendNovaStyleJoinAttributes(p), 1L);
        }
    }

    /**
     * Removes the handler from every online channel and then clears both collections, so no
     * position matches until blocks are tracked again.
     */
    public void unregisterAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            uninject(p);
        }
        pendingSuppressUntilTick.clear();
        trackedSquiddyBlockKeys.clear();
    }

    @SuppressWarnings("unused")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        // The handler is injected immediately; the attribute packet goes out one tick later
        // through the scheduler.
        Player p = event.getPlayer();
        inject(p);
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendNovaStyleJoinAttributes(p), 1L);
    }

    @SuppressWarnings("unused")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRespawn(PlayerRespawnEvent event) {
        // Only the attribute packet is resent; the handler already on the channel is left in
        // place.
        Player p = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendNovaStyleJoinAttributes(p), 1L);
    }

    @SuppressWarnings("unused")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        Player p = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendNovaStyleJoinAttributes(p), 1L);
    }

    @SuppressWarnings("unused")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onQuit(PlayerQuitEvent event) {
        // Removes the handler so that no filter stays attached to the leaving player's channel.
        uninject(event.getPlayer());
    }

    @SuppressWarnings("unchecked")
    private void inject(Player player) {
        try {
            Object channel = getNettyChannel(player);
            if (channel == null) {
                if (!loggedInjectOnce) {
                    loggedInjectOnce = true;
                }
                return;
            }
            Channel nettyChannel = (Channel) channel;
            if (nettyChannel.pipeline().get(HANDLER_NAME) != null) {
                return;
            }
            // The handler sits after the outbound encoder (on its tail side), so it sees packets
            // before they are encoded. With no anchor there is no injection.
            String before = PaperSquiddyNovaAttributeSync.resolveOutboundEncoderAnchor(nettyChannel.pipeline());
            if (before == null) {
                return;
            }
            if (!loggedInjectOnce) {
                loggedInjectOnce = true;
            }
            // The anonymous handler captures this player, so every drop check is evaluated for the
            // channel's own viewer.
            nettyChannel.pipeline().addAfter(before, HANDLER_NAME, new ChannelDuplexHandler() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                    // The attribute rewrite runs first, so the drop checks and bundle filtering
                    // see the rewritten message. A dropped packet still completes its promise with
                    // success, so the writer's future finishes although nothing is written.
                    msg = applyOutboundBlockBreakSpeedClientPatch(player, msg);
                    if (shouldDropSoundPacket(player, msg)
                            || shouldDropSquiddyBlockEventPacket(player, msg)
                            || shouldDropSquiddyVanillaSelfBreakOverlay(player, msg)) {
                        promise.setSuccess();
                        return;
                    }
                    // An empty Optional means the bundle was not changed or could not be rebuilt,
                    // and the message falls through to the plain write below.
                    Optional<Object> bundleOut = tryFilterSquiddyFromBundlePacket(player, msg);
                    if (bundleOut.isPresent()) {
                        Object o = bundleOut.get();
                        // The sentinel is compared by identity, so no real packet can be mistaken
                        // for it.
                        if (o == BUNDLE_FULLY_DROPPED) {
                            promise.setSuccess();
                        } else {
                            super.write(ctx, o, promise);
                        }
                        return;
                    }
                    super.write(ctx, msg, promise);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private void uninject(Player player) {
        try {
            Object channel = getNettyChannel(player);
            if (channel == null) {
                return;
            }
            Channel nettyChannel = (Channel) channel;
            // Checked first because Netty's pipeline remove by name throws NoSuchElementException
            // when the handler is absent.
            if (nettyChannel.pipeline().get(HANDLER_NAME) != null) {
                nettyChannel.pipeline().remove(HANDLER_NAME);
            }
        } catch (Throwable ignored) {
        }
    }

    private Object getNettyChannel(Player player) throws Exception {
        // getHandle is called reflectively, so the class needs no compile-time dependency on the
        // server's player implementation.
        Object craft = player.getClass().getMethod("getHandle").invoke(player);
        // ServerPlayer.connection (ServerGamePacketListenerImpl)
        Object connection = getFieldValueByNameOrType(craft, "connection", "ServerGamePacketListenerImpl");
        if (connection == null) {
            return null;
        }
        // ServerGamePacketListenerImpl.connection (Connection)
        Object networkConnection = getFieldValueByNameOrType(connection, "connection", "net.minecraft.network.Connection");
        if (networkConnection == null) {
            return null;
        }

        // Connection may expose the Netty channel as a method or a private field.
        for (String m : new String[]{"getChannel", "channel"}) {
            // Only NoSuchMethodException is caught here; other reflective failures propagate to
            // the catch in inject or uninject.
            try {
                Method method = networkConnection.getClass().getMethod(m);
                Object ch = method.invoke(networkConnection);
                if (ch != null) {
                    return ch;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        // Fallback scan over the whole class hierarchy; it returns the first non-null field whose
        // type name is exactly the Netty Channel interface.
        for (Field f : getAllFields(networkConnection.getClass())) {
            if (f.getType().getName().equals("io.netty.channel.Channel")) {
                f.setAccessible(true);
                Object ch = f.get(networkConnection);
                if (ch != null) {
                    return ch;
                }
            }
        }
        return null;
    }

    /**
     * Walks from the runtime class up to Object. In each class, a field with the preferred name
     * wins and its value is returned even when null. Otherwise the first non-null field whose type
     * name contains the given substring is returned, for example "ServerGamePacketListenerImpl"
     * matching the fully qualified name. Any other failure of the name lookup returns null at
     * once.
     */
    private static Object getFieldValueByNameOrType(Object target, String preferredFieldName, String typeNameContains) {
        if (target == null) {
            return null;
        }
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(preferredFieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // Fall back to matching by field type name.
                for (Field f : c.getDeclaredFields()) {
                    try {
                        if (f.getType() == null) {
                            continue;
                        }
                        if (f.getType().getName().contains(typeNameContains)) {
                            f.setAccessible(true);
                            Object v = f.get(target);
                            if (v != null) {
                                return v;
                            }
                        }
                    } catch (Throwable ignored2) {
                    }
                }
            } catch (Throwable t) {
                return null;
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Collects subclass fields before superclass fields, including static and private ones;
     * Object's own fields are excluded.
     */
    private static List<Field> getAllFields(Class<?> c) {
        ArrayList<Field> out = new ArrayList<>();
        while (c != null && c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                out.add(f);
            }
            c = c.getSuperclass();
        }
        return out;
    }

    /**
     * Bundles are rewritten part by part; for other packets an empty Optional from the sync class
     * means the original message is kept.
     */
    private Object applyOutboundBlockBreakSpeedClientPatch(Player viewer, Object msg) {
        if (msg == null) {
            return null;
        }
        if (isClientboundBundlePacket(msg)) {
            return rewriteBundleNovaAttributesRecursive(viewer, msg);
        }
        return PaperSquiddyNovaAttributeSync.rewriteClientboundUpdateAttributesForSelf(viewer, msg).orElse(msg);
    }

    /**
     * Rebuilds the bundle only when at least one part changed; nested bundles are compared by
     * identity to detect a change. If instantiateBundle fails, the unmodified bundle is returned
     * and none of the rewrites take effect.
     */
    private Object rewriteBundleNovaAttributesRecursive(Player viewer, Object bundleMsg) {
        List<Object> parts = extractBundleSubPackets(bundleMsg);
        if (parts == null || parts.isEmpty()) {
            return bundleMsg;
        }
        List<Object> out = new ArrayList<>(parts.size());
        boolean changed = false;
        for (Object p : parts) {
            Object q;
            if (isClientboundBundlePacket(p)) {
                q = rewriteBundleNovaAttributesRecursive(viewer, p);
                if (q != p) {
                    changed = true;
                }
            } else {
                Optional<Object> rw = PaperSquiddyNovaAttributeSync.rewriteClientboundUpdateAttributesForSelf(viewer, p);
                if (rw.isPresent()) {
                    q = rw.get();
                    changed = true;
                } else {
                    q = p;
                }
            }
            out.add(q);
        }
        if (!changed) {
            return bundleMsg;
        }
        Object rebuilt = instantiateBundle(bundleMsg.getClass(), out);
        return rebuilt != null ? rebuilt : bundleMsg;
    }

    /**
     * Sends a block-break-speed 0 attribute packet to an online player, if the server has the
     * BLOCK_BREAK_SPEED attribute for that player.
     */
    private void sendNovaStyleJoinAttributes(Player player) {
        // Needed because this usually runs a tick after scheduling, and the player may have
        // disconnected in between.
        if (player == null || !player.isOnline()) {
            return;
        }
        boolean hasUsableBbs;
        try {
            Attribute a = Attribute.valueOf("BLOCK_BREAK_SPEED");
            hasUsableBbs = a != null && player.getAttribute(a) != null;
        } catch (Throwable ignored) {
            hasUsableBbs = false;
        }
        if (!hasUsableBbs) {
            return;
        }
        // The packet is built for the player's entity id, because attribute updates address an
        // entity.
        Object packet = PaperSquiddyNovaAttributeSync.buildJoinBlockBreakSpeedZeroPacket(player.getEntityId());
        if (packet == null) {
            loggedAttributePacketNullFor.add(player.getUniqueId());
            return;
        }
        PaperSquiddyNovaAttributeSync.sendClientboundPacket(player, packet);
    }

    /**
     * Bedrock viewers only. Class names are matched by suffix or substring so both naming schemes
     * listed are recognized.
     */
    private boolean shouldDropSoundPacket(Player viewer, Object msg) {
        if (!PaperBedrockPlayers.isBedrock(viewer)) {
            return false;
        }
        if (msg == null) {
            return false;
        }
        String cn = msg.getClass().getName();
        if (!(cn.endsWith("ClientboundSoundPacket")
                || cn.contains("PacketPlayOutNamedSoundEffect")
                || cn.contains("PacketPlayOutSoundEffect"))) {
            return false;
        }
        pruneExpired();

        // Any sound path containing "note_block" qualifies, so every note-block instrument sound
        // at the position is dropped.
        String soundPath = extractSoundPath(msg);
        if (soundPath == null || !soundPath.contains("note_block")) {
            return false;
        }

        // getCoord accepts only Double or Float results; any other type counts as missing, and the
        // packet is kept.
        double px = getCoord(msg, "getX", "x");
        double py = getCoord(msg, "getY", "y");
        double pz = getCoord(msg, "getZ", "z");
        if (Double.isNaN(px) || Double.isNaN(py) || Double.isNaN(pz)) {
            return false;
        }
        // The viewer's current world supplies the key, so positions are matched only in the world
        // the viewer is in.
        World w = viewer.getWorld();
        UUID wid = w.getUID();
        // Floor maps a sound position to its block: x = 10.5 gives 10, and x = -2.5 gives -3, not
        // -2 as a plain cast would.
        int bx = (int) Math.floor(px);
        int by = (int) Math.floor(py);
        int bz = (int) Math.floor(pz);
        String posKey = key(wid, bx, by, bz);
        if (trackedSquiddyBlockKeys.contains(posKey)) {
            return true;
        }
        return matchesPending(wid, bx, by, bz);
    }

    /**
     * Drops {@code ClientboundBlockEventPacket}s at tracked or pending Squiddy positions for Bedrock viewers.
     */
    private boolean shouldDropSquiddyBlockEventPacket(Player viewer, Object msg) {
        if (!PaperBedrockPlayers.isBedrock(viewer)) {
            return false;
        }
        if (msg == null) {
            return false;
        }
        String cn = msg.getClass().getName();
        if (!(cn.contains("ClientboundBlockEventPacket") || cn.contains("PacketPlayOutBlockAction"))) {
            return false;
        }
        pruneExpired();

        // A null result means no position could be read, and the packet is then kept.
        int[] bxyz = extractBlockPosInts(msg);
        if (bxyz == null) {
            return false;
        }
        UUID wid = viewer.getWorld().getUID();
        String posKey = key(wid, bxyz[0], bxyz[1], bxyz[2]);
        if (trackedSquiddyBlockKeys.contains(posKey)) {
            return true;
        }
        return matchesPending(wid, bxyz[0], bxyz[1], bxyz[2]);
    }

    /**
     * Drops {@code ClientboundBlockDestructionPacket}s at tracked or pending Squiddy positions for non-Bedrock
     * viewers, only when the breaker id is the viewer's own and block break speed is available. Removal packets
     * (negative progress) are let through.
     */
    private boolean shouldDropSquiddyVanillaSelfBreakOverlay(Player viewer, Object msg) {
        // Checks run from cheapest to most specific: viewer type, class name, position, breaker
        // id, attribute availability, and finally progress.
        if (msg == null) {
            return false;
        }
        if (PaperBedrockPlayers.isBedrock(viewer)) {
            return false;
        }
        String cn = msg.getClass().getName();
        if (!(cn.contains("ClientboundBlockDestructionPacket") || cn.contains("PacketPlayOutBlockBreakAnimation"))) {
            return false;
        }
        pruneExpired();
        int[] bxyz = extractBlockPosInts(msg);
        if (bxyz == null) {
            return false;
        }
        UUID wid = viewer.getWorld().getUID();
        if (!trackedSquiddyBlockKeys.contains(key(wid, bxyz[0], bxyz[1], bxyz[2]))
                && !matchesPending(wid, bxyz[0], bxyz[1], bxyz[2])) {
            return false;
        }
        // An unreadable breaker id comes back as Integer.MIN_VALUE and is compared like any other
        // id.
        int breakerId = extractDestructionBreakerId(msg);
        if (breakerId != viewer.getEntityId()) {
            return false;
        }
        boolean hasUsableBbs;
        try {
            Attribute a = Attribute.valueOf("BLOCK_BREAK_SPEED");
            hasUsableBbs = a != null && viewer.getAttribute(a) != null;
        } catch (Throwable ignored) {
            hasUsableBbs = false;
        }
        if (!hasUsableBbs) {
            return false;
        }
        // A progress of 3 is dropped, a progress of -1 is kept, and an unreadable (null) progress
        // counts as non-removal and is dropped.
        Object raw = extractDestructionProgressRaw(msg);
        if (isDestructionRemovalProgress(raw)) {
            return false;
        }
        return true;
    }

    /**
     * Tries accessor names first, then fields by name through the hierarchy; the first Number
     * found wins.
     */
    private static int extractDestructionBreakerId(Object packet) {
        Object v = tryInvoke(packet, "getId", "id", "a");
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            for (String fname : new String[] {"id", "breakerId", "entityId", "a"}) {
                Field f = findField(packet.getClass(), fname);
                if (f != null) {
                    f.setAccessible(true);
                    Object o = f.get(packet);
                    if (o instanceof Number n1) {
                        return n1.intValue();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Tries three sources in turn: accessor names, then named fields, then the first non-static
     * numeric or primitive field not named like an id. A primitive boolean field boxes to Boolean,
     * which fails the Number test and is passed over.
     */
    private static Object extractDestructionProgressRaw(Object packet) {
        Object v = tryInvoke(packet, "getProgress", "progress", "getDestructionProgress", "destroyProgress",
                "destructionProgress", "destroyStage", "stage", "c");
        if (v != null) {
            return v;
        }
        for (String fname : new String[] {
                "progress", "destroyProgress", "destructionProgress", "destroyStage", "c" }) {
            try {
                Field f = findField(packet.getClass(), fname);
                if (f != null) {
                    f.setAccessible(true);
                    Object o = f.get(packet);
                    if (o != null) {
                        return o;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            for (Field f : getAllFields(packet.getClass())) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Class<?> t = f.getType();
                if (!t.isPrimitive() && !Number.class.isAssignableFrom(t)) {
                    continue;
                }
                String n = f.getName();
                if ("id".equals(n) || "breakerId".equals(n) || "entityId".equals(n)) {
                    continue;
                }
                f.setAccessible(true);
                Object o = f.get(packet);
                if (o instanceof Number) {
                    return o;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Only a Number below zero counts as removal; null or any non-Number value does not.
     */
    private static boolean isDestructionRemovalProgress(Object raw) {
        if (raw == null) {
            return false;
        }
        if (raw instanceof Number n) {
            return n.doubleValue() < 0;
        }
        return false;
    }

    /**
     * The position is taken from an accessor or from the fields "pos" or "b". Coordinates that are
     * not Numbers are parsed from their text, so "64" becomes 64. Any parse or reflection failure
     * returns null.
     */
    private static int[] extractBlockPosInts(Object packet) {
        Object pos = tryInvoke(packet, "getPos", "getBlockPos", "pos", "b");
        if (pos == null) {
            try {
                Field f = findField(packet.getClass(), "pos");
                if (f != null) {
                    f.setAccessible(true);
                    pos = f.get(packet);
                }
            } catch (Throwable ignored) {
            }
        }
        if (pos == null) {
            try {
                Field f = findField(packet.getClass(), "b");
                if (f != null) {
                    f.setAccessible(true);
                    pos = f.get(packet);
                }
            } catch (Throwable ignored) {
            }
        }
        if (pos == null) {
            return null;
        }
        try {
            Object xo = tryInvoke(pos, "getX", "x");
            Object yo = tryInvoke(pos, "getY", "y");
            Object zo = tryInvoke(pos, "getZ", "z");
            if (xo == null || yo == null || zo == null) {
                return null;
            }
            int x = xo instanceof Number n ? n.intValue() : Integer.parseInt(xo.toString());
            int y = yo instanceof Number n ? n.intValue() : Integer.parseInt(yo.toString());
            int z = zo instanceof Number n ? n.intValue() : Integer.parseInt(zo.toString());
            return new int[] {x, y, z};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Applies the same drop checks to the sub-packets of a {@code ClientboundBundlePacket} and returns a rebuilt
     * bundle, {@link #BUNDLE_FULLY_DROPPED}, or empty when nothing was removed or rebuilding failed.
     */
    private Optional<Object> tryFilterSquiddyFromBundlePacket(Player player, Object msg) {
        if (!isClientboundBundlePacket(msg)) {
            return Optional.empty();
        }
        List<Object> parts = extractBundleSubPackets(msg);
        if (parts == null || parts.isEmpty()) {
            return Optional.empty();
        }
        pruneExpired();
        List<Object> kept = new ArrayList<>(parts.size());
        for (Object p : parts) {
            if (shouldDropSoundPacket(player, p)
                    || shouldDropSquiddyBlockEventPacket(player, p)
                    || shouldDropSquiddyVanillaSelfBreakOverlay(player, p)) {
                continue;
            }
            kept.add(p);
        }
        // With 5 parts and 2 dropped, a 3-part bundle is rebuilt; if all 5 are dropped the
        // sentinel is returned and nothing is written.
        if (kept.size() == parts.size()) {
            return Optional.empty();
        }
        if (kept.isEmpty()) {
            return Optional.of(BUNDLE_FULLY_DROPPED);
        }
        Object newBundle = instantiateBundle(msg.getClass(), kept);
        // When rebuilding fails, the caller writes the original bundle, including the parts that
        // matched a drop check.
        if (newBundle == null) {
            return Optional.empty();
        }
        return Optional.of(newBundle);
    }

    /**
     * Matched by class-name substring; the argument must not be null.
     */
    private static boolean isClientboundBundlePacket(Object msg) {
        return msg.getClass().getName().contains("ClientboundBundlePacket");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Object> extractBundleSubPackets(Object msg) {
        for (String name : new String[] {"packets", "subPackets"}) {
            try {
                Method m = msg.getClass().getMethod(name);
                Object r = m.invoke(msg);
                if (r instanceof List<?> list) {
                    return new ArrayList<>(list);
                }
            } catch (Throwable ignored) {
            }
        }
        for (Method m : msg.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || !List.class.isAssignableFrom(m.getReturnType())) {
                continue;
            }
            try {
                Object r = m.invoke(msg);
                if (r instanceof List<?> list && !list.isEmpty()) {
                    return new ArrayList<>(list);
                }
            } catch (Throwable ignored) {
            }
        }
        for (Field f : getAllFields(msg.getClass())) {
            if (!List.class.isAssignableFrom(f.getType())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object r = f.get(msg);
                if (r instanceof List<?> list && !list.isEmpty()) {
                    return new ArrayList<>(list);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object instantiateBundle(Class<?> bundleClass, List<Object> packets) {
        try {
            // A public constructor taking exactly a List is preferred. Then any public
            // one-argument constructor a List can be passed to (Collection, Iterable) is tried.
            Constructor<?> c = bundleClass.getConstructor(List.class);
            return c.newInstance(packets);
        } catch (Throwable ignored) {
        }
        // isAssignableFrom(List.class) accepts a parameter of type List or any supertype, such as
        // Collection, Iterable or Object; the first constructor that succeeds wins, and null means
        // none did.
        for (Constructor<?> ctor : bundleClass.getConstructors()) {
            if (ctor.getParameterCount() != 1) {
                continue;
            }
            if (!ctor.getParameterTypes()[0].isAssignableFrom(List.class)) {
                continue;
            }
            try {
                ctor.setAccessible(true);
                return ctor.newInstance(packets);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the first declared field with that name from the runtime class upward, private
     * fields included, or null when none is found.
     */
    private static Field findField(Class<?> c, String name) {
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Reads only; expired entries are removed separately by pruneExpired.
     */
    private boolean matchesPending(UUID worldId, int bx, int by, int bz) {
        String k = key(worldId, bx, by, bz);
        Integer exp = pendingSuppressUntilTick.get(k);
        return exp != null && Bukkit.getCurrentTick() <= exp;
    }

    /**
     * Removes entries strictly older than now, so an entry whose expiry equals the current tick
     * survives, matching the inclusive check in matchesPending.
     */
    private void pruneExpired() {
        int now = Bukkit.getCurrentTick();
        pendingSuppressUntilTick.entrySet().removeIf(e -> e.getValue() < now);
    }

    /**
     * Tries each accessor in order and returns the first Double or Float value widened to double;
     * NaN signals that no coordinate was found.
     */
    private static double getCoord(Object msg, String... methodNames) {
        for (String name : methodNames) {
            try {
                Method m = msg.getClass().getMethod(name);
                Object v = m.invoke(msg);
                if (v instanceof Double d) {
                    return d;
                }
                if (v instanceof Float f) {
                    return f.doubleValue();
                }
            } catch (Throwable ignored) {
            }
        }
        return Double.NaN;
    }

    /**
     * Follows the chain getSound, then value, get or unwrap, then location or getLocation, then
     * getPath or path. Any break in the chain, including an exception, falls back to searching the
     * packet's string form.
     */
    private static String extractSoundPath(Object packet) {
        try {
            // Sound holder of the packet
            Object holder = packet.getClass().getMethod("getSound").invoke(packet);
            if (holder == null) {
                return fallbackNotePathFromToString(packet);
            }
            // Holder.value() -> SoundEvent
            Object soundEvent = tryInvoke(holder, "value", "get");
            if (soundEvent == null) {
                soundEvent = tryInvoke(holder, "unwrap");
            }
            if (soundEvent == null) {
                return fallbackNotePathFromToString(packet);
            }
            // SoundEvent location -> ResourceLocation -> path
            Object loc = tryInvoke(soundEvent, "location", "getLocation");
            if (loc == null) {
                return fallbackNotePathFromToString(packet);
            }
            Object path = tryInvoke(loc, "getPath", "path");
            if (path != null) {
                return path.toString();
            }
        } catch (Throwable ignored) {
        }
        return fallbackNotePathFromToString(packet);
    }

    /**
     * Returns the literal "note_block" so the caller's contains check passes; otherwise null,
     * which makes the caller keep the packet.
     */
    private static String fallbackNotePathFromToString(Object packet) {
        // Fallback when the sound cannot be resolved reflectively.
        String s = packet.toString();
        return s.contains("note_block") ? "note_block" : null;
    }

    /**
     * Each name is looked up as a public no-arg method; a lookup or invocation failure moves on to
     * the next name. A method that resolves and returns null ends the search with null.
     */
    private static Object tryInvoke(Object target, String... names) {
        for (String n : names) {
            try {
                Method m = target.getClass().getMethod(n);
                return m.invoke(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
