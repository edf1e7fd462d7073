/*
 * Describes one armor piece by tier and slot and derives every name from their path suffixes: the
 * item id, the per-variant item model and equipment asset ids, and a worn texture that all slots
 * of a tier share. Static helpers work in the other direction. They strip a trailing paper or ice
 * suffix from a path, classify armor paths, and parse an engine id back into a tier and slot,
 * returning null when nothing matches. customModelData packs slot, tier and variant into one int.
 */
package com.beltevio.enginecore;

import com.beltevio.engineapi.MyPlayer;
import com.beltevio.engineapi.VariantTexturedItem;

import java.util.List;

/**
 * Server-side metadata for one Squiddy armor piece (tier × slot), with paper and ice variants.
 */
public class SquiddyArmor implements VariantTexturedItem {

    public static final List<String> VARIANT_KEYS = List.of("paper", "ice");

    private final SquiddyArmorTier tier;
    private final SquiddyArmorSlot slot;

    public SquiddyArmor(SquiddyArmorTier tier, SquiddyArmorSlot slot) {
        this.tier = tier;
        this.slot = slot;
    }

    public SquiddyArmorTier tier() {
        return tier;
    }

    public SquiddyArmorSlot slot() {
        return slot;
    }

    @Override
    public String getId() {
        // The id carries no variant suffix (squiddy_<tier>_<slot>); fromEngineId turns it back
        // into a tier and slot.
        return "squidserversitems:squiddy_" + tier.pathSuffix() + "_" + slot.pathSuffix();
    }

    @Override
    public String getVanillaReferenceId() {
        return tier.vanillaItemId(slot);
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
        return "squidserversitems:item/" + itemAssetBasename(variantKey);
    }

    /**
     * Uses the same basename as the item model path but without the "item/" segment.
     */
    public String getEquipmentAssetId(String variantKey) {
        return "squidserversitems:" + itemAssetBasename(variantKey);
    }

    /** Texture id for the worn armor of this tier and variant. */
    public String wearTextureId(String variantKey) {
        return "squidserversitems:" + wearAssetBasename(variantKey);
    }

    /** e.g. squiddy_diamond_helmet_paper (inventory icon). */
    public String itemAssetBasename(String variantKey) {
        return "squiddy_" + tier.pathSuffix() + "_" + slot.pathSuffix() + "_" + variantKey;
    }

    /** e.g. squiddy_diamond_paper (shared by all slots of a tier). */
    public String wearAssetBasename(String variantKey) {
        return "squiddy_" + tier.pathSuffix() + "_" + variantKey;
    }

    /** Custom model data derived from slot, tier and variant (ice adds one). */
    public static int customModelData(SquiddyArmorTier tier, SquiddyArmorSlot slot, String variantKey) {
        // Only "ice", in any letter case, adds one; "paper" and any unknown key add nothing.
        // Trace: slot ordinal 1, tier ordinal 3, ice gives 190700 + 14 + 6 + 1 = 190721. With a
        // stride of 14 per slot and 2 per tier, values stay distinct only while there are at most
        // seven tiers.
        int v = "ice".equalsIgnoreCase(variantKey) ? 1 : 0;
        return 190_700 + slot.ordinal() * 14 + tier.ordinal() * 2 + v;
    }

    public static boolean supportsEquippedVariants(SquiddyArmorTier tier) {
        // Only the leather tier returns false; every other tier returns true.
        return tier != SquiddyArmorTier.LEATHER;
    }

    public static boolean isArmorEnginePath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        // The variant suffix is stripped first so that "..._helmet_paper" is recognised. Only the
        // ending is checked, so no squiddy prefix is needed.
        String base = stripEquippedVariantSuffix(path);
        return base.endsWith("_helmet")
                || base.endsWith("_chestplate")
                || base.endsWith("_leggings")
                || base.endsWith("_boots");
    }

    public static String stripEquippedVariantSuffix(String path) {
        if (path == null || path.isBlank()) {
            return path;
        }
        // A suffix is removed only when what remains ends in a slot word. That leaves a wear
        // basename such as "squiddy_diamond_paper" unchanged, while "squiddy_diamond_helmet_ice"
        // becomes "squiddy_diamond_helmet". Null or blank input is returned as it is.
        for (String variant : VARIANT_KEYS) {
            String suffix = "_" + variant;
            if (path.endsWith(suffix)) {
                String base = path.substring(0, path.length() - suffix.length());
                if (base.endsWith("_helmet")
                        || base.endsWith("_chestplate")
                        || base.endsWith("_leggings")
                        || base.endsWith("_boots")) {
                    return base;
                }
            }
        }
        return path;
    }

    /** True for leather-tier squiddy armor paths. */
    public static boolean isLeatherArmorEnginePath(String path) {
        // The caller must pass a non-null path, because startsWith runs before the null check in
        // isArmorEnginePath; isLeatherArmorEngineId guards this.
        return path.startsWith("squiddy_leather_") && isArmorEnginePath(path);
    }

    public static boolean isLeatherArmorEngineId(String engineId) {
        if (engineId == null || engineId.isBlank()) {
            return false;
        }
        int colon = engineId.indexOf(':');
        // The namespace is dropped at the first colon, so namespaced and bare ids both work.
        String path = colon >= 0 ? engineId.substring(colon + 1) : engineId;
        return isLeatherArmorEnginePath(path);
    }

    public static SquiddyArmor fromEngineId(String engineId) {
        // Requires the exact namespace and squiddy prefix, so a bare path returns null.
        if (engineId == null || !engineId.startsWith("squidserversitems:squiddy_")) {
            return null;
        }
        String rest = stripEquippedVariantSuffix(engineId.substring("squidserversitems:squiddy_".length()));
        // Tiers are tried in declaration order. A tier matches only if the rest after its prefix
        // equals a slot suffix exactly; otherwise the loop moves on to the next tier. Example:
        // "diamond_helmet_ice" is stripped to "diamond_helmet", which gives tier diamond and slot
        // helmet.
        for (SquiddyArmorTier tier : SquiddyArmorTier.values()) {
            String prefix = tier.pathSuffix() + "_";
            if (rest.startsWith(prefix)) {
                String slotPart = rest.substring(prefix.length());
                for (SquiddyArmorSlot slot : SquiddyArmorSlot.values()) {
                    if (slot.pathSuffix().equals(slotPart)) {
                        return new SquiddyArmor(tier, slot);
                    }
                }
            }
        }
        // Also reached for squiddy ids that are not armor, such as swords or axes.
        return null;
    }

    @Override
    public void onInteract(MyPlayer player) {
    }
}
