// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** The crafting grid changed and its result is being worked out. */
public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;
    private final InventoryView view;

    public PrepareItemCraftEvent(CraftingInventory inventory, InventoryView view) {
        this.inventory = inventory;
        this.view = view;
    }

    public CraftingInventory getInventory() { return inventory; }
    public InventoryView getView() { return view; }
}
