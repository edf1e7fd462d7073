// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A living entity with an inventory, a cursor and open windows. */
public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(null, InventoryType.ENDER_CHEST, 27);
    private final InventoryView ownView = new InventoryView(this, new CraftingInventory(this, InventoryType.CRAFTING));
    private InventoryView openView;
    private ItemStack cursor, itemInUse;
    private boolean handRaised;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(Location at, UUID uuid) {
        super(at, uuid);
    }

    public abstract String getName();

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public PlayerInventory getEquipment() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }

    /** The item being used (eaten, drawn, raised), or null. */
    public ItemStack getItemInUse() { return itemInUse; }

    public boolean isHandRaised() { return handRaised; }

    /** The open window; with none open, the player's own inventory and 2x2 grid. */
    public InventoryView getOpenInventory() { return openView != null ? openView : ownView; }

    /** Closes any open window first; InventoryOpenEvent may keep the new one shut (null). */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        InventoryView view = new InventoryView(this, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        return openView;
    }

    /** A crafting table window; without force there must be a table at the location. */
    public InventoryView openWorkbench(Location location, boolean force) {
        if (!force && (location == null || location.getBlock().getType() != Material.CRAFTING_TABLE)) return null;
        return openInventory(new CraftingInventory(null, InventoryType.WORKBENCH));
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
    }

    /** False when the open window has no such property. */
    public abstract boolean setWindowProperty(InventoryView.Property prop, int value);
}
