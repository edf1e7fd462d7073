/*
 * Records paintable plank placements in chunk data and clears those records when a block is broken
 * or burned. On placement, the item's stored engine id must contain "paintable_" and end with
 * "_plank". Only then is the id written for the placed block and the plank manager asked to set up
 * runtime state. All handlers run at MONITOR priority and skip cancelled events, so they only act
 * on outcomes that stand.
 */
package com.beltevio.paper;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Records which engine block was placed (via item id on placement) and clears the record when
 * the block is broken or burned.
 */
public final class PaperCustomBlockTracker implements Listener {
    private final Plugin plugin;
    private final PaperPaintablePlankManager paintPlanks;

    public PaperCustomBlockTracker(Plugin plugin, PaperPaintablePlankManager paintPlanks) {
        this.plugin = plugin;
        this.paintPlanks = paintPlanks;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack stack = event.getItemInHand();
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        String id = meta.getPersistentDataContainer()
                .get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        // For example, "paintable_oak_plank" passes and "oak_plank" does not. Items with no stored
        // id are ignored.
        if (id == null || !id.contains("paintable_") || !id.endsWith("_plank")) {
            return;
        }
        Block block = event.getBlockPlaced();
        // The id is written to chunk data before runtime setup is requested for the block.
        PaperPlankChunkData.setEngineBlockId(plugin, block, id);
        paintPlanks.ensurePlankRuntime(block, true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // This runs for every broken block. Whether a record actually exists is left to
        // clearIfPresent.
        PaperPlankChunkData.clearIfPresent(plugin, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        PaperPlankChunkData.clearIfPresent(plugin, event.getBlock());
    }
}
