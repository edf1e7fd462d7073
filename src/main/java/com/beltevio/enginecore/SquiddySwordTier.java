package com.beltevio.enginecore;

/**
 * Squiddy sword tiers. The order is fixed: custom model data is 190000 + ordinal * 3 + variant.
 * Sword paths spell the gold tier "gold".
 */
public enum SquiddySwordTier {
    WOODEN("wooden", "minecraft:wooden_sword"),
    STONE("stone", "minecraft:stone_sword"),
    IRON("iron", "minecraft:iron_sword"),
    GOLD("gold", "minecraft:golden_sword"),
    DIAMOND("diamond", "minecraft:diamond_sword"),
    NETHERITE("netherite", "minecraft:netherite_sword"),
    COPPER("copper", "minecraft:copper_sword");

    private final String pathSuffix;
    private final String vanillaItemId;

    SquiddySwordTier(String pathSuffix, String vanillaItemId) {
        this.pathSuffix = pathSuffix;
        this.vanillaItemId = vanillaItemId;
    }

    public String pathSuffix() {
        return pathSuffix;
    }

    public String vanillaItemId() {
        return vanillaItemId;
    }
}
