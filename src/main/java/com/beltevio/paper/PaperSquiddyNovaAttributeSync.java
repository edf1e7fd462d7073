/*
 * Uses reflection over server internals so that a player's client sees a block-break speed of zero
 * for the player itself. ensureResolved looks up the BLOCK_BREAK_SPEED attribute once and caches
 * it. rewriteClientboundUpdateAttributesForSelf checks outgoing update-attributes packets aimed at
 * the viewer's own entity and rebuilds them with that attribute's snapshot set to base 0 and no
 * modifiers. buildJoinBlockBreakSpeedZeroPacket makes a one-snapshot packet of the same kind, and
 * sendClientboundPacket can push a packet through the player's connection.
 * resolveOutboundEncoderAnchor picks a handler name from a Netty pipeline, and every lookup yields
 * empty, null or no action on failure instead of throwing.
 */
package com.beltevio.paper;

import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Rewrites outbound {@code ClientboundUpdateAttributesPacket}s addressed to the viewing player so that
 * block-break speed snapshots are zeroed, and builds a matching zeroing packet for use on join.
 * All NMS access goes through reflection.
 */
final class PaperSquiddyNovaAttributeSync {

    private PaperSquiddyNovaAttributeSync() {
    }

    /**
     * Guards the one-time lookup in ensureResolved.
     */
    private static final Object LOCK = new Object();

    /**
     * Written last inside the lock. Because it is volatile, a thread that reads true also sees the
     * two cached fields below.
     */
    private static volatile boolean resolved;
    /**
     * Holder taken from Attributes.BLOCK_BREAK_SPEED, or null if the lookup failed.
     */
    private static Object cachedBlockBreakSpeedHolder;
    /**
     * Result of value() or get() on the holder, or the holder itself when neither method exists;
     * isBlockBreakSpeedSnapshotNova compares against it by identity.
     */
    private static Object cachedBlockBreakSpeedAttributeValue;

    /**
     * Double-checked locking: the outer check skips the lock once resolved, and the inner check
     * stops a second waiting thread from repeating the lookup.
     */
    private static void ensureResolved() {
        if (resolved) {
            return;
        }
        synchronized (LOCK) {
            if (resolved) {
                return;
            }
            try {
                Class<?> attrs = Class.forName("net.minecraft.world.entity.ai.attributes.Attributes");
                Object bbsHolder = attrs.getField("BLOCK_BREAK_SPEED").get(null);
                cachedBlockBreakSpeedHolder = bbsHolder;
                Object val = invokeFirst(bbsHolder, "value", "get");
                cachedBlockBreakSpeedAttributeValue = val != null ? val : bbsHolder;
            } catch (Throwable ignored) {
            }
            // Set even when the lookup threw, so a failed lookup is not retried and the caches
            // stay null.
            resolved = true;
        }
    }

