/*
 * Resolves a stack's custom model data number to a registered custom item, and only accepts a
 * match when the stack's base material fits what the number encodes. tryResolveItem reads the
 * number and tries the PaperSquiddyModelData decoders in a fixed order: crafting table, furnace,
 * armor, sword, axe, pickaxe. The private material helpers turn a decoded tier, and for armor a
 * slot, into the vanilla material the stack must have. Copper tiers are looked up by name at
 * runtime and fall back to iron. Registry lookups use ids shaped like
 * squidserversitems:squiddy_<tier>_<kind>.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.BlockRegistry;
import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyArmorTier;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySwordTier;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Map Squiddy CMD encodings to {@link CustomItem} {@code squidserversitems:*} ids only when CMD family and base {@link Material} agree.
 */
public final class PaperSquiddyCmdInference {

    private PaperSquiddyCmdInference() {}

    /**
     * Returns null for a null stack, a stack without meta or custom model data, or a number that
     * no decoder accepts for the stack's material. The order of the checks below matters: some
     * families fall through to the next decoder on a mismatch, and others stop at once.
     */
    @Nullable
    public static CustomItem tryResolveItem(@Nullable ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasCustomModelData()) {
            return null;
        }
        int cmd = meta.getCustomModelData();

        // A crafting-table stack is only ever judged by the crafting-table decoder. If that
        // decoder rejects the number, the method ends with null and never tries armor or tools.
        if (stack.getType() == Material.CRAFTING_TABLE) {
            String vk = PaperSquiddyModelData.decodeCraftingTableVariant(cmd);
            if (vk != null) {
                return BlockRegistry.squiddyCraftingTableByVariant(vk);
            }
            return null;
        }

        // A furnace whose number does not decode as a furnace is not rejected here. It continues
        // to the armor and tool decoders below.
        if (stack.getType() == Material.FURNACE) {
            PaperSquiddyModelData.FurnaceCmd f = PaperSquiddyModelData.decodeFurnace(cmd);
            if (f != null) {
                return InternalRegistry.get("squidserversitems:squiddy_furnace_" + f.variantKey());
            }
        }

        // An armor number on the wrong base material does not return null. It falls through, so
        // the same number can still be claimed by the sword decoder.
        PaperSquiddyModelData.ArmorCmd armor = PaperSquiddyModelData.decodeArmor(cmd);
        if (armor != null) {
            Material expected = materialForArmor(armor.tier(), armor.slot());
            if (stack.getType() == expected) {
                return InternalRegistry.get(
                        "squidserversitems:squiddy_" + armor.tier().pathSuffix() + "_" + armor.slot().pathSuffix());
            }
        }

        // From here on, a decoded family with the wrong material ends the search with null, so axe
        // and pickaxe decoding is never reached for a number the sword decoder accepts.
        PaperSquiddyModelData.SwordCmd dec = PaperSquiddyModelData.decodeSword(cmd);
        if (dec != null) {
            Material expected = materialForSwordTier(dec.tier());
            if (stack.getType() != expected) {
                return null;
            }
            return InternalRegistry.get("squidserversitems:squiddy_" + dec.tier().pathSuffix() + "_sword");
        }

        PaperSquiddyModelData.AxeCmd axe = PaperSquiddyModelData.decodeAxe(cmd);
        if (axe != null) {
            Material expected = materialForAxeTier(axe.tier());
            if (stack.getType() != expected) {
                return null;
            }
            return InternalRegistry.get("squidserversitems:squiddy_" + axe.tier().pathSuffix() + "_axe");
        }

        PaperSquiddyModelData.PickaxeCmd px = PaperSquiddyModelData.decodePickaxe(cmd);
        if (px != null) {
            Material expected = materialForPickaxeTier(px.tier());
            if (stack.getType() != expected) {
                return null;
            }
            return InternalRegistry.get("squidserversitems:squiddy_" + px.tier().pathSuffix() + "_pickaxe");
        }
        return null;
    }

    /**
     * With copper, the name is matched at runtime. If the server has no COPPER_SWORD, a
     * copper-tier number only matches an iron sword stack.
     */
    private static Material materialForSwordTier(SquiddySwordTier tier) {
        return switch (tier) {
            case WOODEN -> Material.WOODEN_SWORD;
            case STONE -> Material.STONE_SWORD;
            case IRON -> Material.IRON_SWORD;
            case GOLD -> Material.GOLDEN_SWORD;
            case DIAMOND -> Material.DIAMOND_SWORD;
            case NETHERITE -> Material.NETHERITE_SWORD;
            case COPPER -> {
                Material m = Material.matchMaterial("COPPER_SWORD");
                yield m != null ? m : Material.IRON_SWORD;
            }
        };
    }

    /**
     * Copper falls back to the iron axe when COPPER_AXE is not a known material, as with swords.
     */
    private static Material materialForAxeTier(SquiddyAxeTier tier) {
        return switch (tier) {
            case WOODEN -> Material.WOODEN_AXE;
            case STONE -> Material.STONE_AXE;
            case IRON -> Material.IRON_AXE;
            case GOLD -> Material.GOLDEN_AXE;
            case DIAMOND -> Material.DIAMOND_AXE;
            case NETHERITE -> Material.NETHERITE_AXE;
            case COPPER -> {
                Material m = Material.matchMaterial("COPPER_AXE");
                yield m != null ? m : Material.IRON_AXE;
            }
        };
    }

    /**
     * Copper falls back to the iron pickaxe when COPPER_PICKAXE is not a known material.
     */
    private static Material materialForPickaxeTier(SquiddyPickaxeTier tier) {
        return switch (tier) {
            case WOODEN -> Material.WOODEN_PICKAXE;
            case STONE -> Material.STONE_PICKAXE;
            case IRON -> Material.IRON_PICKAXE;
            case GOLD -> Material.GOLDEN_PICKAXE;
            case DIAMOND -> Material.DIAMOND_PICKAXE;
            case NETHERITE -> Material.NETHERITE_PICKAXE;
            case COPPER -> {
                Material m = Material.matchMaterial("COPPER_PICKAXE");
                yield m != null ? m : Material.IRON_PICKAXE;
            }
        };
    }

    /**
     * The tier's vanilla id loses any minecraft: prefix and is uppercased before matching, so an
     * id like minecraft:iron_boots becomes IRON_BOOTS. An unresolved copper id retries once with
     * the iron tier. Any other unresolved tier, including iron reached that way, gives the diamond
     * piece for the same slot.
     */
    static Material materialForArmor(SquiddyArmorTier tier, SquiddyArmorSlot slot) {
        String id = tier.vanillaItemId(slot);
        Material m = Material.matchMaterial(id.replace("minecraft:", "").toUpperCase(Locale.ROOT));
        if (m != null) {
            return m;
        }
        if (tier == SquiddyArmorTier.COPPER) {
            return materialForArmor(SquiddyArmorTier.IRON, slot);
        }
        return switch (slot) {
            case HELMET -> Material.DIAMOND_HELMET;
            case CHESTPLATE -> Material.DIAMOND_CHESTPLATE;
            case LEGGINGS -> Material.DIAMOND_LEGGINGS;
            case BOOTS -> Material.DIAMOND_BOOTS;
        };
    }
}
