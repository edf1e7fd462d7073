// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Slot 0 is the result, the rest the grid (4 for the player's own grid, 9 for a table). */
public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, type.getDefaultSize());
    }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack item) { setItem(0, item); }

    public ItemStack[] getMatrix() {
        ItemStack[] m = new ItemStack[getSize() - 1];
        for (int i = 0; i < m.length; i++) m[i] = getItem(i + 1);
        return m;
    }

    public void setMatrix(ItemStack[] matrix) {
        if (matrix.length > getSize() - 1) throw new IllegalArgumentException("Invalid inventory size; expected " + (getSize() - 1) + " or less");
        for (int i = 0; i < getSize() - 1; i++) setItem(i + 1, i < matrix.length ? matrix[i] : null);
    }
}
