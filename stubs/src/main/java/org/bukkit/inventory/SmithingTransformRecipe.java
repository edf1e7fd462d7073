// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** Template, base and addition in a smithing table give the result. */
public class SmithingTransformRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice template, base, addition;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        this.key = key;
        this.result = result.clone();
        this.template = template;
        this.base = base;
        this.addition = addition;
    }

    public RecipeChoice getTemplate() { return template; }
    public RecipeChoice getBase() { return base; }
    public RecipeChoice getAddition() { return addition; }
    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
