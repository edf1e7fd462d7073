/*
 * Maps a vanilla armor material to its SquiddyArmorTier, or to null for anything that is not
 * armor. Listed leather, chainmail, iron, golden, diamond and netherite pieces come from the
 * switch, and any other material falls through to a by-name copper check. isArmorMaterial is a
 * non-null test on that same mapping.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.SquiddyArmorTier;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/** Vanilla armor material → {@link SquiddyArmorTier}. */
public final class PaperSquiddyArmorMaterials {

    private PaperSquiddyArmorMaterials() {}

    @Nullable
    public static SquiddyArmorTier tierFromMaterial(Material m) {
        if (m == null) {
            return null;
        }
        return switch (m) {
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS -> SquiddyArmorTier.LEATHER;
            case CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS -> SquiddyArmorTier.CHAIN;
            case IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS -> SquiddyArmorTier.IRON;
            case GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS -> SquiddyArmorTier.GOLD;
            case DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS -> SquiddyArmorTier.DIAMOND;
            case NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS -> SquiddyArmorTier.NETHERITE;
            default -> tierFromCopperMaterial(m);
        };
    }

    @Nullable
    private static SquiddyArmorTier tierFromCopperMaterial(Material m) {
        Material helmet = Material.matchMaterial("COPPER_HELMET");
        if (helmet != null && m == helmet) {
            return SquiddyArmorTier.COPPER;
        }
        Material chest = Material.matchMaterial("COPPER_CHESTPLATE");
        if (chest != null && m == chest) {
            return SquiddyArmorTier.COPPER;
        }
        Material legs = Material.matchMaterial("COPPER_LEGGINGS");
        if (legs != null && m == legs) {
            return SquiddyArmorTier.COPPER;
        }
        Material boots = Material.matchMaterial("COPPER_BOOTS");
        if (boots != null && m == boots) {
            return SquiddyArmorTier.COPPER;
        }
        return null;
    }

    /**
     * True exactly when tierFromMaterial finds a tier, copper pieces included.
     */
    public static boolean isArmorMaterial(Material m) {
        return tierFromMaterial(m) != null;
    }
}
