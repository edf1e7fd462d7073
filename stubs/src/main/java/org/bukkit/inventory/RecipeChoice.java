// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.function.Predicate;
import org.bukkit.Material;

/** What a recipe slot accepts. */
public interface RecipeChoice extends Predicate<ItemStack> {
    /** Any stack of the material. */
    final class MaterialChoice implements RecipeChoice {
        private final Material material;

        public MaterialChoice(Material material) {
            if (material.isAir()) throw new IllegalArgumentException("Cannot have empty/air choice");
            this.material = material;
        }

        public Material getMaterial() { return material; }

        @Override
        public boolean test(ItemStack s) { return s != null && s.getType() == material; }
    }

    /** A stack similar to the given one (same material and meta). */
    final class ExactChoice implements RecipeChoice {
        private final ItemStack item;

        public ExactChoice(ItemStack item) {
            this.item = item.clone();
        }

        public ItemStack getItemStack() { return item.clone(); }

        @Override
        public boolean test(ItemStack s) { return item.isSimilar(s); }
    }
}
