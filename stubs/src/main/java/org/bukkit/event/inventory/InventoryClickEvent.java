// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of an open window (raw slot numbers run over the top inventory, then the player's). */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot) {
        this.view = view;
        this.slotType = slotType;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public ItemStack getCursor() { return view.getCursor(); }

    /** The stack in the clicked slot, or null outside the window. */
    public ItemStack getCurrentItem() {
        Inventory inv = view.getInventory(rawSlot);
        return inv == null ? null : inv.getItem(view.convertSlot(rawSlot));
    }

    public void setCurrentItem(ItemStack item) {
        Inventory inv = view.getInventory(rawSlot);
        if (inv != null) inv.setItem(view.convertSlot(rawSlot), item);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
