package com.beltevio.enginecore.variant;

import com.beltevio.enginecore.SquiddyArmor;

import org.jetbrains.annotations.Nullable;

/** Engine items whose look follows the player's account variant. */
public final class EquippedVariantItems {

    private static final String PREFIX = "squidserversitems:squiddy_";

    private EquippedVariantItems() {
    }

    /**
     * Squiddy swords, axes and pickaxes; squiddy armor of a tier with variants (not leather), with
     * or without a {@code _paper}/{@code _ice} suffix; squiddy crafting tables and furnaces.
     */
    public static boolean isEquippedVariantEngineId(@Nullable String engineId) {
        if (engineId == null || !engineId.startsWith(PREFIX)) {
            return false;
        }
        if (engineId.endsWith("_sword") || engineId.endsWith("_axe") || engineId.endsWith("_pickaxe")) {
            return true;
        }
        SquiddyArmor armor = SquiddyArmor.fromEngineId(engineId);
        if (armor != null) {
            return SquiddyArmor.supportsEquippedVariants(armor.tier());
        }
        return isEquippedVariantBlockEngineId(engineId);
    }

    /** Squiddy crafting tables and furnaces. */
    public static boolean isEquippedVariantBlockEngineId(String engineId) {
        return engineId != null
                && (engineId.startsWith(PREFIX + "crafting_table_") || engineId.startsWith(PREFIX + "furnace_"));
    }
}
