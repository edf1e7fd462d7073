/*
 * Builds the output for netherite-upgrade smithing when the base item is one of this plugin's
 * custom items, so that it upgrades into the custom item named by a matching smithing-transform
 * recipe. onPrepareSmithing checks the template and addition slots first, then reads the base's
 * item id and variant from its persistent data. It scans EngineRecipes.SMITHING_TRANSFORMS, and
 * the first spec whose base id matches and whose result both resolves and builds a non-air stack
 * sets the event result. When no spec qualifies, the handler returns without touching the result,
 * so whatever the event already held stays.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.SquiddyArmor;
import com.beltevio.enginecore.recipe.EngineRecipes;
import com.beltevio.enginecore.recipe.SmithingTransformRecipeSpec;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class PaperSmithingListener implements Listener {

    private final Plugin plugin;

    public PaperSmithingListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority runs this after lower-priority handlers, so a result set here replaces
     * theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        SmithingInventory inv = event.getInventory();
        if (!isNetheriteUpgradeSmithing(inv)) {
            return;
        }

        // Slot 1 is the base, between the template (slot 0) and the addition (slot 2).
        ItemStack base = inv.getItem(1);
        if (base == null || base.getType().isAir() || !base.hasItemMeta()) {
            return;
        }

        ItemMeta meta = base.getItemMeta();
        if (meta == null) {
            return;
        }
        // A base with no plugin item id is a plain vanilla item, so vanilla smithing stays in
        // charge.
        String id = meta.getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id == null) {
            return;
        }
        String variant = meta.getPersistentDataContainer().get(PaperKeys.variant(plugin), PersistentDataType.STRING);

        for (SmithingTransformRecipeSpec spec : EngineRecipes.SMITHING_TRANSFORMS) {
            // Specs are matched by exact base id; several specs may share a base, and the loop
            // stops at the first that yields a usable stack.
            if (!spec.baseItemId().equals(id)) {
                continue;
            }

            // A result id that the registry cannot resolve skips to the next spec instead of
            // ending the search.
            CustomItem engineItem = PaperItemRegistry.resolveItem(spec.resultItemId());
            if (engineItem == null) {
                continue;
            }

            // Ensure stack identity (variant) is preserved on result.
            ItemStack prev = base.clone();
            // The variant is written only when it is non-blank and the clone already has meta.
            if (variant != null && !variant.isBlank()) {
                if (prev.hasItemMeta()) {
                    var pm = prev.getItemMeta();
                    pm.getPersistentDataContainer().set(PaperKeys.variant(plugin), PersistentDataType.STRING, variant);
                    prev.setItemMeta(pm);
                }
            }

            // The prepared clone of the base is handed to the item factory along with the resolved
            // item.
            ItemStack result = PaperItemStacks.create(plugin, engineItem, null, prev);
            if (result == null || result.getType().isAir()) {
                continue;
            }

            // Derives the vanilla netherite type from the id suffix, e.g. "foo_netherite_sword"
            // gives NETHERITE_SWORD. A new stack of that type then takes over the amount and meta,
            // because a stack's type cannot be changed in place.
            Material forced = smithingResultMaterial(spec.resultItemId());
            if (forced != null && result.getType() != forced) {
                ItemStack out = new ItemStack(forced, result.getAmount());
                if (result.hasItemMeta()) {
                    out.setItemMeta(result.getItemMeta());
                }
                result = out;
            }

            // Copy wear/damage from base; Squiddy armor also refreshes its equippable data.
            if (engineItem instanceof SquiddyArmor) {
                PaperCraftingNbt.copyArmorWearFrom(base, result);
                PaperItemStacks.refreshSquiddyArmorEquippableIfNeeded(plugin, result);
            } else {
                PaperCraftingNbt.copyMetaWearFrom(base, result);
            }

            event.setResult(result);
            return;
        }
    }

    /**
     * Requires both the upgrade template and a netherite ingot, with empty or air slots rejected.
     * The template is looked up by name, so a server without that material never matches.
     */
    private static boolean isNetheriteUpgradeSmithing(SmithingInventory inv) {
        Material upgradeTemplate = Material.matchMaterial("NETHERITE_UPGRADE_SMITHING_TEMPLATE");
        if (upgradeTemplate == null) {
            return false;
        }
        ItemStack template = inv.getItem(0);
        ItemStack addition = inv.getItem(2);
        return template != null && !template.getType().isAir() && template.getType() == upgradeTemplate
                && addition != null && !addition.getType().isAir() && addition.getType() == Material.NETHERITE_INGOT;
    }

    /**
     * Only the seven netherite tool and armor suffixes are mapped. Any other id, or null, gives
     * null, which leaves the built stack's type alone.
     */
    private static Material smithingResultMaterial(String resultItemId) {
        if (resultItemId == null) {
            return null;
        }
        if (resultItemId.endsWith("_netherite_sword")) {
            return Material.NETHERITE_SWORD;
        }
        if (resultItemId.endsWith("_netherite_axe")) {
            return Material.NETHERITE_AXE;
        }
        if (resultItemId.endsWith("_netherite_pickaxe")) {
            return Material.NETHERITE_PICKAXE;
        }
        if (resultItemId.endsWith("_netherite_helmet")) {
            return Material.NETHERITE_HELMET;
        }
        if (resultItemId.endsWith("_netherite_chestplate")) {
            return Material.NETHERITE_CHESTPLATE;
        }
        if (resultItemId.endsWith("_netherite_leggings")) {
            return Material.NETHERITE_LEGGINGS;
        }
        if (resultItemId.endsWith("_netherite_boots")) {
            return Material.NETHERITE_BOOTS;
        }
        return null;
    }
}
