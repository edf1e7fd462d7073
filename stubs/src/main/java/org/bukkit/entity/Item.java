// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(Location at, ItemStack stack) {
        super(at);
        this.stack = stack.clone();
    }

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
