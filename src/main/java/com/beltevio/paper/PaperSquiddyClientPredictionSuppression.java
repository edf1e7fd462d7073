/*
 * Zeroes a player's block-break-speed attribute by adding a keyed MULTIPLY_SCALAR_1 modifier of
 * -1, and removes it again. Every API touchpoint that differs between server versions (the
 * attribute, the operation, the modifier constructor, add and remove overloads) is resolved by
 * name or reflection, and any failure ends as a silent no-op. Both apply and remove find the
 * modifier through the same NamespacedKey, with a fixed legacy name as a fallback for older
 * modifiers. Calling apply again replaces the modifier rather than stacking it.
 */
package com.beltevio.paper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Suppresses client-side mining prediction by scaling {@code BLOCK_BREAK_SPEED} with a
 * {@code MULTIPLY_SCALAR_1} modifier of -1, resolved reflectively across API versions.
 */
final class PaperSquiddyClientPredictionSuppression {

	/**
	 * The key and the legacy name share one string, so a modifier made by either constructor path
	 * matches during removal.
	 */
	private static final String MODIFIER_KEY = "squiddy_client_prediction";
	private static final String LEGACY_MODIFIER_NAME = "squiddy_client_prediction";

	private PaperSquiddyClientPredictionSuppression() {
	}

	/**
	 * Looked up by name so that a server lacking the attribute gets null instead of a link error.
	 */
	private static Attribute resolveBlockBreakSpeedAttribute() {
		try {
			return Attribute.valueOf("BLOCK_BREAK_SPEED");
		} catch (Throwable ignored) {
		}
		return null;
	}

	private static AttributeModifier.Operation resolveMultiplyScalar1Op() {
		try {
			return Enum.valueOf(AttributeModifier.Operation.class, "MULTIPLY_SCALAR_1");
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Apply (or refresh) the modifier. No-op if attribute missing or op unsupported.
	 */
	static void apply(Player player, Plugin plugin) {
		if (player == null || !player.isOnline() || plugin == null) {
			return;
		}
		Attribute attr = resolveBlockBreakSpeedAttribute();
		if (attr == null) {
			return;
		}
		AttributeInstance inst = player.getAttribute(attr);
		if (inst == null) {
			return;
		}
		NamespacedKey nk = modifierNamespacedKey(plugin);
		// Removal runs before the operation is resolved, so a stale modifier is cleared even when
		// a new one cannot be added.
		removeModifierForKey(inst, nk);
		AttributeModifier.Operation op = resolveMultiplyScalar1Op();
		if (op == null) {
			return;
		}
		AttributeModifier mod = newModifier(nk, -1.0, op);
		if (mod == null) {
			return;
		}
		// Both add methods are tried in turn, and a failure in either one is swallowed by
		// tryInvoke.
		tryInvoke(inst, "addTransientModifier", new Class<?>[] { AttributeModifier.class }, new Object[] { mod });
		tryInvoke(inst, "addModifier", new Class<?>[] { AttributeModifier.class }, new Object[] { mod });
	}

	/**
	 * Unlike apply, this does not require the player to be online, so cleanup can still run for a
	 * player who has just left.
	 */
	static void remove(Player player, Plugin plugin) {
		if (player == null || plugin == null) {
			return;
		}
		Attribute attr = resolveBlockBreakSpeedAttribute();
		if (attr == null) {
			return;
		}
		AttributeInstance inst = player.getAttribute(attr);
		if (inst == null) {
			return;
		}
		NamespacedKey nk = modifierNamespacedKey(plugin);
		removeModifierForKey(inst, nk);
	}

	static NamespacedKey modifierNamespacedKey(Plugin plugin) {
		return new NamespacedKey(plugin, MODIFIER_KEY);
	}

	/**
	 * Tries the Adventure Key overload, then the NamespacedKey overload, then a scan of the
	 * current modifiers.
	 */
	private static void removeModifierForKey(AttributeInstance inst, NamespacedKey nk) {
		// Adventure Key overload
		try {
			Class<?> adventureKeyClass = Class.forName("net.kyori.adventure.key.Key");
			tryInvoke(inst, "removeModifier", new Class<?>[] { adventureKeyClass }, new Object[] { nk });
		} catch (Throwable ignored) {
		}
		tryInvoke(inst, "removeModifier", new Class<?>[] { NamespacedKey.class }, new Object[] { nk });
		// Fallback: match by stable name / key reflectively
		for (AttributeModifier m : inst.getModifiers()) {
			if (modifierMatches(m, nk)) {
				try {
					// The method returns right after the first match, so iteration never continues
					// over a modified collection and only one fallback removal happens per call.
					inst.removeModifier(m);
				} catch (Throwable ignored) {
				}
				return;
			}
		}
	}

	private static boolean modifierMatches(AttributeModifier m, NamespacedKey nk) {
		if (m == null || nk == null) {
			return false;
		}
		try {
			// Whether getKey is missing or returns a different key, the check falls through to the
			// legacy name.
			Object k = m.getClass().getMethod("getKey").invoke(m);
			if (nk.equals(k)) {
				return true;
			}
		} catch (Throwable ignored) {
		}
		try {
			Object name = m.getClass().getMethod("getName").invoke(m);
			return LEGACY_MODIFIER_NAME.equals(name);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static AttributeModifier newModifier(NamespacedKey nk, double amount, AttributeModifier.Operation op) {
		try {
			// Keyed constructor first. Otherwise a UUID is derived with nameUUIDFromBytes from
			// "namespace:key", so the same plugin always gets the same id.
			return AttributeModifier.class.getConstructor(NamespacedKey.class, double.class, AttributeModifier.Operation.class).newInstance(nk, amount, op);
		} catch (Throwable ignored) {
		}
		try {
			UUID id = UUID.nameUUIDFromBytes((nk.getNamespace() + ":" + nk.getKey()).getBytes(StandardCharsets.UTF_8));
			return AttributeModifier.class.getConstructor(UUID.class, String.class, double.class, AttributeModifier.Operation.class).newInstance(id, LEGACY_MODIFIER_NAME, amount, op);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * getMethod sees only public methods. Any failure, including an exception thrown by the
	 * invoked method itself, returns false.
	 */
	private static boolean tryInvoke(Object target, String methodName, Class<?>[] paramTypes, Object[] args) {
		if (target == null) {
			return false;
		}
		try {
			Method m = target.getClass().getMethod(methodName, paramTypes);
			m.invoke(target, args);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}
}
