// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
