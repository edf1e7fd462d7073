/*
 * Checks the static engine registries and recipe tables without a running server. It covers
 * crafting-table variant lookup and its fallback, item ids resolving back to the same objects,
 * which ids count as equipped variants, and that each recipe names registered items. The last test
 * changes the static recipe policy and restores the defaults in a finally block, so later tests in
 * the same JVM see planks enabled again.
 */
package com.beltevio.enginecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.recipe.EngineRecipePolicy;
import com.beltevio.enginecore.recipe.EngineRecipes;
import com.beltevio.enginecore.recipe.ShapelessRecipeSpec;
import com.beltevio.enginecore.recipe.SmithingTransformRecipeSpec;
import com.beltevio.enginecore.variant.EquippedVariantItems;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EngineRegistryTest {

    @Test
    void registriesResolveIdsAndFallBack() {
        // The variant key is matched after trimming and ignoring case, so " Royal " finds the
        // royal table.
        assertEquals("royal", BlockRegistry.squiddyCraftingTableByVariant(" Royal ").variantKey());
        // Null, empty, blank and unknown keys all fall back to the squid table; the key is passed
        // as the failure message, so a failing case names itself.
        for (String k : new String[] { null, "", "  ", "ice", "gold" }) {
            assertEquals("squid", BlockRegistry.squiddyCraftingTableByVariant(k).variantKey(), k);
        }
        assertTrue(BlockRegistry.get("squidserversitems:paintable_oak_plank") instanceof PaintablePlankBlock plank
                && plank.getVanillaReferenceBlockId().equals("minecraft:oak_planks"));
        // An unregistered plank id yields null rather than a default plank.
        assertNull(BlockRegistry.get("squidserversitems:paintable_stone_plank"));

        // Every squiddy item and plank resolves to itself, ids are unique, and no vanilla reference is missing.
        Set<String> ids = new HashSet<>();
        // The set rejects a duplicate id on add, and the size check after the loop proves the
        // registry holds exactly the squiddy items plus the paintable planks.
        for (CustomItem item : InternalRegistry.all()) {
            assertTrue(ids.add(item.getId()), item.getId());
            assertSame(item, InternalRegistry.get(item.getId()));
            assertTrue(item.getVanillaReferenceId().startsWith("minecraft:"), item.getId());
        }
        assertEquals(SquiddyItems.all().size() + BlockRegistry.PAINTABLE_PLANKS.size(), ids.size());
        assertTrue(InternalRegistry.get("squidserversitems:squiddy_furnace_ice") instanceof SquiddyFurnace);
        assertEquals("minecraft:copper_sword", InternalRegistry.get("squidserversitems:squiddy_copper_sword").getVanillaReferenceId());
        // A null id returns null instead of throwing, and an ice diamond helmet is not a
        // registered id.
        assertNull(InternalRegistry.get(null));
        assertNull(InternalRegistry.get("squidserversitems:squiddy_diamond_helmet_ice"));
    }

    @Test
    void equippedVariantIds() {
        // Gold, golden, copper, diamond, chainmail and furnace ids count as equipped variants,
        // with or without a variant suffix.
        for (String id : new String[] { "squiddy_gold_sword", "squiddy_copper_pickaxe", "squiddy_golden_axe",
                "squiddy_diamond_helmet", "squiddy_chainmail_boots_ice", "squiddy_furnace_ice" }) {
            assertTrue(EquippedVariantItems.isEquippedVariantEngineId("squidserversitems:" + id), id);
        }
        // Leather armor and planks are not equipped variants, whatever suffix they carry.
        for (String id : new String[] { "squiddy_leather_helmet", "squiddy_leather_boots_paper", "paintable_oak_plank" }) {
            assertFalse(EquippedVariantItems.isEquippedVariantEngineId("squidserversitems:" + id), id);
        }
        assertFalse(EquippedVariantItems.isEquippedVariantEngineId(null));
        // Block variants are told apart from items: a crafting table counts, a sword does not.
        assertTrue(EquippedVariantItems.isEquippedVariantBlockEngineId("squidserversitems:squiddy_crafting_table_paper"));
        assertFalse(EquippedVariantItems.isEquippedVariantBlockEngineId("squidserversitems:squiddy_iron_sword"));
    }

    @Test
    void recipesResolveAndPolicyKeepsListComplete() {
        Set<String> paths = new HashSet<>();
        for (ShapelessRecipeSpec spec : EngineRecipes.SHAPELESS) {
            // Paths must be unique across shapeless and smithing recipes, since the same set is
            // reused below, and every shapeless ingredient is a vanilla id.
            assertTrue(paths.add(spec.recipePath()), spec.recipePath());
            assertTrue(InternalRegistry.get(spec.resultItemId()) != null, spec.resultItemId());
            assertTrue(spec.ingredientItemIds().stream().allMatch(i -> i.startsWith("minecraft:")), spec.recipePath());
        }
        ShapelessRecipeSpec gold = EngineRecipes.SHAPELESS.stream()
                .filter(s -> s.resultItemId().equals("squidserversitems:squiddy_gold_sword")).findFirst().orElseThrow();
        // Ingredient order is kept as declared: the gold sword recipe lists the golden sword
        // first.
        assertEquals("minecraft:golden_sword", gold.ingredientItemIds().get(0));
        assertTrue(paths.contains("squiddy_crafting_table") && paths.contains("paintable_oak_plank"));
        // Adding to the same set also proves no smithing path repeats a shapeless one.
        for (SmithingTransformRecipeSpec spec : EngineRecipes.SMITHING_TRANSFORMS) {
            assertTrue(paths.add(spec.recipePath()), spec.recipePath());
            assertTrue(InternalRegistry.get(spec.baseItemId()) != null, spec.baseItemId());
            assertTrue(InternalRegistry.get(spec.resultItemId()) != null, spec.resultItemId());
            assertTrue(spec.resultItemId().startsWith("squidserversitems:squiddy_netherite_"), spec.resultItemId());
        }
        // Exactly seven smithing upgrades, each turning a registered base into a squiddy netherite
        // item.
        assertEquals(7, EngineRecipes.SMITHING_TRANSFORMS.size());
        assertTrue(((java.util.List<String>) EngineRecipes.legacyInkSquiddyShapelessRecipePaths()).contains("ink_netherite_sword"));

        // Turning planks off must leave the shapeless list the same size; plank recipes stay
        // listed and are skipped at match time instead.
        int before = EngineRecipes.SHAPELESS.size();
        EngineRecipePolicy off = EngineRecipePolicy.defaults();
        off.paintablePlanks = false;
        try {
            EngineRecipes.applyPolicy(off);
            assertFalse(EngineRecipes.paintablePlanksEnabled());
            assertEquals(before, EngineRecipes.SHAPELESS.size());
        } finally {
            // Restoring defaults in finally keeps the static policy from leaking into other tests
            // if an assertion fails.
            EngineRecipes.applyPolicy(EngineRecipePolicy.defaults());
        }
        assertTrue(EngineRecipes.paintablePlanksEnabled());
    }
}
