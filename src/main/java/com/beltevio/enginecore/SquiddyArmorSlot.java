package com.beltevio.enginecore;

/** Armor slots, in custom model data order. */
public enum SquiddyArmorSlot {
    HELMET("helmet", "head"), CHESTPLATE("chestplate", "chest"), LEGGINGS("leggings", "legs"), BOOTS("boots", "feet");

    private final String pathSuffix;
    private final String equippableSlotName;

    SquiddyArmorSlot(String pathSuffix, String equippableSlotName) {
        this.pathSuffix = pathSuffix;
        this.equippableSlotName = equippableSlotName;
    }

    public String pathSuffix() {
        return pathSuffix;
    }

    /** Slot name of the equippable component: head, chest, legs, feet. */
    public String equippableSlotName() {
        return equippableSlotName;
    }
}
