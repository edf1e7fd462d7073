/*
 * Casts a ray from the player's eye along the view direction for a given distance and reports the
 * first block it hits. It uses the server's internal level clip with OUTLINE block shapes and
 * fluids ignored, and every internal class and method is reached through reflection. The internal
 * hit is converted into a Bukkit Block, BlockFace and exact hit point. Helpers try alternative
 * member names and constructors, such as getDirection or getSide, getLocation or location, an x()
 * accessor or an x field, and two ClipContext constructors. Any failure at any step makes the
 * trace return null instead of throwing.
 */
package com.beltevio.paper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * Vanilla {@code ClipContext.Block.OUTLINE} ray trace via reflection.
 */
public final class PaperClipOutlineRaytrace {

    /**
     * Block at the hit block position, the face that was struck, and the hit point in world
     * coordinates.
     */
    public record OutlineHit(Block block, BlockFace face, Vector hitPosition) {}

    private PaperClipOutlineRaytrace() {}

    /**
     * @return block hit within {@code maxDistance}, or {@code null} if nothing was hit or the reflective lookup failed.
     */
    @Nullable
    public static OutlineHit traceOutline(Player player, double maxDistance) {
        try {
            Object craftWorld = player.getWorld();
            // getHandle unwraps the Bukkit world and player into the internal level and entity
            // objects that clip needs.
            Object level = craftWorld.getClass().getMethod("getHandle").invoke(craftWorld);

            Object nmsPlayer = player.getClass().getMethod("getHandle").invoke(player);

            Class<?> vec3Class = Class.forName("net.minecraft.world.phys.Vec3");

            Location eye = player.getEyeLocation();
            // Normalizing makes the end point lie exactly maxDistance away: an eye at (0, 65, 0)
            // looking along +X with distance 5 ends at (5, 65, 0).
            Vector dir = eye.getDirection().normalize();
            Object vecStart = vec3Class.getConstructor(double.class, double.class, double.class)
                .newInstance(eye.getX(), eye.getY(), eye.getZ());
            Object vecEnd = vec3Class.getConstructor(double.class, double.class, double.class)
                .newInstance(
                    eye.getX() + dir.getX() * maxDistance,
                    eye.getY() + dir.getY() * maxDistance,
                    eye.getZ() + dir.getZ() * maxDistance
                );

            Class<?> clipContextClass = Class.forName("net.minecraft.world.level.ClipContext");
            Class<?> blockModeClass = Class.forName("net.minecraft.world.level.ClipContext$Block");
            Class<?> fluidModeClass = Class.forName("net.minecraft.world.level.ClipContext$Fluid");
            // Raw enum casts let valueOf look up constants on classes known only at runtime.
            Object outline = Enum.valueOf((Class<Enum>) blockModeClass, "OUTLINE");
            Object fluidNone = Enum.valueOf((Class<Enum>) fluidModeClass, "NONE");
            Class<?> nmsEntityClass = Class.forName("net.minecraft.world.entity.Entity");

            Object clipCtx = newClipContext(
                vec3Class,
                clipContextClass,
                blockModeClass,
                fluidModeClass,
                nmsEntityClass,
                vecStart,
                vecEnd,
                outline,
                fluidNone,
                nmsPlayer
            );

            Method clipMethod = findClipMethod(level.getClass(), clipContextClass);
            // Without a matching clip method no trace is possible, so the result is null.
            if (clipMethod == null) return null;

            Object hitResult = clipMethod.invoke(level, clipCtx);
            if (hitResult == null) return null;
            // Any result whose class name doesn't end in BlockHitResult gives null, and so does a
            // miss, which clip also returns as a BlockHitResult (type MISS) at the ray end.
            if (!hitResult.getClass().getName().endsWith("BlockHitResult")) return null;
            // getType returns an enum whose name is compared, so a MISS result yields null.
            if ("MISS".equals(((Enum<?>) hitResult.getClass().getMethod("getType").invoke(hitResult)).name())) return null;

            Method getBlockPos = hitResult.getClass().getMethod("getBlockPos");
            Object blockPos = getBlockPos.invoke(hitResult);
            // Each axis goes through coordFromBlockPosAxis, which accepts int or long return
            // types.
            int bx = coordFromBlockPosAxis(blockPos, "getX");
            int by = coordFromBlockPosAxis(blockPos, "getY");
            int bz = coordFromBlockPosAxis(blockPos, "getZ");

            Object vec = invokeBlockHitLocation(hitResult, vec3Class);
            // No location accessor under either name means no hit point, so the whole hit is
            // dropped.
            if (vec == null) return null;

            double hx = vecComponent(vec3Class, vec, "x");
            double hy = vecComponent(vec3Class, vec, "y");
            double hz = vecComponent(vec3Class, vec, "z");

            Method dirMethod;
            try {
                // The face accessor is tried under two names; if neither exists,
                // NoSuchMethodException reaches the outer catch and null is returned.
                dirMethod = hitResult.getClass().getMethod("getDirection");
            } catch (NoSuchMethodException e) {
                dirMethod = hitResult.getClass().getMethod("getSide");
            }
            Object nmsDir = dirMethod.invoke(hitResult);
            // The face is mapped by enum constant name; a name BlockFace lacks throws, and the
            // outer catch turns that into null.
            BlockFace face = BlockFace.valueOf(((Enum<?>) nmsDir).name());

            Block block = player.getWorld().getBlockAt(bx, by, bz);
            return new OutlineHit(block, face, new Vector(hx, hy, hz));
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static OutlineHit traceOutlineFabricVirtual(Player player, double maxDistance) {
        // Delegates unchanged; both entry points give identical results.
        return traceOutline(player, maxDistance);
    }

    @Nullable
    private static Object invokeBlockHitLocation(Object hitResult, Class<?> vec3Class) {
        // The names are tried in order, and a null return from one moves on to the next.
        for (String name : new String[] { "getLocation", "location" }) {
            try {
                Method m = hitResult.getClass().getMethod(name);
                Object vec = m.invoke(hitResult);
                if (vec == null) continue;
                return vec;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private static int coordFromBlockPosAxis(Object blockPos, String axisGetter) throws ReflectiveOperationException {
        Object v = blockPos.getClass().getMethod(axisGetter).invoke(blockPos);
        if (v instanceof Integer i) return i;
        // A long outside the int range makes toIntExact throw ArithmeticException, which ends the
        // trace with null in traceOutline.
        if (v instanceof Long l) return Math.toIntExact(l);
        throw new ReflectiveOperationException(
            "Unexpected BlockPos coord type: " + (v == null ? "null" : v.getClass().getName())
        );
    }

    private static Object newClipContext(
        Class<?> vec3Class,
        Class<?> clipContextClass,
        Class<?> blockModeClass,
        Class<?> fluidModeClass,
        Class<?> nmsEntityClass,
        Object vecStart,
        Object vecEnd,
        Object outline,
        Object fluidNone,
        Object nmsPlayer
    ) throws ReflectiveOperationException {
        try {
            // The entity-taking constructor is tried first; only when it is absent is a
            // CollisionContext built from the player and passed instead.
            Constructor<?> ctxCtor = clipContextClass.getConstructor(
                vec3Class,
                vec3Class,
                blockModeClass,
                fluidModeClass,
                nmsEntityClass
            );
            return ctxCtor.newInstance(vecStart, vecEnd, outline, fluidNone, nmsPlayer);
        } catch (NoSuchMethodException e) {
            Class<?> collisionCtxClass = Class.forName("net.minecraft.world.phys.shapes.CollisionContext");
            Method of = collisionCtxClass.getMethod("of", nmsEntityClass);
            Object collisionCtx = of.invoke(null, nmsPlayer);
            Constructor<?> ctxCtor = clipContextClass.getConstructor(
                vec3Class,
                vec3Class,
                blockModeClass,
                fluidModeClass,
                collisionCtxClass
            );
            return ctxCtor.newInstance(vecStart, vecEnd, outline, fluidNone, collisionCtx);
        }
    }

    private static double vecComponent(Class<?> vec3Class, Object vec, String axis) throws ReflectiveOperationException {
        try {
            // Prefers an accessor method named after the axis and falls back to a public field of
            // that name.
            return (Double) vec3Class.getMethod(axis).invoke(vec);
        } catch (NoSuchMethodException e) {
            return vec3Class.getField(axis).getDouble(vec);
        }
    }

    @Nullable
    private static Method findClipMethod(Class<?> levelClass, Class<?> clipContextClass) {
        // clip may be declared on a superclass, so the hierarchy is walked upward and the first
        // matching method wins; a default method on an interface the level implements is found
        // by getMethod after that.
        for (Class<?> c = levelClass; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (
                    m.getName().equals("clip") &&
                    m.getParameterCount() == 1 &&
                    m.getParameterTypes()[0] == clipContextClass
                ) {
                    if (!Modifier.isPublic(m.getModifiers())) {
                        // Non-public matches are made accessible so that invoke does not fail with
                        // an access error.
                        m.setAccessible(true);
                    }
                    return m;
                }
            }
        }
        try {
            // Also finds a public clip inherited from an interface, which the superclass walk
            // above does not reach.
            return levelClass.getMethod("clip", clipContextClass);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
