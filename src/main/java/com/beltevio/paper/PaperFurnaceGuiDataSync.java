/*
 * Pushes four furnace window properties to the player's open inventory view in a fixed order: burn
 * time, fuel total, cook time and cook total. It stops at the first property that
 * setWindowProperty reports as not applied, and ignores any exception. A null or offline player
 * receives nothing.
 */
package com.beltevio.paper;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/** Cook/burn + fuel total ticks for furnace-type windows (4 ints). */
public final class PaperFurnaceGuiDataSync {
    private PaperFurnaceGuiDataSync() {
    }

    public static void apply(Player player, int burn, int burnMax, int cook, int cookTotal) {
        if (player == null || !player.isOnline()) {
            return;
        }
        try {
            if (!player.setWindowProperty(InventoryView.Property.BURN_TIME, burn)) {
                return;
            }
            if (!player.setWindowProperty(InventoryView.Property.TICKS_FOR_CURRENT_FUEL, burnMax)) {
                return;
            }
            if (!player.setWindowProperty(InventoryView.Property.COOK_TIME, cook)) {
                return;
            }
            player.setWindowProperty(InventoryView.Property.TICKS_FOR_CURRENT_SMELTING, cookTotal);
        } catch (Throwable ignored) {
            // Failures to send window properties are ignored.
        }
    }
}
