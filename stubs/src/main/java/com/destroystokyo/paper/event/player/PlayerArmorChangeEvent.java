// Stand-in for the Paper server API, written for this project.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** Fired on the tick after a player's worn armor changed. */
public class PlayerArmorChangeEvent extends Event {
    public enum SlotType { HEAD, CHEST, LEGS, FEET }

    private final Player player;
    private final SlotType slotType;
    private final ItemStack oldItem, newItem;

    public PlayerArmorChangeEvent(Player player, SlotType slotType, ItemStack oldItem, ItemStack newItem) {
        this.player = player;
        this.slotType = slotType;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public Player getPlayer() { return player; }
    public SlotType getSlotType() { return slotType; }
}
