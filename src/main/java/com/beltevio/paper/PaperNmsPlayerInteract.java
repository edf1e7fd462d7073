package com.beltevio.paper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Runs vanilla's main-hand use-item-on for a block through server internals via reflection, so
 * vanilla and other plugins handle the click as if the player had made it.
 */
public final class PaperNmsPlayerInteract {

    /** True while {@link #tryInteractBlock} runs; the vanilla use fires PlayerInteractEvent again. */
    private static boolean useItemOnInProgress;

    private PaperNmsPlayerInteract() {}

    public static boolean isNmsUseItemOnInProgress() {
        return useItemOnInProgress;
    }

    /**
     * Calls {@code gameMode.useItemOn(player, level, mainHandStack, MAIN_HAND, BlockHitResult)} for
     * a hit at the absolute position {@code hitPos} on {@code face} of {@code block}.
     *
     * @return whether the use was consumed; false on any failure, including absent internals
     */
    public static boolean tryInteractBlock(Player player, Block block, BlockFace face, Vector hitPos) {
        if (player == null || block == null || face == null || hitPos == null || useItemOnInProgress) {
            return false;
        }
        try {
            Object nmsPlayer = player.getClass().getMethod("getHandle").invoke(player);
            Object world = block.getWorld();
            Object level = world.getClass().getMethod("getHandle").invoke(world);
            Object gameMode = findGameMode(nmsPlayer);
            if (gameMode == null) {
                return false;
            }
            Class<?> handClass = Class.forName("net.minecraft.world.InteractionHand");
            Object mainHand = Enum.valueOf((Class<Enum>) handClass, "MAIN_HAND");
            Object stack = nmsPlayer.getClass().getMethod("getItemInHand", handClass).invoke(nmsPlayer, mainHand);

            Class<?> vec3Class = Class.forName("net.minecraft.world.phys.Vec3");
            Class<?> directionClass = Class.forName("net.minecraft.core.Direction");
            Class<?> blockPosClass = Class.forName("net.minecraft.core.BlockPos");
            Class<?> hitClass = Class.forName("net.minecraft.world.phys.BlockHitResult");
            Object vec = vec3Class.getConstructor(double.class, double.class, double.class)
                    .newInstance(hitPos.getX(), hitPos.getY(), hitPos.getZ());
            // Same constant names as BlockFace for the six faces; any other face throws and gives
            // false.
            Object direction = Enum.valueOf((Class<Enum>) directionClass, face.name());
            Object pos = blockPosClass.getConstructor(int.class, int.class, int.class)
                    .newInstance(block.getX(), block.getY(), block.getZ());
            Object hit = hitClass.getConstructor(vec3Class, directionClass, blockPosClass, boolean.class)
                    .newInstance(vec, direction, pos, false);

            Method useItemOn = null;
            for (Method m : gameMode.getClass().getMethods()) {
                if (m.getName().equals("useItemOn") && m.getParameterCount() == 5) {
                    useItemOn = m;
                    break;
                }
            }
            if (useItemOn == null) {
                return false;
            }
            Object result;
            useItemOnInProgress = true;
            try {
                result = useItemOn.invoke(gameMode, nmsPlayer, level, stack, mainHand, hit);
            } finally {
                useItemOnInProgress = false;
            }
            return consumesAction(result);
        } catch (Throwable t) {
            return false;
        }
    }

    /** The player's game-mode handler: field {@code gameMode}, else a field of that type name. */
    private static Object findGameMode(Object nmsPlayer) throws IllegalAccessException {
        for (Class<?> c = nmsPlayer.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String type = f.getType().getSimpleName();
                if (f.getName().equals("gameMode") || type.equals("ServerPlayerGameMode")
                        || type.equals("PlayerInteractManager")) {
                    f.setAccessible(true);
                    return f.get(nmsPlayer);
                }
            }
        }
        return null;
    }

    /** InteractionResult.consumesAction(), or for older enums any result but PASS and FAIL. */
    private static boolean consumesAction(Object result) throws ReflectiveOperationException {
        if (result == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(result.getClass().getMethod("consumesAction").invoke(result));
        } catch (NoSuchMethodException e) {
            String name = result instanceof Enum<?> en ? en.name() : "";
            return !name.equals("PASS") && !name.equals("FAIL");
        }
    }
}
