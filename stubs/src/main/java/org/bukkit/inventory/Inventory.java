// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/**
 * Slots of item stacks; an empty slot is null. getItem hands out the stored stack itself (changes
 * to it show in the inventory), setItem stores a copy.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, InventoryType type, int size) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public int getSize() { return slots.length; }

    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        return s == null || s.getType().isAir() || s.getAmount() <= 0 ? null : s;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** Storage slots addItem may fill. */
    protected int storageSize() { return slots.length; }

    /**
     * Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int rest = item.getAmount(), max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur != null && cur.isSimilar(item) && cur.getAmount() < max) {
                    int n = Math.min(rest, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + n);
                    rest -= n;
                }
            }
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(rest, max));
                    slots[s] = put;
                    rest -= put.getAmount();
                }
            }
            if (rest > 0) {
                ItemStack l = item.clone();
                l.setAmount(rest);
                left.put(i, l);
            }
        }
        return left;
    }
}
