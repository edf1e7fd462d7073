package com.beltevio.paper;

import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

/** While paintable planks are disabled for Geyser, picked-up paintable planks become vanilla planks. */
public final class PaperGeyserPaintablePickupListener implements Listener {

    private final squidserversitemsPaperPlugin plugin;

    public PaperGeyserPaintablePickupListener(squidserversitemsPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        Item itemEntity = event.getItem();
        // Null means the stack is not a paintable plank, or planks are not disabled.
        ItemStack vanilla = PaperPaintablePlankItemConversion.replacePaintablePlankWithVanilla(plugin, itemEntity.getItemStack());
        if (vanilla != null) {
            itemEntity.setItemStack(vanilla);
        }
    }
}
