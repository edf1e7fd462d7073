// Stand-in: the network's account and billing client is not available here (see AccountClient).
package com.beltevio.account;

import java.util.Map;

/**
 * What an account owns: the chosen variant key per category, and the right to paint in colour.
 * Categories are "crafting_table" (the general key), "sword", "axe", "pickaxe", "furnace",
 * "helmet", "chestplate", "leggings" and "boots"; a missing category means no variant.
 */
public record AccountEntitlements(Map<String, String> variants, boolean canColor) {
    public AccountEntitlements {
        variants = Map.copyOf(variants);
    }
}
