/*
 * Represents one crafting-table block for each texture variant. The constructor normalises and
 * validates the key, and the key then selects the id and the model path. Block and item both
 * reference the vanilla crafting table and use a full-block model. Interacting with the placed
 * block opens the 3×3 crafting screen through the player, while item use does nothing.
 */
package com.beltevio.enginecore;

import com.beltevio.engineapi.CustomBlock;
import com.beltevio.engineapi.CustomItem;
import com.beltevio.engineapi.MyPlayer;
import com.beltevio.engineapi.PolymerTexturedBlock;
import com.beltevio.engineapi.textures.TexturedBlockModelType;

import java.util.List;
import java.util.Locale;

/**
 * Custom full-block crafting table that opens the vanilla 3×3 crafting screen.
 */
public final class SquiddyCraftingTable implements CustomItem, CustomBlock, PolymerTexturedBlock {

    /** Supported texture variants. */
    public static final List<String> SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS =
            List.of("squid", "royal", "paper");

    private final String variantKey;

    public SquiddyCraftingTable(String variantKey) {
        if (variantKey == null || variantKey.isBlank()) {
            throw new IllegalArgumentException("variantKey");
        }
        // Trimming and lower-casing with Locale.ROOT turns " Royal " into "royal" whatever the
        // default locale is. Unknown keys throw, so every instance holds a listed key.
        String k = variantKey.trim().toLowerCase(Locale.ROOT);
        if (!SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.contains(k)) {
            throw new IllegalArgumentException("Unknown squiddy crafting table variant: " + variantKey);
        }
        this.variantKey = k;
    }

    public String variantKey() {
        return variantKey;
    }

    @Override
    public String getId() {
        return "squidserversitems:squiddy_crafting_table_" + variantKey;
    }

    @Override
    public String getVanillaReferenceBlockId() {
        return "minecraft:crafting_table";
    }

    @Override
    public String getVanillaReferenceId() {
        return "minecraft:crafting_table";
    }

    @Override
    public String getCreativeTabId() {
        return "minecraft:functional";
    }

    @Override
    public String getPolymerModelPath() {
        // The constructor admits only listed keys, so the default branch is reached only if a key
        // is added to the list without a case here. Adding a variant therefore needs both changes.
        return switch (variantKey) {
            case "squid" -> "squidserversitems:block/squiddy_crafting_table_squid";
            case "royal" -> "squidserversitems:block/squiddy_crafting_table_royal";
            case "paper" -> "squidserversitems:block/squiddy_crafting_table_paper";
            default -> throw new IllegalStateException(variantKey);
        };
    }

    @Override
    public TexturedBlockModelType getPolymerModelType() {
        return TexturedBlockModelType.FULL_BLOCK;
    }

    @Override
    public void onInteract(MyPlayer player) {
    }

    @Override
    public void onBlockInteract(MyPlayer player) {
        // Only block interaction opens a screen; onInteract, used for the item, is empty.
        player.openCraftingTable();
    }
}
