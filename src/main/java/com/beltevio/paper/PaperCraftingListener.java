/*
 * Builds crafting-grid results for the engine's shapeless recipes and for vanilla tools and blocks
 * that the player has a variant for. The two HIGHEST-priority handlers make the same decision. The
 * preparing handler does it for the preview. The craft handler does it again from the current grid
 * when the item is taken, and keeps the stack amount the event already shows. An engine recipe
 * match always wins; vanilla replacement is tried only when no spec matches. The MONITOR handlers
 * run after that swap and read the final item to decide on a one-time intro message, tracked by a
 * flag in the player's persistent data.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySwordTier;
import com.beltevio.enginecore.recipe.ShapelessRecipeSpec;
import com.beltevio.enginecore.variant.EquippedVariantItems;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Applies engine shapeless recipes to crafting results and swaps vanilla sword, axe, pickaxe,
 * crafting table and furnace results for the player's Squiddy engine variant when one is selected.
 */
public final class PaperCraftingListener implements Listener {

    /**
     * Used to build persistent-data keys and passed to every stack builder and recipe matcher.
     */
    private final Plugin plugin;

    public PaperCraftingListener(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        CraftingInventory inv = event.getInventory();
        // A viewer that is not a Player leaves the result as the server computed it.
        if (!(event.getView().getPlayer() instanceof Player player)) {
            return;
        }
        ShapelessRecipeSpec spec = PaperShapelessRecipeMatch.match(inv.getMatrix(), plugin);
        if (spec != null) {
            ItemStack stack = PaperEngineStacks.craftResult(plugin, spec, player);
            // Copies damage, enchantments and similar wear from the vanilla tool in the grid onto
            // the engine result.
            PaperCraftingNbt.mergeSwordIngredientOntoResult(stack, spec, inv.getMatrix());
            inv.setResult(stack);
            return;
        }
        ItemStack cur = inv.getResult();
        ItemStack replaced = replaceVanillaCraftResultIfApplicable(player, cur);
        // This is a reference comparison: the replacement method returns the same stack when
        // nothing applies, so the result is only set when a new stack was built.
        if (replaced != cur) {
            inv.setResult(replaced);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraftItem(CraftItemEvent event) {
        CraftingInventory inv = event.getInventory();
        if (!(event.getView().getPlayer() instanceof Player player)) {
            return;
        }
        ShapelessRecipeSpec spec = PaperShapelessRecipeMatch.match(inv.getMatrix(), plugin);
        if (spec != null) {
            ItemStack fixed = PaperEngineStacks.craftResult(plugin, spec, player);
            PaperCraftingNbt.mergeSwordIngredientOntoResult(fixed, spec, inv.getMatrix());
            // The amount the event already shows is kept over the builder's default. A null or air
            // current item keeps the builder's amount.
            ItemStack cur = event.getCurrentItem();
            if (cur != null && !cur.getType().isAir()) {
                fixed.setAmount(cur.getAmount());
            }
            event.setCurrentItem(fixed);
            return;
        }
        ItemStack cur = event.getCurrentItem();
        ItemStack replaced = replaceVanillaCraftResultIfApplicable(player, cur);
        // The stack is only swapped when the replacement built a new one.
        if (replaced != cur) {
            event.setCurrentItem(replaced);
        }
    }

    /** After our handler swaps the result: first craft of a Squiddy UI variant item + one-time system message. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraftItemFirstIntro(CraftItemEvent event) {
        // Runs at MONITOR so it sees the item after the HIGHEST handler has replaced it.
        if (!(event.getView().getPlayer() instanceof Player player)) {
            return;
        }
        maybeSendFirstEquippedVariantCraftIntro(player, event.getCurrentItem());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmithFirstIntro(SmithItemEvent event) {
        // Smithing results go through the same intro check as crafted ones.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        maybeSendFirstEquippedVariantCraftIntro(player, event.getCurrentItem());
    }

    /**
     * Exits unless the item carries an engine id that counts as an equipped variant and the player
     * has no intro flag yet. The flag is written before the message is sent, so later crafts or
     * smiths skip the message even if sending fails.
     */
    private void maybeSendFirstEquippedVariantCraftIntro(Player player, ItemStack crafted) {
        if (player == null || !player.isOnline() || crafted == null || crafted.getType().isAir()) {
            return;
        }
        if (!crafted.hasItemMeta()) {
            return;
        }
        ItemMeta meta = crafted.getItemMeta();
        if (meta == null) {
            return;
        }
        String id = meta.getPersistentDataContainer()
                .get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (!EquippedVariantItems.isEquippedVariantEngineId(id)) {
            return;
        }
        if (player.getPersistentDataContainer()
                .has(PaperKeys.squiddyCraftIntroShown(plugin), PersistentDataType.BYTE)) {
            return;
        }
        player.getPersistentDataContainer()
                .set(PaperKeys.squiddyCraftIntroShown(plugin), PersistentDataType.BYTE, (byte) 1);
        // Block variants and tool variants get different message text.
        boolean block = EquippedVariantItems.isEquippedVariantBlockEngineId(id);
        PaperSquiddyPromoMessages.sendSystemToPlayer(player, PaperSquiddyPromoMessages.firstCraftChangeLook(block));
    }

    /**
     * Checks sword, axe and pickaxe tiers in that order, then crafting table, then furnace, and
     * returns the input unchanged when none match or the matching variant key is null or blank.
     * For tools the key only gates the swap, and the id comes from the tier's path suffix. For
     * blocks the key itself ends the id, so a key of "blue" gives
     * squidserversitems:squiddy_furnace_blue.
     */
    private ItemStack replaceVanillaCraftResultIfApplicable(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.getType().isAir()) {
            return stack;
        }
        Material t = stack.getType();
        // The original amount is carried onto the replacement stack.
        int amount = stack.getAmount();
        SquiddySwordTier swordTier = swordTierFromVanillaMaterial(t);
        if (swordTier != null) {
            String vk = PaperAccountVariantService.INSTANCE.squiddySwordVariantKey(player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            return engineItemOrOriginal(player, stack, "squidserversitems:squiddy_" + swordTier.pathSuffix() + "_sword", amount);
        }
        SquiddyAxeTier axeTier = axeTierFromVanillaMaterial(t);
        if (axeTier != null) {
            String vk = PaperAccountVariantService.INSTANCE.squiddyAxeVariantKey(player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            return engineItemOrOriginal(player, stack, "squidserversitems:squiddy_" + axeTier.pathSuffix() + "_axe", amount);
        }
        SquiddyPickaxeTier pickTier = pickaxeTierFromVanillaMaterial(t);
        if (pickTier != null) {
            String vk = PaperAccountVariantService.INSTANCE.squiddyPickaxeVariantKey(player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            return engineItemOrOriginal(player, stack, "squidserversitems:squiddy_" + pickTier.pathSuffix() + "_pickaxe", amount);
        }
        if (t == Material.CRAFTING_TABLE) {
            String vk = PaperAccountVariantService.INSTANCE.variantKey(player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            return engineItemOrOriginal(player, stack, "squidserversitems:squiddy_crafting_table_" + vk, amount);
        }
        if (t == Material.FURNACE) {
            String vk = PaperAccountVariantService.INSTANCE.squiddyFurnaceVariantKey(player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            return engineItemOrOriginal(player, stack, "squidserversitems:squiddy_furnace_" + vk, amount);
        }
        return stack;
    }

    /**
     * Falls back to the vanilla stack when the id is not registered or the builder returns null or
     * air. Wear is copied only when the built stack has the same material as the original, because
     * copyToolWearFrom checks that.
     */
    private ItemStack engineItemOrOriginal(Player player, ItemStack original, String engineId, int amount) {
        CustomItem item = PaperItemRegistry.resolveItem(engineId);
        if (item == null) {
            return original;
        }
        ItemStack out = PaperItemStacks.create(plugin, item, player, original);
        if (out == null || out.getType().isAir()) {
            return original;
        }
        out.setAmount(amount);
        PaperCraftingNbt.copyToolWearFrom(original, out);
        return out;
    }

    /**
     * Builds a namespaced id from the material key, so IRON_SWORD becomes minecraft:iron_sword. It
     * returns the first tier whose vanilla id equals it, or null for non-swords.
     */
    private static SquiddySwordTier swordTierFromVanillaMaterial(Material m) {
        if (m == null) {
            return null;
        }
        String id = "minecraft:" + m.getKey().getKey();
        for (SquiddySwordTier t : SquiddySwordTier.values()) {
            if (t.vanillaItemId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same lookup as for swords, against the axe tiers.
     */
    private static SquiddyAxeTier axeTierFromVanillaMaterial(Material m) {
        if (m == null) {
            return null;
        }
        String id = "minecraft:" + m.getKey().getKey();
        for (SquiddyAxeTier t : SquiddyAxeTier.values()) {
            if (t.vanillaItemId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same lookup as for swords, against the pickaxe tiers.
     */
    private static SquiddyPickaxeTier pickaxeTierFromVanillaMaterial(Material m) {
        if (m == null) {
            return null;
        }
        String id = "minecraft:" + m.getKey().getKey();
        for (SquiddyPickaxeTier t : SquiddyPickaxeTier.values()) {
            if (t.vanillaItemId().equals(id)) {
                return t;
            }
        }
        return null;
    }
}
