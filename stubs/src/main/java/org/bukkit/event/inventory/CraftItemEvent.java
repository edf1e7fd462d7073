// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** A player takes the result of a crafting grid. */
public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot) {
        super(view, slotType, rawSlot);
    }

    @Override public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
