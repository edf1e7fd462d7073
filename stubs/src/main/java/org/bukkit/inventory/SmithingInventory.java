// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Slot 0 template, 1 base, 2 addition, 3 result. */
public class SmithingInventory extends Inventory {
    public SmithingInventory(InventoryHolder holder) {
        super(holder, InventoryType.SMITHING, 4);
    }

    public ItemStack getResult() { return getItem(3); }
    public void setResult(ItemStack item) { setItem(3, item); }
}
