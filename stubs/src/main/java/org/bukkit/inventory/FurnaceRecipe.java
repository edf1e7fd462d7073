// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** Smelts an input into a result over a cooking time, giving experience. */
public class FurnaceRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    public FurnaceRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        this(key, result, new RecipeChoice.MaterialChoice(source), experience, cookingTime);
    }

    public FurnaceRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public RecipeChoice getInputChoice() { return input; }

    /** One stack standing for the input. */
    public ItemStack getInput() {
        return input instanceof RecipeChoice.ExactChoice e ? e.getItemStack() : new ItemStack(((RecipeChoice.MaterialChoice) input).getMaterial());
    }

    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }
    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
