/*
 * Builds the ItemStack for a shapeless recipe's result by resolving the result id to an engine
 * item and capping the amount at the stack's maximum size. The recipe path
 * "squiddy_crafting_table" is treated specially when a player is supplied. In that case the
 * player's account variant picks the table variant, and a player with no variant gets the vanilla
 * crafting table id. Without a player, as in recipeResult, the spec's own result id is used.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.BlockRegistry;
import com.beltevio.enginecore.recipe.ShapelessRecipeSpec;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class PaperEngineStacks {
    private PaperEngineStacks() {
    }

    public static ItemStack recipeResult(Plugin plugin, ShapelessRecipeSpec spec) {
        return stack(plugin, resolvedResultItemId(spec, null), spec.resultCount(), null);
    }

    public static ItemStack craftResult(Plugin plugin, ShapelessRecipeSpec spec, Player player) {
        return stack(plugin, resolvedResultItemId(spec, player), spec.resultCount(), player);
    }

    private static String resolvedResultItemId(ShapelessRecipeSpec spec, @Nullable Player player) {
        if (!"squiddy_crafting_table".equals(spec.recipePath())) {
            return spec.resultItemId();
        }
        if (player != null) {
            String vk = PaperAccountVariantService.INSTANCE.variantKey(player.getUniqueId(), player.getName());
            if (vk != null && !vk.isBlank()) {
                return BlockRegistry.squiddyCraftingTableByVariant(vk).getId();
            }
            return "minecraft:crafting_table";
        }
        return spec.resultItemId();
    }

    /**
     * Throws IllegalStateException when the id is unknown or the built stack is empty or air. A
     * count of 80 with a maximum of 64 gives 64. The cap is never below 1.
     */
    private static ItemStack stack(Plugin plugin, String resultItemId, int count, @Nullable Player player) {
        CustomItem item = PaperItemRegistry.resolveItem(resultItemId);
        if (item == null) {
            throw new IllegalStateException("Unknown engine result item: " + resultItemId);
        }
        ItemStack one = PaperItemStacks.create(plugin, item, player);
        if (one == null || one.getType().isAir()) {
            throw new IllegalStateException("Could not build stack for: " + resultItemId);
        }
        int max = Math.max(1, one.getMaxStackSize());
        one.setAmount(Math.min(count, max));
        return one;
    }
}