    /**
     * @return empty if the packet is unchanged; otherwise a replacement clientbound packet safe to write.
     */
    static Optional<Object> rewriteClientboundUpdateAttributesForSelf(Player viewer, Object msg) {
        if (msg == null) {
            return Optional.empty();
        }
        // Matches a substring of the class name, so either of the two packet class names is
        // recognized.
        String msgClassName = msg.getClass().getName();
        if (!(msgClassName.contains("ClientboundUpdateAttributesPacket")
                || msgClassName.contains("PacketPlayOutUpdateAttributes"))) {
            return Optional.empty();
        }
        ensureResolved();
        try {
            // Packets about other entities pass through untouched. If the id cannot be read,
            // extractEntityId returns Integer.MIN_VALUE.
            int eid = extractEntityId(msg);
            if (eid != viewer.getEntityId()) {
                return Optional.empty();
            }

            List<Object> snapshots = extractSnapshotsExhaustive(msg);
            if (snapshots == null || snapshots.isEmpty()) {
                return Optional.empty();
            }

            // The rebuilt list keeps the original order. A block-break speed snapshot is swapped
            // only when its holder can be read and a replacement can be constructed; otherwise the
            // original entry stays.
            List<Object> rebuilt = new ArrayList<>(snapshots.size());
            boolean changed = false;
            for (Object snap : snapshots) {
                if (!isBlockBreakSpeedSnapshotNova(snap)) {
                    rebuilt.add(snap);
                    continue;
                }
                Object holder = invokeFirst(snap, "attribute");
                if (holder == null) {
                    rebuilt.add(snap);
                    continue;
                }
                Object replacement = newAttributeSnapshotNova(holder, 0.0d, Collections.emptyList());
                if (replacement == null) {
                    rebuilt.add(snap);
                    continue;
                }
                rebuilt.add(replacement);
                changed = true;
            }

            // Returning empty tells the caller to write the original packet unchanged.
            if (!changed) {
                return Optional.empty();
            }

            // The replacement is built from the same class as the incoming packet through its
            // (int, List) constructor; if that constructor is missing, the result is also empty.
            Object pkt = instantiateUpdateAttributesPacket(msg.getClass(), eid, rebuilt);
            return pkt != null ? Optional.of(pkt) : Optional.empty();
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /** Builds a join-time packet that sets the entity's block-break speed snapshot to zero. */
    static Object buildJoinBlockBreakSpeedZeroPacket(int entityId) {
        // Needs the cached holder from the lookup. Returns null if the holder is missing or if the
        // packet class, snapshot class or constructor cannot be found.
        ensureResolved();
        try {
            Class<?> pktClass = resolveUpdateAttributesPacketClass();
            if (pktClass == null) {
                return null;
            }
            Class<?> snapClass = findAttributeSnapshotClass(pktClass);
            if (snapClass == null || cachedBlockBreakSpeedHolder == null) {
                return null;
            }
            Object snap = newAttributeSnapshotNova(cachedBlockBreakSpeedHolder, 0.0d, Collections.emptyList());
            if (snap == null) {
                return null;
            }
            // Only public constructors are searched; the first one taking (int, List) builds a
            // packet holding the single zero snapshot.
            for (Constructor<?> ctor : pktClass.getConstructors()) {
                Class<?>[] pt = ctor.getParameterTypes();
                if (pt.length == 2 && pt[0] == int.class && List.class.isAssignableFrom(pt[1])) {
                    ctor.setAccessible(true);
                    return ctor.newInstance(entityId, Collections.singletonList(snap));
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    static void sendClientboundPacket(Player player, Object packet) {
        try {
            // getHandle returns the server-side player. Its connection is found by the field name
            // "connection" or, failing that, by a field whose type name contains
            // ServerGamePacketListenerImpl.
            Object craft = player.getClass().getMethod("getHandle").invoke(player);
            Object conn = getFieldValueByNameOrType(craft, "connection", "ServerGamePacketListenerImpl");
            if (conn == null) {
                return;
            }
            // Uses the first public one-argument send method whose parameter accepts the packet or
            // whose parameter type is named Packet. If none matches, or any step throws, nothing
            // is sent.
            for (Method m : conn.getClass().getMethods()) {
                if (!"send".equals(m.getName()) || m.getParameterCount() != 1) {
                    continue;
                }
                Class<?> pt = m.getParameterTypes()[0];
                if (pt.isAssignableFrom(packet.getClass()) || "Packet".equals(pt.getSimpleName())) {
                    m.invoke(conn, packet);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks from the object's class up to, but not including, Object. In each class a field with
     * the preferred name wins, and its value is returned even when null. Otherwise the first field
     * whose type name contains the given text and that holds a non-null value is returned.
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
            } catch (Throwable ignored) {
                // Any failure other than a missing field, such as a refused setAccessible, ends
                // the whole search with null.
                return null;
            }
            for (Field f : c.getDeclaredFields()) {
                try {
                    if (f.getType() == null) {
                        continue;
                    }
                    if (!f.getType().getName().contains(typeNameContains)) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object v = f.get(target);
                    if (v != null) {
                        return v;
                    }
                } catch (Throwable ignored) {
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    static String resolveOutboundEncoderAnchor(ChannelPipeline pipeline) {
        // Preference order: the exact names "minecraft:encoder" then "encoder", then any name
        // ending in ":encoder", then any name containing "encoder" but not "frame", and finally
        // "packet_handler". Returns null if none is present.
        for (String candidate : new String[]{"minecraft:encoder", "encoder"}) {
            if (pipeline.names().contains(candidate)) {
                return candidate;
            }
        }
        for (String n : pipeline.names()) {
            String lower = n.toLowerCase(Locale.ROOT);
            if (lower.endsWith(":encoder") || "encoder".equals(lower)) {
                return n;
            }
        }
        for (String n : pipeline.names()) {
            if (n.toLowerCase(Locale.ROOT).contains("encoder")
                    && !n.toLowerCase(Locale.ROOT).contains("frame")) {
                return n;
            }
        }
        return pipeline.names().contains("packet_handler") ? "packet_handler" : null;
    }

    /**
     * Each of three tests is enough on its own. The first checks whether the snapshot's unwrapped
     * attribute is the cached value by identity. The second checks whether its holder equals the
     * cached holder. The third checks whether its unwrapped value is the same object as the cached
     * holder unwrapped again, which covers the case where the cache fell back to the holder
     * itself.
     */
    private static boolean isBlockBreakSpeedSnapshotNova(Object snap) {
        if (snap == null) {
            return false;
        }
        ensureResolved();
        try {
            Object holder = invokeFirst(snap, "attribute");
            if (holder == null) {
                return false;
            }
            Object snapVal = invokeFirst(holder, "value", "get");
            if (snapVal != null && cachedBlockBreakSpeedAttributeValue != null
                    && snapVal == cachedBlockBreakSpeedAttributeValue) {
                return true;
            }
            if (cachedBlockBreakSpeedHolder != null && holder.equals(cachedBlockBreakSpeedHolder)) {
                return true;
            }
            if (snapVal != null && cachedBlockBreakSpeedHolder != null) {
                Object bbsVal = invokeFirst(cachedBlockBreakSpeedHolder, "value", "get");
                if (bbsVal != null && snapVal == bbsVal) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Resolves the snapshot class on every call. The first public three-argument constructor whose
     * middle parameter is double receives (holder, base, modifiers). Returns null if no
     * constructor fits or construction throws.
     */
    private static Object newAttributeSnapshotNova(Object attributeHolder, double base, List<?> modifiers) {
        try {
            Class<?> pktClass = resolveUpdateAttributesPacketClass();
            if (pktClass == null) {
                return null;
            }
            Class<?> snapClass = findAttributeSnapshotClass(pktClass);
            if (snapClass == null) {
                return null;
            }
            for (Constructor<?> ctor : snapClass.getConstructors()) {
                if (ctor.getParameterCount() == 3) {
                    ctor.setAccessible(true);
                    Class<?>[] pt = ctor.getParameterTypes();
                    if (pt.length == 3 && pt[1] == double.class) {
                        return ctor.newInstance(attributeHolder, base, modifiers);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the first of the two names that loads, or null.
     */
    private static Class<?> resolveUpdateAttributesPacketClass() {
        for (String n : new String[]{
                "net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket",
                "net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes"
        }) {
            try {
                return Class.forName(n);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Prefers a nested class named AttributeSnapshot. Otherwise it takes the first nested class
     * with a public three-parameter constructor whose second parameter is double and whose third
     * is a List.
     */
    private static Class<?> findAttributeSnapshotClass(Class<?> packetClass) {
        for (Class<?> nested : packetClass.getDeclaredClasses()) {
            if ("AttributeSnapshot".equals(nested.getSimpleName())) {
                return nested;
            }
        }
        for (Class<?> nested : packetClass.getDeclaredClasses()) {
            try {
                for (Constructor<?> ctor : nested.getConstructors()) {
                    Class<?>[] pt = ctor.getParameterTypes();
                    if (pt.length == 3 && pt[1] == double.class && List.class.isAssignableFrom(pt[2])) {
                        return nested;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries the accessor methods in the listed order, then a field named entityId anywhere in the
     * hierarchy. It then tries the first non-static int or Number field, with the packet class's
     * own fields checked before its superclasses'. Integer.MIN_VALUE means none of these worked.
     */
    private static int extractEntityId(Object packet) {
        Object v = invokeFirst(packet, "getEntityId", "entityId", "a");
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            Field f = findField(packet.getClass(), "entityId");
            if (f != null) {
                f.setAccessible(true);
                Object o = f.get(packet);
                if (o instanceof Number n) {
                    return n.intValue();
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            for (Field f : getAllFields(packet.getClass())) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (f.getType() != int.class && !Number.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                f.setAccessible(true);
                Object o = f.get(packet);
                if (o instanceof Number n) {
                    return n.intValue();
                }
            }
        } catch (Throwable ignored) {
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Tries the named accessors first, then any public no-argument method returning a List, then
     * any List field. The first non-empty list found is copied into a new ArrayList so the caller
     * can change it. An empty list counts as not found, and null means nothing was found.
     */
    static List<Object> extractSnapshotsExhaustive(Object packet) {
        for (String name : new String[]{"values", "attributes", "entries", "packedItems"}) {
            try {
                Method m = packet.getClass().getMethod(name);
                Object r = m.invoke(packet);
                if (r instanceof List<?> list && !list.isEmpty()) {
                    return new ArrayList<>(list);
                }
            } catch (Throwable ignored) {
            }
        }
        for (Method m : packet.getClass().getMethods()) {
            if (m.getParameterCount() != 0) {
                continue;
            }
            if (!List.class.isAssignableFrom(m.getReturnType())) {
                continue;
            }
            try {
                Object r = m.invoke(packet);
                if (r instanceof List<?> list && !list.isEmpty()) {
                    return new ArrayList<>(list);
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            for (Field f : getAllFields(packet.getClass())) {
                if (!List.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                f.setAccessible(true);
                Object r = f.get(packet);
                if (r instanceof List<?> list && !list.isEmpty()) {
                    return new ArrayList<>(list);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Reflection errors propagate to the caller's catch; null means no public (int, List)
     * constructor exists.
     */
    private static Object instantiateUpdateAttributesPacket(Class<?> packetClass, int entityId, List<Object> snapshots)
            throws Exception {
        for (Constructor<?> ctor : packetClass.getConstructors()) {
            Class<?>[] pt = ctor.getParameterTypes();
            if (pt.length == 2 && pt[0] == int.class && List.class.isAssignableFrom(pt[1])) {
                ctor.setAccessible(true);
                return ctor.newInstance(entityId, snapshots);
            }
        }
        return null;
    }

    /**
     * Returns the result of the first listed public no-argument method that exists and runs
     * without throwing. A method that exists and returns null ends the search with null instead of
     * trying the next name.
     */
    private static Object invokeFirst(Object target, String... methodNames) {
        if (target == null) {
            return null;
        }
        for (String n : methodNames) {
            try {
                Method m = target.getClass().getMethod(n);
                return m.invoke(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Searches the declared fields of the class and of each superclass, stopping before Object;
     * returns null if the field is absent.
     */
    private static Field findField(Class<?> c, String name) {
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Collects the static and instance fields of every class up to Object, with the given class's
     * fields first.
     */
    private static List<Field> getAllFields(Class<?> c) {
        List<Field> out = new ArrayList<>();
        while (c != null && c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                out.add(f);
            }
            c = c.getSuperclass();
        }
        return out;
    }
}
