// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** An open window: a top inventory over the player's own. */
public class InventoryView {
    /** Window values a furnace shows as progress bars. */
    public enum Property {
        BURN_TIME, TICKS_FOR_CURRENT_FUEL, COOK_TIME, TICKS_FOR_CURRENT_SMELTING;

        public InventoryType getType() { return InventoryType.FURNACE; }
    }

    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public InventoryType getType() { return top.getType(); }
    /** The inventory a raw window slot belongs to: the top one first, then the player's. */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < 0 ? null : rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** A raw window slot as a slot of its inventory (the player's rows follow the top, hotbar last). */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int s = rawSlot - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }

    public ItemStack getCursor() { return player.getItemOnCursor(); }
    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
}
