/*
 * Swaps paintable plank item stacks for plain vanilla block stacks while PaperGeyserIntegration
 * reports that paintable planks are disabled. replacePaintablePlankWithVanilla decides per stack
 * and returns null when nothing should change. convertInventory applies it slot by slot, and
 * convertPlayerCarrying sweeps the inventories a player can reach plus the cursor. Each entry
 * point rechecks the Geyser flag, so they do nothing while planks stay enabled.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomBlock;
import com.beltevio.enginecore.BlockRegistry;
import com.beltevio.enginecore.PaintablePlankBlock;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * When paintable planks are disabled for Geyser, convert paintable plank items to their vanilla reference block.
 */
public final class PaperPaintablePlankItemConversion {

    private PaperPaintablePlankItemConversion() {}

    /**
     * @return vanilla plank stack if {@code stack} is a paintable plank item, else null
     */
    public static @Nullable ItemStack replacePaintablePlankWithVanilla(final Plugin plugin, final ItemStack stack) {
        if (!PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            return null;
        }
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return null;
        }
        final ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return null;
        }
        // The item id comes from the stack's persistent data under the plugin's item id key;
        // stacks without it are left alone.
        final String id = meta.getPersistentDataContainer()
                .get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        // A cheap name filter runs before the registry lookup. An id like paintable_oak_plank
        // passes, while one ending in _planks does not.
        if (id == null || !id.contains("paintable_") || !id.endsWith("_plank")) {
            return null;
        }
        final CustomBlock cb = BlockRegistry.get(id);
        if (!(cb instanceof PaintablePlankBlock ppb)) {
            return null;
        }
        final Material mat =
                PaperMaterials.fromMinecraftId(ppb.getVanillaReferenceBlockId());
        if (mat == null) {
            return null;
        }
        // Only the material and amount carry over; the custom meta, including the item id, is not
        // put on the new stack.
        return new ItemStack(mat, stack.getAmount());
    }

    public static void convertInventory(final Plugin plugin, final Inventory inv) {
        if (!PaperGeyserIntegration.shouldDisablePaintablePlanks() || inv == null) {
            return;
        }
        for (int i = 0; i < inv.getSize(); i++) {
            final ItemStack s = inv.getItem(i);
            if (s == null || s.getType().isAir()) {
                continue;
            }
            final ItemStack r = replacePaintablePlankWithVanilla(plugin, s);
            if (r != null) {
                // Replacement happens in place at the same slot index, so the slot layout is kept.
                inv.setItem(i, r);
            }
        }
    }

    public static void convertPlayerCarrying(final Plugin plugin, final Player player) {
        if (!PaperGeyserIntegration.shouldDisablePaintablePlanks() || player == null || !player.isOnline()) {
            return;
        }
        final PlayerInventory inv = player.getInventory();
        convertInventory(plugin, inv);
        convertInventory(plugin, player.getEnderChest());
        final InventoryView open = player.getOpenInventory();
        if (open != null) {
            final Inventory top = open.getTopInventory();
            // The player's own inventory was already converted, so view halves equal to it are
            // skipped. The bottom half is also skipped when it equals the top, which avoids a
            // second pass.
            if (top != null && !top.equals(inv)) {
                convertInventory(plugin, top);
            }
            final Inventory bottom = open.getBottomInventory();
            if (bottom != null && !bottom.equals(inv) && !bottom.equals(top)) {
                convertInventory(plugin, bottom);
            }
        }
        final InventoryView view = player.getOpenInventory();
        if (view != null) {
            // The cursor item sits in no inventory slot, so it is converted separately.
            final ItemStack c = view.getCursor();
            final ItemStack r = replacePaintablePlankWithVanilla(plugin, c);
            if (r != null) {
                view.setCursor(r);
            }
        }
    }
}
