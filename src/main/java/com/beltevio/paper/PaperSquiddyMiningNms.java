/*
 * Sends the block-breaking crack overlay packet to one player, resolving the packet and position
 * classes by name at runtime under current or legacy naming. A position is built by a static
 * factory, then a constructor, then by packing to a long and unpacking. The packet constructor is
 * chosen by parameter shape so breaker id, position and progress land in the right slots. Any
 * failure ends silently without sending, and the send goes through PaperSquiddyNovaAttributeSync.
 */
package com.beltevio.paper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.entity.Player;

/**
 * Vanilla-style block-break overlay via {@code ClientboundBlockDestructionPacket} / {@code PacketPlayOutBlockBreakAnimation}.
 * Resolves classes/constructors at runtime for mapping naming differences.
 */
final class PaperSquiddyMiningNms {
    /** Progress value that clears the overlay for that breaker. */
    static final int DESTRUCTION_REMOVE = -1;

    private PaperSquiddyMiningNms() {
    }

    /**
     * Sends a block-destruction progress packet to a single player connection.
     * Use {@code breakerEntityId} = breaking player's id for self-targeted animation (including {@link #DESTRUCTION_REMOVE}).
     */
    static void sendBlockDestruction(Player player, int x, int y, int z, int breakerEntityId, int progress) {
        // Classes are resolved again on every call, since nothing is cached.
        if (player == null || !player.isOnline()) {
            return;
        }
        try {
            Class<?> pktClass = resolveBlockDestructionPacketClass();
            if (pktClass == null) {
                return;
            }
            Class<?> blockPosClass = resolveBlockPosClass();
            if (blockPosClass == null) {
                return;
            }
            Object pos = newBlockPos(blockPosClass, x, y, z);
            if (pos == null) {
                return;
            }
            Object packet = instantiateDestructionPacket(pktClass, breakerEntityId, pos, progress);
            if (packet == null) {
                return;
            }
            PaperSquiddyNovaAttributeSync.sendClientboundPacket(player, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The first class name that loads is used.
     */
    private static Class<?> resolveBlockDestructionPacketClass() {
        for (String cn : new String[] {
                "net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket",
                "net.minecraft.network.protocol.game.PacketPlayOutBlockBreakAnimation",
        }) {
            try {
                return Class.forName(cn);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Class<?> resolveBlockPosClass() {
        for (String cn : new String[] { "net.minecraft.core.BlockPos", "net.minecraft.core.BlockPosition" }) {
            try {
                return Class.forName(cn);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Clears the overlay for the digging player on this block, using the player as breaker. */
    static void clearSelfBreakOverlay(Player player, int x, int y, int z) {
        // Progress -1 with the player as both recipient and breaker clears that player's own
        // overlay.
        sendBlockDestruction(player, x, y, z, player.getEntityId(), DESTRUCTION_REMOVE);
    }

    /**
     * The first stage accepts any public static (int, int, int) method whose return type is a
     * position type. The return-type check excludes methods that pack coordinates into a long.
     */
    private static Object newBlockPos(Class<?> blockPosClass, int x, int y, int z) {
        try {
            for (Method m : blockPosClass.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length == 3 && pt[0] == int.class && pt[1] == int.class && pt[2] == int.class) {
                    if (blockPosClass.isAssignableFrom(m.getReturnType())) {
                        Object r = m.invoke(null, x, y, z);
                        if (r != null && blockPosClass.isInstance(r)) {
                            return r;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Declared constructors are scanned so a non-public three-int constructor can still be
            // used.
            for (Constructor<?> c : blockPosClass.getDeclaredConstructors()) {
                Class<?>[] pt = c.getParameterTypes();
                if (pt.length == 3 && pt[0] == int.class && pt[1] == int.class && pt[2] == int.class) {
                    c.setAccessible(true);
                    return c.newInstance(x, y, z);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Fall back to packing the coordinates into a long and converting that back to a position.
            Long packed = null;
            // This stage looks for a static (int, int, int) method returning a long.
            for (Method m : blockPosClass.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != 3 || pt[0] != int.class || pt[1] != int.class || pt[2] != int.class) {
                    continue;
                }
                Class<?> rt = m.getReturnType();
                if (rt == long.class || rt == Long.class) {
                    Object r = m.invoke(null, x, y, z);
                    // Reflection boxes a primitive long result into a Long, so this matches both
                    // return forms.
                    if (r instanceof Long l) {
                        packed = l;
                        break;
                    }
                }
            }
            if (packed != null) {
                Object pos = unpackBlockPosFromLong(blockPosClass, packed);
                if (pos != null) {
                    return pos;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * First tries the static single-long methods named of, fromLong and from, then any static
     * method taking long or Long that returns a position.
     */
    private static Object unpackBlockPosFromLong(Class<?> blockPosClass, long packed) {
        for (String name : new String[] { "of", "fromLong", "from" }) {
            try {
                // Lookup by parameter type long.class finds only methods with a primitive
                // parameter; the scan below also covers Long.
                Method m = blockPosClass.getMethod(name, long.class);
                if (!Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                if (!blockPosClass.isAssignableFrom(m.getReturnType())) {
                    continue;
                }
                Object v = m.invoke(null, packed);
                if (v != null && blockPosClass.isInstance(v)) {
                    return v;
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            for (Method m : blockPosClass.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != 1) {
                    continue;
                }
                if (pt[0] != long.class && pt[0] != Long.class) {
                    continue;
                }
                if (!blockPosClass.isAssignableFrom(m.getReturnType())) {
                    continue;
                }
                Object v = m.invoke(null, packed);
                if (v != null && blockPosClass.isInstance(v)) {
                    return v;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Only public three-parameter constructors are checked, against four layouts in order, and the
     * first match wins. Example: a (int, BlockPos, int) constructor matches the first layout and
     * gets breaker id, position and progress as given.
     */
    private static Object instantiateDestructionPacket(Class<?> pktClass, int breakerId, Object blockPos, int progress) {
        try {
            Class<?> posClass = blockPos.getClass();
            for (Constructor<?> c : pktClass.getConstructors()) {
                Class<?>[] pt = c.getParameterTypes();
                if (pt.length != 3) {
                    continue;
                }
                c.setAccessible(true);
                if (pt[0] == int.class && pt[1].isAssignableFrom(posClass) && isNumericPrimitive(pt[2])) {
                    return c.newInstance(breakerId, blockPos, coerceNumeric(progress, pt[2]));
                }
                if (pt[0].isAssignableFrom(posClass) && pt[1] == int.class && isNumericPrimitive(pt[2])) {
                    return c.newInstance(blockPos, breakerId, coerceNumeric(progress, pt[2]));
                }
                if (isNumericPrimitive(pt[0]) && pt[1].isAssignableFrom(posClass) && pt[2] == int.class) {
                    return c.newInstance(coerceNumeric(breakerId, pt[0]), blockPos, progress);
                }
                if (pt[0].isAssignableFrom(posClass) && isNumericPrimitive(pt[1]) && pt[2] == int.class) {
                    return c.newInstance(blockPos, coerceNumeric(breakerId, pt[1]), progress);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Only integral primitives count, so char, float and double parameters never match.
     */
    private static boolean isNumericPrimitive(Class<?> c) {
        return c == byte.class || c == short.class || c == int.class || c == long.class;
    }

    /**
     * Narrowing keeps the low bits: -1 stays -1 as a byte, while 300 becomes 44. An int is
     * returned as is and unboxed by newInstance.
     */
    private static Object coerceNumeric(int value, Class<?> primitiveType) {
        if (primitiveType == byte.class) {
            return (byte) value;
        }
        if (primitiveType == short.class) {
            return (short) value;
        }
        if (primitiveType == long.class) {
            return (long) value;
        }
        return value;
    }
}
