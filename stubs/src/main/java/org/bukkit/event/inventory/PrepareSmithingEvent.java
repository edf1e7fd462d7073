// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** The smithing table's inputs changed; the result shown is settable. */
public class PrepareSmithingEvent extends Event {
    private final InventoryView view;

    public PrepareSmithingEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }
    public SmithingInventory getInventory() { return (SmithingInventory) view.getTopInventory(); }
    public ItemStack getResult() { return getInventory().getResult(); }
    public void setResult(ItemStack result) { getInventory().setResult(result); }
}
