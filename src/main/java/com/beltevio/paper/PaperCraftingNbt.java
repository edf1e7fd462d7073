/*
 * Copies item condition from one stack to another, with copyMetaWearFrom as the shared base that
 * moves damage, enchantments, repair cost and unbreakable through ItemMeta. The armor helpers then
 * layer trim, dyed color and equippable on top through Paper's data component API. That API is
 * reached only by reflection, and every reflective failure is swallowed, leaving the destination
 * without that part. Trim tries three routes in turn: copyDataFrom, then any matching setData
 * overload, then ArmorMeta. mergeSwordIngredientOntoResult is the crafting entry point: it finds
 * the vanilla tool among the grid ingredients and sends it through copyToolWearFrom.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.recipe.ShapelessRecipeSpec;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.jetbrains.annotations.Nullable;

/** Copies tool and armor wear, enchantments and selected data components between item stacks. */
public final class PaperCraftingNbt {

    private PaperCraftingNbt() {
    }

    /**
     * Unlike the armor helpers, this one requires the same material, so a diamond sword's wear
     * only lands on a stack that is also a diamond sword.
     */
    public static void copyToolWearFrom(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        if (source.getType() != dest.getType()) {
            return;
        }
        copyMetaWearFrom(source, dest);
    }

    /**
     * Copies damage, enchantments, repair cost, unbreakable, trim, dyed color and the {@code EQUIPPABLE} component.
     */
    public static void copyArmorWearFrom(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        copyMetaWearFrom(source, dest);
        copyTrimComponent(source, dest);
        copyDyedColorComponent(source, dest);
        copyEquippableComponent(source, dest);
    }

    /**
     * Same as {@link #copyArmorWearFrom} minus {@code EQUIPPABLE}: damage/enchants, then trim, then dyed color.
     */
    public static void copySquiddyArmorWearFrom(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        copyMetaWearFrom(source, dest);
        copyTrimComponent(source, dest);
        copyDyedColorComponent(source, dest);
    }

    /**
     * Copies only trim and dyed color, for use after {@code EQUIPPABLE} has been assigned.
     */
    public static void copySquiddyArmorTrimAndDyedAfterEquippable(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        copyTrimComponent(source, dest);
        copyDyedColorComponent(source, dest);
    }

    /** Copies the {@code DYED_COLOR} data component via reflection. */
    private static void copyDyedColorComponent(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        // Any failure, including a missing class or method, leaves the destination untouched.
        try {
            Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
            Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
            Object dyedType = types.getField("DYED_COLOR").get(null);
            Method getData = ItemStack.class.getMethod("getData", valued);
            Object dyed = getData.invoke(source, dyedType);
            // A source with no dyed color leaves any existing color on the destination as it is.
            if (dyed == null) {
                return;
            }
            // setData's value parameter is generic, so it is looked up by its erased type.
            Method setData = ItemStack.class.getMethod("setData", valued, Object.class);
            setData.invoke(dest, dyedType, dyed);
        } catch (Throwable ignored) {
            // Data component API unavailable.
        }
    }

    public static void copyMetaWearFrom(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        // A source without meta copies nothing, and the destination keeps its own damage and
        // enchantments.
        if (!source.hasItemMeta()) {
            return;
        }
        ItemMeta baseMeta = source.getItemMeta();
        // getItemMeta hands back a copy, so changes only take effect through the setItemMeta call
        // at the end.
        ItemMeta outMeta = dest.getItemMeta();
        if (outMeta == null) {
            return;
        }
        if (baseMeta instanceof Damageable dIn && outMeta instanceof Damageable dOut) {
            dOut.setDamage(dIn.getDamage());
        }
        for (Map.Entry<Enchantment, Integer> e : baseMeta.getEnchants().entrySet()) {
            // Passing true keeps levels above the vanilla maximum. Source enchantments are added
            // or overwrite the same enchantment, and the destination's other enchantments stay.
            outMeta.addEnchant(e.getKey(), e.getValue(), true);
        }
        if (baseMeta instanceof Repairable rIn && outMeta instanceof Repairable rOut) {
            rOut.setRepairCost(rIn.getRepairCost());
        }
        // Unbreakable is only ever switched on here, never cleared.
        if (baseMeta.isUnbreakable()) {
            outMeta.setUnbreakable(true);
        }
        dest.setItemMeta(outMeta);
    }

    /** Copies the {@code EQUIPPABLE} data component via reflection. */
    private static void copyEquippableComponent(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        try {
            Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
            Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
            Class<?> equippableClass = Class.forName("io.papermc.paper.datacomponent.item.Equippable");
            Object equippableType = types.getField("EQUIPPABLE").get(null);
            Method getData = ItemStack.class.getMethod("getData", valued);
            Object equippable = getData.invoke(source, equippableType);
            if (equippable == null) {
                return;
            }
            // Unlike dyed color, setData here is looked up with Equippable as the exact value
            // type.
            Method setData = ItemStack.class.getMethod("setData", valued, equippableClass);
            setData.invoke(dest, equippableType, equippable);
        } catch (Throwable ignored) {
            // Data component API unavailable.
        }
    }

    /**
     * Prefers the {@code TRIM} data component; falls back to {@link org.bukkit.inventory.meta.trim.ArmorTrim}
     * on the armor meta when the component path does not apply.
     */
    private static void copyTrimComponent(@Nullable ItemStack source, ItemStack dest) {
        if (source == null || dest == null || source.getType().isAir() || dest.getType().isAir()) {
            return;
        }
        // When the component route reports a trim on the destination, the meta route is skipped.
        if (copyTrimViaDataComponents(source, dest)) {
            return;
        }
        copyTrimViaArmorMeta(source, dest);
    }

