// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

/** Kinds of inventory with their sizes. */
public enum InventoryType {
    CHEST(27), PLAYER(41), ENDER_CHEST(27), CRAFTING(5), WORKBENCH(10), FURNACE(3), SMITHING(4);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() { return size; }

    /** What part of a window a slot is. */
    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
