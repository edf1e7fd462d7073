package com.beltevio.enginecore;

/** Squiddy pickaxe tiers. The order is fixed: custom model data is 190400 + ordinal * 3 + variant. */
public enum SquiddyPickaxeTier {
    WOODEN("wooden"), STONE("stone"), IRON("iron"), GOLD("golden"), DIAMOND("diamond"), NETHERITE("netherite"),
    COPPER("copper");

    private final String pathSuffix;

    SquiddyPickaxeTier(String pathSuffix) {
        this.pathSuffix = pathSuffix;
    }

    public String pathSuffix() {
        return pathSuffix;
    }

    public String vanillaItemId() {
        return "minecraft:" + pathSuffix + "_pickaxe";
    }
}
