/*
 * Watches armor-slot changes at monitor priority and, when the newly worn piece is a squiddy armor
 * material, lets the item-stack helper refresh its equippable asset id. The stack is written back
 * to the same slot only when that id differs from what was read before the refresh. The slot type
 * is switched on twice, once to fetch the worn piece and once to store it, so both switches must
 * cover the same four slots.
 */
package com.beltevio.paper;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** Refreshes the equippable look of squiddy armor when it is put on. */
public final class PaperSquiddyArmorEquipListener implements Listener {

    private final squidserversitemsPaperPlugin plugin;

    public PaperSquiddyArmorEquipListener(squidserversitemsPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onArmorChange(PlayerArmorChangeEvent event) {
        EntityEquipment eq = event.getPlayer().getEquipment();
        // A switch expression over the enum must be exhaustive, so no default is needed; a new
        // slot constant would stop this from compiling.
        ItemStack worn = switch (event.getSlotType()) {
            case HEAD -> eq.getHelmet();
            case CHEST -> eq.getChestplate();
            case LEGS -> eq.getLeggings();
            case FEET -> eq.getBoots();
        };
        if (worn == null || !PaperSquiddyArmorMaterials.isArmorMaterial(worn.getType())) {
            return;
        }
        String before = PaperItemStacks.readEquippableAssetId(worn);
        PaperItemStacks.refreshSquiddyArmorEquippableIfNeeded(plugin, worn);
        // The worn stack is only written back when its look changed.
        if (Objects.equals(before, PaperItemStacks.readEquippableAssetId(worn))) {
            return;
        }
        switch (event.getSlotType()) {
            case HEAD -> eq.setHelmet(worn);
            case CHEST -> eq.setChestplate(worn);
            case LEGS -> eq.setLeggings(worn);
            case FEET -> eq.setBoots(worn);
        }
    }
}
