/*
 * Denies the use-item-in-hand result of an interaction event. It finds a one-argument
 * setUseItemInHand method whose parameter is an enum and passes that enum's DENY constant. The
 * lookup is reflective, so any event class exposing such a method works, and a failure leaves the
 * event unchanged.
 */
package com.beltevio.paper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Calls {@code setUseItemInHand(DENY)} via reflection where the event exposes it.
 */
public final class PaperPlayerInteractSuppress {

    private PaperPlayerInteractSuppress() {}

    public static void suppressUseItemInHand(final Event playerInteract) {
        try {
            // Walks the class and its superclasses and stops at the first successful invocation;
            // every exception is swallowed.
            for (Class<?> c = playerInteract.getClass(); c != null; c = c.getSuperclass()) {
                for (final Method m : c.getMethods()) {
                    if (invokeSetUseItemDenyIfMatch(playerInteract, m)) {
                        return;
                    }
                }
            }
        } catch (final Throwable ignored) {
        }
    }

    /** True when main hand holds a block item. */
    public static boolean isPlacingBlockItem(final ItemStack mainHand) {
        if (mainHand == null || mainHand.getType().isAir()) {
            return false;
        }
        // Any block material counts, such as planks or stone, so the use-item suppression below is
        // skipped while placing.
        return mainHand.getType().isBlock();
    }

    /**
     * Suppress "use item" only when the main hand is not a block item.
     */
    public static void suppressUseItemInHandUnlessPlacingBlock(final Event ev, final ItemStack mainHand) {
        if (isPlacingBlockItem(mainHand)) {
            return;
        }
        suppressUseItemInHand(ev);
    }

    private static boolean invokeSetUseItemDenyIfMatch(final Event ev, final Method m) {
        try {
            if (!"setUseItemInHand".equals(m.getName()) || m.getParameterCount() != 1) {
                return false;
            }
            final Class<?> pt = m.getParameterTypes()[0];
            if (!pt.isEnum()) {
                return false;
            }
            if (!Modifier.isPublic(m.getModifiers())) {
                m.setAccessible(true);
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            final Enum<?> deny = Enum.valueOf((Class<? extends Enum>) pt, "DENY");
            m.invoke(ev, deny);
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }
}
