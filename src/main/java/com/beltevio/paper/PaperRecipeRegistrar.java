/*
 * Registers the engine's shapeless recipes and netherite smithing transforms with the Bukkit
 * recipe registry, and removes them again. Each recipe's key is built from the plugin and the
 * spec's recipe path. registerAll first clears the legacy ink squiddy keys. It then adds every
 * shapeless spec except squiddy ones, and except paintable plank ones while the Geyser policy
 * disables them. Last, it adds the smithing transforms through reflection, so servers whose API
 * lacks that recipe type skip them. unregisterAll walks the same spec lists to remove the same
 * keys. A failure on a single recipe is swallowed, so the remaining specs are still processed.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.recipe.EngineRecipes;
import com.beltevio.enginecore.recipe.ShapelessRecipeSpec;
import com.beltevio.enginecore.recipe.SmithingTransformRecipeSpec;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;

public final class PaperRecipeRegistrar {
    private PaperRecipeRegistrar() {
    }

    /**
     * Each legacy path is turned into a key under this plugin's namespace and handed to
     * removeRecipe, whether or not a recipe is registered under it.
     */
    public static void removeLegacyInkSquiddyRecipes(Plugin plugin) {
        for (String path : EngineRecipes.legacyInkSquiddyShapelessRecipePaths()) {
            Bukkit.removeRecipe(new NamespacedKey(plugin, path));
        }
    }

    public static void registerAll(Plugin plugin) {
        removeLegacyInkSquiddyRecipes(plugin);
        // The policy is read once, so the whole loop uses one answer.
        boolean disablePaint = PaperGeyserIntegration.shouldDisablePaintablePlanks();
        for (ShapelessRecipeSpec spec : EngineRecipes.SHAPELESS) {
            // Squiddy specs are never added here, whatever the policy; paintable planks are
            // skipped only while the policy disables them.
            if (isSquiddyRecipe(spec) || (disablePaint && isPaintablePlankRecipe(spec))) {
                continue;
            }
            // An exception from one spec, such as an unknown ingredient, drops only that recipe
            // and the loop continues.
            try {
                registerOne(plugin, spec);
            } catch (Exception ignored) {
            }
        }
        registerSmithingTransforms(plugin);
    }

    /**
     * A spec counts as squiddy if its recipe path starts with "squiddy_" or its result id contains
     * the namespaced squiddy prefix. For example, path "squiddy_red" matches on the first test
     * without the result id being read. A null spec or null fields give false.
     */
    private static boolean isSquiddyRecipe(ShapelessRecipeSpec spec) {
        if (spec == null) {
            return false;
        }
        String path = spec.recipePath();
        if (path != null && path.startsWith("squiddy_")) {
            return true;
        }
        String id = spec.resultItemId();
        return id != null && id.contains("squidserversitems:squiddy_");
    }

    /**
     * Whether the recipe's result item id names a paintable plank.
     */
    public static boolean isPaintablePlankRecipe(ShapelessRecipeSpec spec) {
        String id = spec.resultItemId();
        // Both tests must hold: "paintable_oak_plank" matches, but "paintable_oak_planks" fails
        // the suffix test.
        return id.contains("paintable_") && id.endsWith("_plank");
    }

    /**
     * When the Geyser policy disables paintable planks, removes those recipes from the Bukkit
     * registry. {@link #unregisterAll} also skips these while the policy is enabled.
     */
    public static void removePaintablePlankRecipesIfDisabled(Plugin plugin) {
        if (!PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            return;
        }
        int removed = 0;
        for (ShapelessRecipeSpec spec : EngineRecipes.SHAPELESS) {
            if (!isPaintablePlankRecipe(spec)) {
                continue;
            }
            // Uses the same key scheme as registerOne, so the lookup finds the recipes that
            // registration added.
            NamespacedKey key = new NamespacedKey(plugin, spec.recipePath());
            // Only keys that currently hold a recipe are removed and counted.
            if (Bukkit.getRecipe(key) != null) {
                Bukkit.removeRecipe(key);
                removed++;
            }
        }
    }

    private static void registerOne(Plugin plugin, ShapelessRecipeSpec spec) {
        // The result stack is built before anything is removed, so a failure here leaves the
        // recipe already under this key in place.
        ItemStack result = PaperEngineStacks.recipeResult(plugin, spec);
        NamespacedKey key = new NamespacedKey(plugin, spec.recipePath());
        // Removing first lets a repeated registration replace the earlier recipe under the same
        // key instead of clashing with it.
        Bukkit.removeRecipe(key);
        ShapelessRecipe recipe = new ShapelessRecipe(key, result);
        for (String ingId : spec.ingredientItemIds()) {
            Material m = PaperMaterials.fromMinecraftId(ingId);
            // An ingredient id that maps to no material aborts this recipe, and registerAll
            // catches the exception.
            if (m == null) {
                throw new IllegalStateException("unknown ingredient " + ingId);
            }
            // Each id adds its own ingredient slot, so an id listed twice needs that material
            // twice.
            recipe.addIngredient(new RecipeChoice.MaterialChoice(m));
        }
        Bukkit.addRecipe(recipe);
    }

    private static void registerSmithingTransforms(Plugin plugin) {
        final Class<?> recipeClass;
        try {
            // The class is looked up by name so this code still loads where the API lacks smithing
            // transform recipes; there the method returns without adding anything.
            recipeClass = Class.forName("org.bukkit.inventory.SmithingTransformRecipe");
        } catch (Throwable ignored) {
            return;
        }
        // matchMaterial returns null for names the running server does not know, which also ends
        // registration with nothing added.
        Material template = Material.matchMaterial("NETHERITE_UPGRADE_SMITHING_TEMPLATE");
        Material netheriteIngot = Material.matchMaterial("NETHERITE_INGOT");
        if (template == null || netheriteIngot == null) {
            return;
        }
        for (SmithingTransformRecipeSpec spec : EngineRecipes.SMITHING_TRANSFORMS) {
            try {
                NamespacedKey key = new NamespacedKey(plugin, spec.recipePath());
                ItemStack base = stackFromEngineId(plugin, spec.baseItemId());
                ItemStack result = stackFromEngineId(plugin, spec.resultItemId());
                // Specs whose base or result id resolves to no item, or to air, are skipped.
                if (base == null || base.getType().isAir() || result == null || result.getType().isAir()) {
                    continue;
                }
                // Constructor arguments are, in order: key, result, template, base and addition.
                // Here they are the netherite template material, an exact match on the custom base
                // stack, and any netherite ingot.
                Object recipe = recipeClass.getConstructor(
                        NamespacedKey.class,
                        ItemStack.class,
                        RecipeChoice.class,
                        RecipeChoice.class,
                        RecipeChoice.class
                ).newInstance(
                        key,
                        ensureVanillaSmithingResultMaterial(spec, result),
                        new RecipeChoice.MaterialChoice(template),
                        new RecipeChoice.ExactChoice(base),
                        new RecipeChoice.MaterialChoice(netheriteIngot)
                );
                // addRecipe is invoked reflectively with its Recipe overload because the recipe
                // object is only held as Object here.
                Bukkit.class.getMethod("addRecipe", Recipe.class).invoke(null, recipe);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Ensure UPGRADE recipes produce the correct vanilla netherite material.
     * If the custom item IDs don't follow the expected path, fall back to the unmodified result.
     */
    private static ItemStack ensureVanillaSmithingResultMaterial(SmithingTransformRecipeSpec spec, ItemStack result) {
        if (result == null) {
            return null;
        }
        String id = spec.resultItemId();
        if (id == null) {
            return result;
        }
        // The result id's suffix picks the vanilla material. For example, an id ending
        // "_netherite_axe" with a diamond axe stack becomes a NETHERITE_AXE stack of the same
        // amount, carrying the original meta. Ids with no listed suffix, and stacks already of the
        // right type, are returned unchanged.
        Material forced = null;
        if (id.endsWith("_netherite_sword")) {
            forced = Material.NETHERITE_SWORD;
        } else if (id.endsWith("_netherite_axe")) {
            forced = Material.NETHERITE_AXE;
        } else if (id.endsWith("_netherite_pickaxe")) {
            forced = Material.NETHERITE_PICKAXE;
        } else if (id.endsWith("_netherite_helmet")) {
            forced = Material.NETHERITE_HELMET;
        } else if (id.endsWith("_netherite_chestplate")) {
            forced = Material.NETHERITE_CHESTPLATE;
        } else if (id.endsWith("_netherite_leggings")) {
            forced = Material.NETHERITE_LEGGINGS;
        } else if (id.endsWith("_netherite_boots")) {
            forced = Material.NETHERITE_BOOTS;
        }
        if (forced == null || result.getType() == forced) {
            return result;
        }
        ItemStack out = new ItemStack(forced, result.getAmount());
        // Meta is copied only when present, so a plain stack keeps its default meta.
        if (result.hasItemMeta()) {
            out.setItemMeta(result.getItemMeta());
        }
        return out;
    }

    private static ItemStack stackFromEngineId(Plugin plugin, String engineItemId) {
        // An unresolved id gives null, which registerSmithingTransforms treats as a spec to skip.
        CustomItem item = PaperItemRegistry.resolveItem(engineItemId);
        if (item == null) {
            return null;
        }
        return PaperItemStacks.create(plugin, item, null);
    }

    public static void unregisterAll(Plugin plugin) {
        removeLegacyInkSquiddyRecipes(plugin);
        // Squiddy keys are always removed. Paintable plank keys are left alone while the policy
        // disables them. Every other shapeless key is removed.
        boolean disablePaint = PaperGeyserIntegration.shouldDisablePaintablePlanks();
        for (ShapelessRecipeSpec spec : EngineRecipes.SHAPELESS) {
            if (isSquiddyRecipe(spec)) {
                NamespacedKey key = new NamespacedKey(plugin, spec.recipePath());
                Bukkit.removeRecipe(key);
                continue;
            }
            if (disablePaint && isPaintablePlankRecipe(spec)) {
                continue;
            }
            NamespacedKey key = new NamespacedKey(plugin, spec.recipePath());
            Bukkit.removeRecipe(key);
        }
        // Smithing keys are removed even on servers where registerSmithingTransforms added none.
        for (SmithingTransformRecipeSpec spec : EngineRecipes.SMITHING_TRANSFORMS) {
            NamespacedKey key = new NamespacedKey(plugin, spec.recipePath());
            Bukkit.removeRecipe(key);
        }
    }
}
