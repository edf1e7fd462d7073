// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player placed a block; the world already holds it. */
public class BlockPlaceEvent extends Event implements Cancellable {
    /**
     * This stub keeps no replaced block state, clicked-against block or build flag, unlike Paper's
     * BlockPlaceEvent.
     */
    private final Block placed;
    private final ItemStack itemInHand;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player, EquipmentSlot hand) {
        this.placed = placed;
        this.itemInHand = itemInHand;
        this.player = player;
        this.hand = hand;
    }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
