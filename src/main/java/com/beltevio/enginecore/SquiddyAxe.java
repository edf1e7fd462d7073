/*
 * Describes one axe tier, with the item id, the vanilla reference and the model paths all taken
 * from the tier. All variants share a single item id, and each variant key gets its own item model
 * path.
 */
package com.beltevio.enginecore;

import com.beltevio.engineapi.MyPlayer;
import com.beltevio.engineapi.VariantTexturedItem;

import java.util.List;

/**
 * Server-side metadata for one Squiddy axe tier, with squid, royal and paper model variants.
 */
public class SquiddyAxe implements VariantTexturedItem {

    public static final List<String> VARIANT_KEYS = List.of("squid", "royal", "paper");

    private final SquiddyAxeTier tier;

    public SquiddyAxe(SquiddyAxeTier tier) {
        this.tier = tier;
    }

    public SquiddyAxeTier getTier() {
        return tier;
    }

    @Override
    public String getId() {
        return "squidserversitems:squiddy_" + tier.pathSuffix() + "_axe";
    }

    @Override
    public String getVanillaReferenceId() {
        return tier.vanillaItemId();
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
        // For example, variant "royal" gives squidserversitems:item/squiddy_<tier>_axe_royal. The
        // key is not checked against VARIANT_KEYS.
        return "squidserversitems:item/squiddy_" + tier.pathSuffix() + "_axe_" + variantKey;
    }

    @Override
    public void onInteract(MyPlayer player) {
        // Default no-op.
    }
}
