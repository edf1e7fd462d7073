package com.beltevio.paper;

import com.beltevio.enginecore.recipe.EngineRecipes;
import com.beltevio.enginecore.recipe.ShapelessRecipeSpec;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Matches a crafting grid against every engine shapeless recipe, including the squiddy ones that
 * are never registered with Bukkit.
 */
public final class PaperShapelessRecipeMatch {

    private PaperShapelessRecipeMatch() {}

    /**
     * The non-air grid items, one per slot, must equal a spec's ingredient ids as a multiset. An
     * engine item counts as its item-id PDC, any other item as its material key
     * ("minecraft:ink_sac"). Plank specs are skipped while the recipe policy turns planks off.
     * The first matching spec in list order wins; null when none matches.
     */
    @Nullable
    public static ShapelessRecipeSpec match(ItemStack[] matrix, Plugin plugin) {
        if (matrix == null) {
            return null;
        }
        List<String> grid = new ArrayList<>();
        for (ItemStack s : matrix) {
            if (s != null && !s.getType().isAir()) {
                grid.add(itemId(s, plugin));
            }
        }
        if (grid.isEmpty()) {
            return null;
        }
        boolean planksOff = !EngineRecipes.paintablePlanksEnabled();
        for (ShapelessRecipeSpec spec : EngineRecipes.SHAPELESS) {
            if (planksOff && PaperRecipeRegistrar.isPaintablePlankRecipe(spec)) {
                continue;
            }
            if (spec.ingredientItemIds().size() != grid.size()) {
                continue;
            }
            List<String> left = new ArrayList<>(grid);
            boolean all = true;
            for (String ing : spec.ingredientItemIds()) {
                if (!left.remove(ing)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return spec;
            }
        }
        return null;
    }

    private static String itemId(ItemStack s, Plugin plugin) {
        if (s.hasItemMeta()) {
            ItemMeta meta = s.getItemMeta();
            String id = meta == null ? null
                    : meta.getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
            if (id != null) {
                return id;
            }
        }
        return s.getType().getKey().toString();
    }
}
