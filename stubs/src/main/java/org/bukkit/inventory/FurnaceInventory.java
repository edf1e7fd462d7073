// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Slot 0 smelting, 1 fuel, 2 result. */
public class FurnaceInventory extends Inventory {
    public FurnaceInventory(InventoryHolder holder) {
        super(holder, InventoryType.FURNACE, 3);
    }
}
