/*
 * Represents one furnace block for each variant. The key is normalised and validated at
 * construction and then fixes the id and two model paths, an unlit one and a lit one ending in
 * "_on". Block and item reference the vanilla furnace, and interacting with the placed block opens
 * the furnace GUI through the player.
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
 * Custom full-block furnace based on vanilla {@code minecraft:furnace}; {@link #onBlockInteract} opens the
 * vanilla furnace GUI. Each variant has an unlit model and a lit model ({@link #getPolymerModelPathOn()}).
 */
public final class SquiddyFurnace implements CustomItem, CustomBlock, PolymerTexturedBlock {

    public static final List<String> VARIANT_KEYS = List.of("squid", "royal", "paper", "ice");

    private final String variantKey;

    public SquiddyFurnace(String variantKey) {
        if (variantKey == null || variantKey.isBlank()) {
            throw new IllegalArgumentException("variantKey");
        }
        // Input such as "ICE" is stored as "ice"; a key not in the list throws, so the model paths
        // below always use a listed key.
        String k = variantKey.trim().toLowerCase(Locale.ROOT);
        if (!VARIANT_KEYS.contains(k)) {
            throw new IllegalArgumentException("Unknown squiddy furnace variant: " + variantKey);
        }
        this.variantKey = k;
    }

    public String variantKey() {
        return variantKey;
    }

    @Override
    public String getId() {
        return "squidserversitems:squiddy_furnace_" + variantKey;
    }

    @Override
    public String getVanillaReferenceBlockId() {
        return "minecraft:furnace";
    }

    @Override
    public String getVanillaReferenceId() {
        return "minecraft:furnace";
    }

    @Override
    public String getCreativeTabId() {
        return "minecraft:functional";
    }

    @Override
    public void onInteract(MyPlayer player) {
    }

    @Override
    public void onBlockInteract(MyPlayer player) {
        player.openFurnace();
    }

    /** Unlit model. */
    @Override
    public String getPolymerModelPath() {
        // Paths are built by concatenation, so a new key in VARIANT_KEYS needs only matching model
        // assets. For example, "ice" needs squiddy_furnace_ice and squiddy_furnace_ice_on.
        return "squidserversitems:block/squiddy_furnace_" + variantKey;
    }

    /** Lit model. */
    public String getPolymerModelPathOn() {
        return "squidserversitems:block/squiddy_furnace_" + variantKey + "_on";
    }

    @Override
    public TexturedBlockModelType getPolymerModelType() {
        return TexturedBlockModelType.FULL_BLOCK;
    }
}
