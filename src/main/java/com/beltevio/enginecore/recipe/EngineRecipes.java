package com.beltevio.enginecore.recipe;

import com.beltevio.enginecore.BlockRegistry;
import com.beltevio.enginecore.PaintablePlankBlock;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySwordTier;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's recipes.
 * <ul>
 * <li>{@code squiddy_<tier>_<sword|axe|pickaxe>}: the vanilla tool + an ink sac gives the squiddy
 * tool (wear is copied from the tool).</li>
 * <li>{@code squiddy_crafting_table}: a crafting table + an ink sac gives a squiddy crafting table.</li>
 * <li>{@code paintable_<wood>_plank}: the wood's planks + paper gives a paintable plank.</li>
 * <li>Smithing {@code squiddy_netherite_<x>_smithing}: netherite upgrade of {@code squiddy_diamond_<x>}
 * for the sword, axe, pickaxe and the four armor pieces.</li>
 * </ul>
 */
public final class EngineRecipes {

    private static final String NS = "squidserversitems:";

    public static final List<ShapelessRecipeSpec> SHAPELESS = shapeless();
    public static final List<SmithingTransformRecipeSpec> SMITHING_TRANSFORMS = smithingTransforms();

    private static volatile EngineRecipePolicy policy = EngineRecipePolicy.defaults();

    private EngineRecipes() {
    }

    private static List<ShapelessRecipeSpec> shapeless() {
        List<ShapelessRecipeSpec> out = new ArrayList<>();
        for (SquiddySwordTier t : SquiddySwordTier.values()) {
            out.add(inked("squiddy_" + t.pathSuffix() + "_sword", t.vanillaItemId()));
        }
        for (SquiddyAxeTier t : SquiddyAxeTier.values()) {
            out.add(inked("squiddy_" + t.pathSuffix() + "_axe", t.vanillaItemId()));
        }
        for (SquiddyPickaxeTier t : SquiddyPickaxeTier.values()) {
            out.add(inked("squiddy_" + t.pathSuffix() + "_pickaxe", t.vanillaItemId()));
        }
        out.add(new ShapelessRecipeSpec("squiddy_crafting_table",
                List.of("minecraft:crafting_table", "minecraft:ink_sac"), BlockRegistry.squiddyCraftingTableByVariant(null).getId(), 1));
        for (PaintablePlankBlock plank : BlockRegistry.PAINTABLE_PLANKS) {
            out.add(new ShapelessRecipeSpec(plank.getId().substring(NS.length()),
                    List.of(plank.getVanillaReferenceId(), "minecraft:paper"), plank.getId(), 1));
        }
        return List.copyOf(out);
    }

    private static ShapelessRecipeSpec inked(String path, String vanillaToolId) {
        return new ShapelessRecipeSpec(path, List.of(vanillaToolId, "minecraft:ink_sac"), NS + path, 1);
    }

    private static List<SmithingTransformRecipeSpec> smithingTransforms() {
        List<String> kinds = new ArrayList<>(List.of("sword", "axe", "pickaxe"));
        for (SquiddyArmorSlot slot : SquiddyArmorSlot.values()) {
            kinds.add(slot.pathSuffix());
        }
        return kinds.stream().map(k -> new SmithingTransformRecipeSpec(
                "squiddy_netherite_" + k + "_smithing", NS + "squiddy_diamond_" + k, NS + "squiddy_netherite_" + k)).toList();
    }

    /** Keys of the older ink recipes ({@code ink_<tier>_<tool>}), removed on enable and disable. */
    public static Iterable<String> legacyInkSquiddyShapelessRecipePaths() {
        return SHAPELESS.stream()
                .map(ShapelessRecipeSpec::recipePath)
                .filter(p -> p.startsWith("squiddy_") && !p.equals("squiddy_crafting_table"))
                .map(p -> "ink_" + p.substring("squiddy_".length()))
                .toList();
    }

    /** SHAPELESS stays complete; the crafting matcher asks {@link #paintablePlanksEnabled()}. */
    public static void applyPolicy(EngineRecipePolicy p) {
        policy = p;
    }

    public static boolean paintablePlanksEnabled() {
        return policy.paintablePlanks;
    }
}
