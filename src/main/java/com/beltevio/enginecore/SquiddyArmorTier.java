package com.beltevio.enginecore;

/** Squiddy armor tiers. The order is fixed: it feeds the armor custom model data. */
public enum SquiddyArmorTier {
    LEATHER("leather"), CHAIN("chainmail"), IRON("iron"), GOLD("golden"), DIAMOND("diamond"),
    NETHERITE("netherite"), COPPER("copper");

    private final String pathSuffix;

    SquiddyArmorTier(String pathSuffix) {
        this.pathSuffix = pathSuffix;
    }

    public String pathSuffix() {
        return pathSuffix;
    }

    /** e.g. {@code minecraft:chainmail_helmet}. */
    public String vanillaItemId(SquiddyArmorSlot slot) {
        return "minecraft:" + pathSuffix + "_" + slot.pathSuffix();
    }
}