    /**
     * Copies {@code TRIM} with {@code copyDataFrom} restricted to that type, then falls back to any two-argument
     * {@code setData} overload. Returns whether the destination ends up with a trim.
     */
    private static boolean copyTrimViaDataComponents(ItemStack source, ItemStack dest) {
        try {
            Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
            Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
            Object trimType = types.getField("TRIM").get(null);
            try {
            Method copyDataFrom =
                    ItemStack.class.getMethod("copyDataFrom", ItemStack.class, Predicate.class);
            // Limits copyDataFrom to the TRIM type, so no other component is copied.
            Predicate<Object> trimOnly = t -> trimType.equals(t);
            copyDataFrom.invoke(dest, source, trimOnly);
            Method getData = ItemStack.class.getMethod("getData", valued);
            // Success is judged by the destination having a trim afterwards. Otherwise control
            // falls through to the setData route.
            if (getData.invoke(dest, trimType) != null) {
                return true;
            }
            } catch (NoSuchMethodException ignored) {
                // copyDataFrom unavailable; setData is the remaining path.
            }
            // Reached when copyDataFrom is absent or left no trim on the destination.
            Method getData = ItemStack.class.getMethod("getData", valued);
            Object trim = getData.invoke(source, trimType);
            if (trim == null) {
                return false;
            }
            // Tries each public two-argument setData whose first parameter is the valued type. An
            // overload whose value type does not fit throws IllegalArgumentException, and the next
            // one is tried.
            for (Method setData : ItemStack.class.getMethods()) {
                if (!"setData".equals(setData.getName()) || setData.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] params = setData.getParameterTypes();
                if (params[0] != valued) {
                    continue;
                }
                try {
                    setData.invoke(dest, trimType, trim);
                    if (getData.invoke(dest, trimType) != null) {
                        return true;
                    }
                } catch (IllegalArgumentException ignored) {
                    // Overload does not accept this value; try the next one.
                }
            }
        } catch (Throwable ignored) {
            // linkage or API drift
        }
        // False hands control to the ArmorMeta fallback.
        return false;
    }

    private static void copyTrimViaArmorMeta(ItemStack source, ItemStack dest) {
        // Both stacks need meta, and both must be ArmorMeta, before a trim can be read and
        // written.
        if (!source.hasItemMeta() || !dest.hasItemMeta()) {
            return;
        }
        try {
            Class<?> armorMetaClass = Class.forName("org.bukkit.inventory.meta.ArmorMeta");
            if (!armorMetaClass.isInstance(source.getItemMeta()) || !armorMetaClass.isInstance(dest.getItemMeta())) {
                return;
            }
            ItemMeta srcMeta = source.getItemMeta();
            ItemMeta destMeta = dest.getItemMeta();
            if (!(boolean) armorMetaClass.getMethod("hasTrim").invoke(srcMeta)) {
                return;
            }
            Object trim = armorMetaClass.getMethod("getTrim").invoke(srcMeta);
            armorMetaClass.getMethod("setTrim", Class.forName("org.bukkit.inventory.meta.trim.ArmorTrim"))
                    .invoke(destMeta, trim);
            // The trim only reaches the destination once its meta copy is written back.
            dest.setItemMeta(destMeta);
        } catch (Throwable ignored) {
            // ArmorTrim not available or API drift
        }
    }

    /**
     * Copies wear from the vanilla tool ingredient found in the grid onto a crafted Squiddy sword, axe or pickaxe.
     */
    public static void mergeSwordIngredientOntoResult(ItemStack result, ShapelessRecipeSpec spec, ItemStack[] matrix) {
        // Only results whose id starts with squidserversitems:squiddy_ and ends in _sword, _axe or
        // _pickaxe qualify, for example squidserversitems:squiddy_iron_sword. Any other result is
        // left alone.
        if (spec == null || matrix == null) {
            return;
        }
        String rid = spec.resultItemId();
        if (!rid.startsWith("squidserversitems:squiddy_")) {
            return;
        }
        if (!rid.endsWith("_sword") && !rid.endsWith("_axe") && !rid.endsWith("_pickaxe")) {
            return;
        }
        ItemStack base = findTierToolInMatrix(spec, matrix);
        // A tool without meta is skipped, since it has no wear to copy.
        if (base == null || base.getType().isAir() || !base.hasItemMeta()) {
            return;
        }
        copyToolWearFrom(base, result);
    }

    @Nullable
    private static ItemStack findTierToolInMatrix(ShapelessRecipeSpec spec, ItemStack[] matrix) {
        // Takes the first ingredient id that is a minecraft tool, for example minecraft:iron_axe,
        // resolves it to a Material, and returns the first grid stack of that material in matrix
        // order.
        Material want = null;
        for (String id : spec.ingredientItemIds()) {
            if (id != null && id.startsWith("minecraft:")
                    && (id.endsWith("_sword") || id.endsWith("_axe") || id.endsWith("_pickaxe"))) {
                want = PaperMaterials.fromMinecraftId(id);
                break;
            }
        }
        // Null when no ingredient is a vanilla tool or its id does not resolve to a material.
        if (want == null) {
            return null;
        }
        for (ItemStack s : matrix) {
            if (s != null && !s.getType().isAir() && s.getType() == want) {
                return s;
            }
        }
        return null;
    }
}
