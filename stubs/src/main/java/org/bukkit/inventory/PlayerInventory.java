// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Slots 0-35 storage (0-8 hotbar; the main hand is slot 0), 36 boots, 37 leggings, 38 chestplate,
 * 39 helmet, 40 off hand.
 */
public class PlayerInventory extends Inventory implements EntityEquipment {
    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41);
    }

    @Override protected int storageSize() { return 36; }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    private ItemStack orAir(int slot) {
        ItemStack s = getItem(slot);
        return s == null ? new ItemStack(org.bukkit.Material.AIR) : s;
    }

    /**
     * The main hand is fixed to slot 0 here, unlike Paper, which uses the hotbar slot the player
     * has selected.
     */
    @Override public ItemStack getItemInMainHand() { return orAir(0); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(40); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setBoots(ItemStack item) { setItem(36, item); }
}
