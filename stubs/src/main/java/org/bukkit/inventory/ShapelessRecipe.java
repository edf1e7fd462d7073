// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.NamespacedKey;

/** Up to nine ingredients in any arrangement. */
public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    /**
     * An air result is accepted here, unlike Paper, which throws for a recipe with an air result.
     */
    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        if (ingredients.size() == 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(choice);
        return this;
    }

    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }
    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
