/*
 * Adapts a Bukkit player to the engine's MyPlayer interface, building item stacks through
 * PaperItemStacks and opening vanilla crafting and furnace screens.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.engineapi.MyPlayer;
import com.beltevio.enginecore.SquiddyCraftingTable;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class PaperPlayer implements MyPlayer {

    private final squidserversitemsPaperPlugin plugin;
    private final Player player;

    public PaperPlayer(final squidserversitemsPaperPlugin plugin, final Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public void giveItem(final CustomItem item) {
        final ItemStack stack;
        // Crafting tables of this type use a dedicated builder; every other item goes through the
        // generic create.
        if (item instanceof SquiddyCraftingTable sct) {
            stack = PaperItemStacks.squiddyCraftingTableExplicit(plugin, sct, player);
        } else {
            stack = PaperItemStacks.create(plugin, item, player);
        }
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        // addItem returns the leftovers keyed by slot. An empty map means everything fit;
        // otherwise stack is dropped at the player's location.
        final boolean roomLeft = player.getInventory()
                .addItem(stack)
                .isEmpty();
        if (!roomLeft) {
            player.getWorld().dropItemNaturally(player.getLocation(), stack);
        }
        // The item's interaction hook runs after delivery, whether the stack went to the inventory
        // or was dropped. It does not run when no stack was built.
        item.onInteract(this);
    }

    @Override
    public void openCraftingTable() {
        // A null location uses the player's position, and force opens the screen without a
        // workbench block there.
        player.openWorkbench(null, true);
    }

    @Override
    public void openFurnace() {
        player.openInventory(Bukkit.createInventory(null, InventoryType.FURNACE));
    }
}
