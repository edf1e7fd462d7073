/*
 * Listens for item pickups by players and replaces the ground item's stack with a retagged copy
 * when PaperVariantInventoryRefresh returns one, so the picked-up items carry the updated tags.
 */
package com.beltevio.paper;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

/** Retags engine items picked up by players when needed, keeping the stack amount. */
public final class PaperSquiddyPickupListener implements Listener {
  /**
   * Plugin handle, passed through to the retag call.
   */
  private final squidserversitemsPaperPlugin plugin;

  public PaperSquiddyPickupListener(squidserversitemsPaperPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Runs at HIGHEST priority, after lower-priority listeners, and skips pickups that are already
   * cancelled.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onEntityPickup(EntityPickupItemEvent event) {
    // Pickups by non-player entities are left alone.
    if (!(event.getEntity() instanceof Player player)) {
      return;
    }
    Item itemEntity = event.getItem();
    ItemStack stack = itemEntity.getItemStack();
    if (stack == null || stack.getType().isAir()) {
      return;
    }
    ItemStack fixed = PaperVariantInventoryRefresh.retagEngineItemIfNeeded(plugin, player, stack);
    // A result that is the same instance as the input means no change was needed; the amount is
    // copied over so the replacement keeps the original count.
    if (fixed != stack && fixed != null && !fixed.getType().isAir()) {
      fixed.setAmount(stack.getAmount());
      itemEntity.setItemStack(fixed);
    }
  }
}
