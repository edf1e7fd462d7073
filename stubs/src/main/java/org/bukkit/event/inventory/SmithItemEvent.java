// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;

/** A player takes the result of a smithing table. */
public class SmithItemEvent extends InventoryClickEvent {
    public SmithItemEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot) {
        super(view, slotType, rawSlot);
    }

    @Override public SmithingInventory getInventory() { return (SmithingInventory) super.getInventory(); }
}
