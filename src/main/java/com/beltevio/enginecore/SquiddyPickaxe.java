/*
 * Describes one pickaxe tier, with its item id and one item model path per variant key taken from
 * the tier's path suffix. All variants share the id, and the vanilla reference comes from the
 * tier.
 */
package com.beltevio.enginecore;

import com.beltevio.engineapi.MyPlayer;
import com.beltevio.engineapi.VariantTexturedItem;

import java.util.List;

/**
 * Server-side metadata for one Squiddy pickaxe tier, with squid, royal and paper model variants.
 */
public class SquiddyPickaxe implements VariantTexturedItem {

    public static final List<String> VARIANT_KEYS = List.of("squid", "royal", "paper");

    private final SquiddyPickaxeTier tier;

    public SquiddyPickaxe(SquiddyPickaxeTier tier) {
        this.tier = tier;
    }

    public SquiddyPickaxeTier getTier() {
        return tier;
    }

    @Override
    public String getId() {
        return "squidserversitems:squiddy_" + tier.pathSuffix() + "_pickaxe";
    }

    @Override
    public String getVanillaReferenceId() {
        // Falls back to minecraft:iron_pickaxe when the tier has no vanilla id; the sword and axe
        // pass the tier's value through without a fallback.
        return tier.vanillaItemId() != null ? tier.vanillaItemId() : "minecraft:iron_pickaxe";
    }

    @Override
    public String getCreativeTabId() {
        return "minecraft:tools_and_utilities";
    }

    @Override
    public List<String> getVariantKeys() {
        return VARIANT_KEYS;
    }

    @Override
    public String getPolymerItemModelPath(String variantKey) {
        // The variant key is appended as given, e.g. "paper" gives
        // squidserversitems:item/squiddy_<tier>_pickaxe_paper.
        return "squidserversitems:item/squiddy_" + tier.pathSuffix() + "_pickaxe_" + variantKey;
    }

    @Override
    public void onInteract(MyPlayer player) {
        // Default no-op.
    }
}
