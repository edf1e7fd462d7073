/*
 * Hands each joining player, and each inventory opened, to PaperPaintablePlankItemConversion,
 * which does the converting. The listener holds only the plugin it passes along and keeps no other
 * state.
 */
package com.beltevio.paper;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * While paintable planks are disabled for Geyser, turns the paintable planks a player carries or
 * opens into vanilla planks.
 */
public final class PaperGeyserPaintableInventoryListener implements Listener {

    private final squidserversitemsPaperPlugin plugin;

    public PaperGeyserPaintableInventoryListener(squidserversitemsPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        PaperPaintablePlankItemConversion.convertPlayerCarrying(plugin, event.getPlayer());
    }

    /**
     * An open that another handler cancelled is skipped. MONITOR runs this after every other
     * priority has decided, so only opens that go ahead get their planks converted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        PaperPaintablePlankItemConversion.convertInventory(plugin, event.getInventory());
    }
}
