/*
 * Describes one sword tier: the tier supplies the path suffix for the id and the model paths, and
 * also the vanilla reference item. Each of the three variant keys gets its own model, and all of
 * them share one item id.
 */
package com.beltevio.enginecore;

import com.beltevio.engineapi.MyPlayer;
import com.beltevio.engineapi.VariantTexturedItem;

import java.util.List;

/**
 * Server-side metadata for one Squiddy sword tier, with squid, royal and paper model variants.
 */
public class SquiddySword implements VariantTexturedItem {

    public static final List<String> VARIANT_KEYS = List.of("squid", "royal", "paper");

    private final SquiddySwordTier tier;

    public SquiddySword(SquiddySwordTier tier) {
        this.tier = tier;
    }

    public SquiddySwordTier getTier() {
        return tier;
    }

    @Override
    public String getId() {
        return "squidserversitems:squiddy_" + tier.pathSuffix() + "_sword";
    }

    @Override
    public String getVanillaReferenceId() {
        // Returned as given, so a tier without a vanilla id yields null here.
        return tier.vanillaItemId();
    }

    @Override
    public String getCreativeTabId() {
        return "minecraft:combat";
    }

    @Override
    public List<String> getVariantKeys() {
        return VARIANT_KEYS;
    }

    @Override
    public String getPolymerItemModelPath(String variantKey) {
        // The variant key is appended without checking it against VARIANT_KEYS.
        return "squidserversitems:item/squiddy_" + tier.pathSuffix() + "_sword_" + variantKey;
    }

    @Override
    public void onInteract(MyPlayer player) {
    }
}
