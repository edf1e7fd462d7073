package com.beltevio.enginecore;

/** Squiddy axe tiers. The order is fixed: custom model data is 190300 + ordinal * 3 + variant. */
public enum SquiddyAxeTier {
    WOODEN("wooden"), STONE("stone"), IRON("iron"), GOLD("golden"), DIAMOND("diamond"), NETHERITE("netherite"),
    COPPER("copper");

    private final String pathSuffix;

    SquiddyAxeTier(String pathSuffix) {
        this.pathSuffix = pathSuffix;
    }

    public String pathSuffix() {
        return pathSuffix;
    }

    public String vanillaItemId() {
        return "minecraft:" + pathSuffix + "_axe";
    }
}
