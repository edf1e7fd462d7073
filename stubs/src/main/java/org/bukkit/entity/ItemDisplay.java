// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A display that draws an item. */
public class ItemDisplay extends Display {
    public enum ItemDisplayTransform { NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED }

    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    protected ItemDisplay(Location at) {
        super(at);
    }

    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
