/*
 * Converts the stacks a player holds between squiddy engine items and vanilla items, based on the
 * variant keys that PaperAccountVariantService reports for the player. refresh passes every
 * inventory slot, the four armor slots, both hands and the cursor through
 * normalizeToEquippedVariantOrVanilla, writes each result back, and then recomputes any open
 * beltevio crafting result. A stack tagged with a known engine id is either demoted to vanilla,
 * when its matching key is null or blank, or rebuilt fresh from the registry. Untagged stacks are
 * rebuilt when the inference helper recognizes them, and otherwise promoted to a squiddy item when
 * the player has a key. Amounts are kept, and most paths copy wear, or armor trim and dye, from
 * the old stack.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.SquiddyArmor;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyArmorTier;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySwordTier;
import com.beltevio.enginecore.recipe.ShapelessRecipeSpec;

import java.lang.reflect.Method;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Rebuilds engine item stacks in a player's inventory so they match the player's equipped variants,
 * swapping between squiddy and vanilla items as needed.
 */
public final class PaperVariantInventoryRefresh {

    private PaperVariantInventoryRefresh() {}

    /** Re-resolves a single stack against the player's equipped variants. */
    public static ItemStack retagEngineItemIfNeeded(Plugin plugin, Player player, ItemStack stack) {
        // Applies the same conversion that refresh uses for each slot. The result may be a new
        // stack, the unchanged input, or null when the input was null.
        return normalizeToEquippedVariantOrVanilla(plugin, player, stack);
    }

    /**
     * Rebuilds every inventory, armor, hand and cursor stack, then refreshes an open crafting result.
     * <p>
     * Squiddy items without a matching variant key turn back into vanilla items; vanilla tools, crafting tables,
     * armor and furnaces become squiddy items only when the player has a matching variant key.
     */
    public static void refresh(Plugin plugin, Player player) {
        // A null or offline player is left untouched, and nothing is written back.
        if (player == null || !player.isOnline()) {
            return;
        }
        PlayerInventory inv = player.getInventory();
        // Each slot index the inventory reports is rewritten with its normalized result, even when
        // that result is the same stack.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, normalizeToEquippedVariantOrVanilla(plugin, player, inv.getItem(i)));
        }
        EntityEquipment eq = player.getEquipment();
        // Equipment can be null, so the armor slots are only rewritten when it exists.
        if (eq != null) {
            eq.setHelmet(normalizeToEquippedVariantOrVanilla(plugin, player, eq.getHelmet()));
            eq.setChestplate(normalizeToEquippedVariantOrVanilla(plugin, player, eq.getChestplate()));
            eq.setLeggings(normalizeToEquippedVariantOrVanilla(plugin, player, eq.getLeggings()));
            eq.setBoots(normalizeToEquippedVariantOrVanilla(plugin, player, eq.getBoots()));
        }
        inv.setItemInMainHand(normalizeToEquippedVariantOrVanilla(plugin, player, inv.getItemInMainHand()));
        inv.setItemInOffHand(normalizeToEquippedVariantOrVanilla(plugin, player, inv.getItemInOffHand()));
        // The cursor stack is normalized too, so an item held on the cursor while an inventory is
        // open is converted like the rest.
        player.setItemOnCursor(normalizeToEquippedVariantOrVanilla(plugin, player, player.getItemOnCursor()));
        // This runs after all held stacks are rewritten, so the result is built against the
        // player's current state.
        refreshOpenCraftingResult(plugin, player);
    }

    /**
     * Recomputes the beltevio shapeless output while a crafting or workbench view is open.
     * The view's type and top inventory are read reflectively.
     */
    private static void refreshOpenCraftingResult(Plugin plugin, Player player) {
        // The view is kept as a plain Object, and its type and top inventory are only read through
        // the reflective helpers below.
        Object view = player.getOpenInventory();
        if (view == null) {
            return;
        }
        InventoryType type = getInventoryViewType(view);
        // Only the 3x3 workbench and the CRAFTING grid qualify. A null type from a failed
        // reflective read also returns here.
        if (type != InventoryType.WORKBENCH && type != InventoryType.CRAFTING) {
            return;
        }
        Object top = getInventoryViewTop(view);
        if (!(top instanceof CraftingInventory crafting)) {
            return;
        }
        // The match uses the current matrix items as they are. The matrix is not normalized by
        // refresh.
        ShapelessRecipeSpec spec = PaperShapelessRecipeMatch.match(crafting.getMatrix(), plugin);
        // With no beltevio shapeless match, the existing result slot is left untouched.
        if (spec == null) {
            return;
        }
        ItemStack result = PaperEngineStacks.craftResult(plugin, spec, player);
        // Sword ingredient data from the matrix is merged onto the freshly built result before it
        // replaces the output slot.
        PaperCraftingNbt.mergeSwordIngredientOntoResult(result, spec, crafting.getMatrix());
        crafting.setResult(result);
    }

    /**
     * Calls the public getType method reflectively. Any Throwable, including a missing method, and
     * any result that is not an InventoryType both give null.
     */
    private static InventoryType getInventoryViewType(Object view) {
        if (view == null) {
            return null;
        }
        try {
            Method m = view.getClass().getMethod("getType");
            Object t = m.invoke(view);
            return t instanceof InventoryType it ? it : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls getTopInventory reflectively and returns whatever object comes back, or null on any
     * Throwable. The caller checks the type with instanceof.
     */
    private static Object getInventoryViewTop(Object view) {
        if (view == null) {
            return null;
        }
        try {
            Method m = view.getClass().getMethod("getTopInventory");
            return m.invoke(view);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The stack is resolved in this order: no meta, then the engine id tag, then inference, then
     * the registry. Any step that cannot produce a stack falls back to vanilla promotion, which
     * also returns null and air stacks unchanged.
     */
    private static ItemStack normalizeToEquippedVariantOrVanilla(Plugin plugin, Player player, ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return replaceVanillaWithEquippedVariantIfApplicable(plugin, player, stack);
        }
        // getItemMeta is non-null here because hasItemMeta was checked just above.
        String id = stack.getItemMeta().getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id == null) {
            // For an untagged stack, the inference helper tries to recognize a squiddy item from
            // the stack itself. An inferred item is rebuilt without the variant-key demotion check
            // that tagged items go through.
            CustomItem inferred = PaperSquiddyCmdInference.tryResolveItem(stack);
            if (inferred == null) {
                return replaceVanillaWithEquippedVariantIfApplicable(plugin, player, stack);
            }
            // The old stack is passed to create along with the item and the player.
            ItemStack fresh = PaperItemStacks.create(plugin, inferred, player, stack);
            if (fresh == null || fresh.getType().isAir()) {
                return replaceVanillaWithEquippedVariantIfApplicable(plugin, player, stack);
            }
            // The original count is set on the fresh stack. For example, 16 inferred items stay
            // 16.
            fresh.setAmount(stack.getAmount());
            // Armor gets its equippable data refreshed first, and then its trim and dye copied
            // from the old stack. Other items get their wear copied instead.
            if (inferred instanceof SquiddyArmor) {
                PaperItemStacks.refreshSquiddyArmorEquippableIfNeeded(plugin, fresh);
                PaperCraftingNbt.copySquiddyArmorTrimAndDyedAfterEquippable(stack, fresh);
            } else {
                copyWearOntoRefreshedStack(stack, fresh, inferred);
            }
            return fresh;
        }
        CustomItem item = PaperItemRegistry.resolveItem(id);
        // An id that the registry does not know falls back to promotion by material.
        if (item == null) {
            return replaceVanillaWithEquippedVariantIfApplicable(plugin, player, stack);
        }
        // A non-null result is the vanilla replacement. Null means the engine item is kept and
        // rebuilt below.
        ItemStack maybeVanilla = replaceSquiddyWithVanillaIfNotEquipped(plugin, player, id, stack);
        if (maybeVanilla != null) {
            return maybeVanilla;
        }
        // The item is rebuilt from the registry definition rather than kept as is, so the stack
        // reflects the current definition and player.
        ItemStack fresh = PaperItemStacks.create(plugin, item, player, stack);
        if (fresh == null || fresh.getType().isAir()) {
            return replaceVanillaWithEquippedVariantIfApplicable(plugin, player, stack);
        }
        fresh.setAmount(stack.getAmount());
        if (item instanceof SquiddyArmor) {
            PaperItemStacks.refreshSquiddyArmorEquippableIfNeeded(plugin, fresh);
            PaperCraftingNbt.copySquiddyArmorTrimAndDyedAfterEquippable(stack, fresh);
        } else {
            copyWearOntoRefreshedStack(stack, fresh, item);
        }
        return fresh;
    }

    /**
     * Returns a vanilla replacement for a squiddy sword/axe/pickaxe/crafting table/furnace/armor piece when the
     * player has no matching variant key, or null to keep the engine item.
     */
    private static ItemStack replaceSquiddyWithVanillaIfNotEquipped(Plugin plugin, Player player, String engineId, ItemStack current) {
        // A null id or null player keeps the engine item.
        if (engineId == null || player == null) {
            return null;
        }
        // Tool ids are matched by prefix and type suffix. "_axe" never matches a "_pickaxe" id,
        // because "pick" ends in k rather than an underscore before "axe".
        if (engineId.startsWith("squidserversitems:squiddy_") && engineId.endsWith("_sword")) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddySwordVariantKey(
                            player.getUniqueId(), player.getName());
            // Any non-blank sword key keeps the squiddy sword. The key's value is not compared
            // against the sword's id.
            if (vk != null && !vk.isBlank()) {
                return null;
            }
            // This may return null when the tier has no vanilla material, which keeps the engine
            // item.
            return vanillaFromEngineToolId(engineId, current);
        }
        if (engineId.startsWith("squidserversitems:squiddy_") && engineId.endsWith("_axe")) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyAxeVariantKey(
                            player.getUniqueId(), player.getName());
            if (vk != null && !vk.isBlank()) {
                return null;
            }
            return vanillaFromEngineToolId(engineId, current);
        }
        if (engineId.startsWith("squidserversitems:squiddy_") && engineId.endsWith("_pickaxe")) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyPickaxeVariantKey(
                            player.getUniqueId(), player.getName());
            if (vk != null && !vk.isBlank()) {
                return null;
            }
            return vanillaFromEngineToolId(engineId, current);
        }
        // Crafting tables are checked against the general variantKey. Without one they become
        // plain crafting tables with the same count, and no wear or other data is copied.
        if (engineId.startsWith("squidserversitems:squiddy_crafting_table_")) {
            String vk =
                    PaperAccountVariantService.INSTANCE.variantKey(player.getUniqueId(), player.getName());
            if (vk != null && !vk.isBlank()) {
                return null;
            }
            return new ItemStack(Material.CRAFTING_TABLE, current.getAmount());
        }
        // Furnaces use their own furnace key and otherwise mirror the crafting table case.
        if (engineId.startsWith("squidserversitems:squiddy_furnace_")) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyFurnaceVariantKey(
                            player.getUniqueId(), player.getName());
            if (vk != null && !vk.isBlank()) {
                return null;
            }
            return new ItemStack(Material.FURNACE, current.getAmount());
        }
        if (engineId != null
                && engineId.startsWith("squidserversitems:squiddy_")
                && (engineId.endsWith("_helmet")
                        || engineId.endsWith("_chestplate")
                        || engineId.endsWith("_leggings")
                        || engineId.endsWith("_boots"))) {
            // The enclosing condition already requires one of the four slot suffixes, so null here
            // would only come from a prefix mismatch.
            SquiddyArmorSlot slot = armorSlotFromEngineId(engineId);
            if (slot == null) {
                return null;
            }
            SquiddyArmor armor = SquiddyArmor.fromEngineId(engineId);
            // Tiers without equipped variants always become vanilla, whatever the key. Returning
            // current rather than null makes the caller hand back the old stack unchanged instead
            // of rebuilding it.
            if (armor != null && !SquiddyArmor.supportsEquippedVariants(armor.tier())) {
                ItemStack vanilla = vanillaFromEngineArmorId(plugin, current, armor);
                return vanilla != null ? vanilla : current;
            }
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyArmorVariantKey(
                            player.getUniqueId(), player.getName(), slot);
            if (vk != null && !vk.isBlank()) {
                return null;
            }
            // An id that SquiddyArmor.fromEngineId does not recognize falls through to null, which
            // keeps the engine item.
            if (armor != null) {
                ItemStack vanilla = vanillaFromEngineArmorId(plugin, current, armor);
                return vanilla != null ? vanilla : current;
            }
        }
        return null;
    }

    /**
     * Picks the armor or tool wear copy based on the item type.
     */
    private static void copyWearOntoRefreshedStack(ItemStack from, ItemStack to, CustomItem item) {
        if (item instanceof SquiddyArmor) {
            PaperCraftingNbt.copyArmorWearFrom(from, to);
        } else {
            PaperCraftingNbt.copyToolWearFrom(from, to);
        }
    }

    /** Swaps a vanilla tool, crafting table, armor piece or furnace for the squiddy item matching the player's variant key. */
    private static ItemStack replaceVanillaWithEquippedVariantIfApplicable(Plugin plugin, Player player, ItemStack stack) {
        // Null arguments and air stacks are returned as given.
        if (plugin == null || player == null || stack == null || stack.getType().isAir()) {
            return stack;
        }
        Material t = stack.getType();
        int amount = stack.getAmount();

        // Sword, axe and pickaxe tiers are tried first by comparing the material's vanilla id. The
        // first kind that matches decides the branch.
        SquiddySwordTier swordTier = swordTierFromVanillaMaterial(t);
        if (swordTier != null) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddySwordVariantKey(
                            player.getUniqueId(), player.getName());
            // Without a sword key the vanilla sword stays vanilla.
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            // Tool ids use only the tier's path suffix, not the key. A tier suffix "x" gives
            // "squidserversitems:squiddy_x_sword", whichever key the player has.
            ItemStack out =
                    engineToolStack(
                            plugin,
                            player,
                            "squidserversitems:squiddy_" + swordTier.pathSuffix() + "_sword",
                            amount,
                            stack);
            // If the engine id is unknown or creation fails, the vanilla stack is kept.
            return out != null ? out : stack;
        }

        SquiddyAxeTier axeTier = axeTierFromVanillaMaterial(t);
        if (axeTier != null) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyAxeVariantKey(
                            player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            ItemStack out =
                    engineToolStack(
                            plugin,
                            player,
                            "squidserversitems:squiddy_" + axeTier.pathSuffix() + "_axe",
                            amount,
                            stack);
            return out != null ? out : stack;
        }

        SquiddyPickaxeTier pickTier = pickaxeTierFromVanillaMaterial(t);
        if (pickTier != null) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyPickaxeVariantKey(
                            player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            ItemStack out =
                    engineToolStack(
                            plugin,
                            player,
                            "squidserversitems:squiddy_" + pickTier.pathSuffix() + "_pickaxe",
                            amount,
                            stack);
            return out != null ? out : stack;
        }

        // Unlike the tool ids, the crafting table id embeds the key itself. A key with no
        // registered table leaves the vanilla table in place.
        if (t == Material.CRAFTING_TABLE) {
            String vk =
                    PaperAccountVariantService.INSTANCE.variantKey(player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            CustomItem item = PaperItemRegistry.resolveItem("squidserversitems:squiddy_crafting_table_" + vk);
            if (item == null) {
                return stack;
            }
            ItemStack out = PaperItemStacks.create(plugin, item, player, stack);
            if (out == null || out.getType().isAir()) {
                return stack;
            }
            // The count is restored because create only receives the old stack, not an explicit
            // amount.
            out.setAmount(amount);
            return out;
        }

        // The armor tier comes from the material. A material with no squiddy tier skips this
        // branch.
        SquiddyArmorTier armorTier = PaperSquiddyArmorMaterials.tierFromMaterial(t);
        if (armorTier != null) {
            // Tiers without equipped variants are never promoted.
            if (!SquiddyArmor.supportsEquippedVariants(armorTier)) {
                return stack;
            }
            SquiddyArmorSlot slot = armorSlotFromMaterial(t);
            if (slot == null) {
                return stack;
            }
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyArmorVariantKey(
                            player.getUniqueId(), player.getName(), slot);
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            // The armor id is built from the tier and slot suffixes. The key only gates the
            // conversion.
            CustomItem item =
                    PaperItemRegistry.resolveItem(
                            "squidserversitems:squiddy_"
                                    + armorTier.pathSuffix()
                                    + "_"
                                    + slot.pathSuffix());
            if (item == null) {
                return stack;
            }
            ItemStack out = PaperItemStacks.create(plugin, item, player, stack);
            if (out == null || out.getType().isAir()) {
                return stack;
            }
            out.setAmount(amount);
            // The same equippable-then-trim-and-dye order used when rebuilding armor elsewhere in
            // this class.
            PaperItemStacks.refreshSquiddyArmorEquippableIfNeeded(plugin, out);
            PaperCraftingNbt.copySquiddyArmorTrimAndDyedAfterEquippable(stack, out);
            return out;
        }

        if (t == Material.FURNACE) {
            String vk =
                    PaperAccountVariantService.INSTANCE.squiddyFurnaceVariantKey(
                            player.getUniqueId(), player.getName());
            if (vk == null || vk.isBlank()) {
                return stack;
            }
            // The furnace id embeds the furnace key, like the crafting table id does.
            CustomItem item = PaperItemRegistry.resolveItem("squidserversitems:squiddy_furnace_" + vk);
            if (item == null) {
                return stack;
            }
            ItemStack out = PaperItemStacks.create(plugin, item, player, stack);
            if (out == null || out.getType().isAir()) {
                return stack;
            }
            out.setAmount(amount);
            return out;
        }

        // Any other material is returned unchanged.
        return stack;
    }

    /**
     * Returns null for an unknown id or a failed creation. create gets a null template here,
     * unlike the other paths, so only the count and tool wear come from the vanilla stack.
     */
    private static ItemStack engineToolStack(
            Plugin plugin, Player player, String engineId, int amount, ItemStack fromVanilla) {
        CustomItem item = PaperItemRegistry.resolveItem(engineId);
        if (item == null) {
            return null;
        }
        ItemStack out = PaperItemStacks.create(plugin, item, player, null);
        if (out == null || out.getType().isAir()) {
            return null;
        }
        out.setAmount(amount);
        PaperCraftingNbt.copyToolWearFrom(fromVanilla, out);
        return out;
    }

    /**
     * Returns null for bad input or when no vanilla material maps to the armor's tier and slot.
     * Otherwise it copies the count and armor wear.
     */
    private static @Nullable ItemStack vanillaFromEngineArmorId(Plugin plugin, ItemStack squiddyStack, SquiddyArmor armor) {
        if (plugin == null
                || squiddyStack == null
                || squiddyStack.getType().isAir()
                || armor == null) {
            return null;
        }
        Material mat = PaperSquiddyCmdInference.materialForArmor(armor.tier(), armor.slot());
        if (mat == null || mat.isAir()) {
            return null;
        }
        ItemStack out = new ItemStack(mat, squiddyStack.getAmount());
        PaperCraftingNbt.copyArmorWearFrom(squiddyStack, out);
        return out;
    }

    private static ItemStack vanillaFromEngineToolId(String engineId, ItemStack squiddyStack) {
        // With no stack, the vanilla replacement defaults to a count of 1.
        int amount = squiddyStack != null ? squiddyStack.getAmount() : 1;
        // Stripping the prefix and type suffix leaves the tier. "squidserversitems:squiddy_x_axe"
        // becomes "x" and then "minecraft:x_axe"; a sword takes its tier's vanilla id ("gold" is
        // "minecraft:golden_sword").
        String suffix = engineId.substring("squidserversitems:squiddy_".length());
        Material m = null;
        if (suffix.endsWith("_sword")) {
            String tier = suffix.substring(0, suffix.length() - "_sword".length());
            // Swords map through each tier's vanillaItemId rather than a built id, because sword
            // tier names and vanilla names can differ.
            for (SquiddySwordTier t : SquiddySwordTier.values()) {
                if (t.pathSuffix().equals(tier)) {
                    m = PaperMaterials.fromMinecraftId(t.vanillaItemId());
                }
            }
        } else if (suffix.endsWith("_axe")) {
            String tier = suffix.substring(0, suffix.length() - "_axe".length());
            // Axe and pickaxe ids are formed directly from the tier text, so a tier whose name is
            // not a vanilla prefix leaves m unset or unresolved.
            m = PaperMaterials.fromMinecraftId("minecraft:" + tier + "_axe");
        } else if (suffix.endsWith("_pickaxe")) {
            String tier = suffix.substring(0, suffix.length() - "_pickaxe".length());
            m = PaperMaterials.fromMinecraftId("minecraft:" + tier + "_pickaxe");
        }
        // An unmapped tier yields null: the caller then keeps the engine item.
        if (m == null) {
            return null;
        }
        ItemStack out = new ItemStack(m, amount);
        // Tool wear is carried over to the vanilla stack.
        PaperCraftingNbt.copyToolWearFrom(squiddyStack, out);
        return out;
    }

    /**
     * Rebuilds a namespaced id from the material key path. For example, a material keyed
     * "iron_sword" gives "minecraft:iron_sword", which is then compared with each tier's
     * vanillaItemId. The first match is returned, and null if none match.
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
     * Same lookup as swordTierFromVanillaMaterial, against the axe tiers.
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
     * Same lookup as swordTierFromVanillaMaterial, against the pickaxe tiers.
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

    /**
     * Reads the slot from the id suffix after the squiddy prefix. Any other prefix or suffix gives
     * null.
     */
    private static @Nullable SquiddyArmorSlot armorSlotFromEngineId(String engineId) {
        if (engineId == null || !engineId.startsWith("squidserversitems:squiddy_")) {
            return null;
        }
        String rest = engineId.substring("squidserversitems:squiddy_".length());
        if (rest.endsWith("_helmet")) {
            return SquiddyArmorSlot.HELMET;
        }
        if (rest.endsWith("_chestplate")) {
            return SquiddyArmorSlot.CHESTPLATE;
        }
        if (rest.endsWith("_leggings")) {
            return SquiddyArmorSlot.LEGGINGS;
        }
        if (rest.endsWith("_boots")) {
            return SquiddyArmorSlot.BOOTS;
        }
        return null;
    }

    /**
     * Reads the slot from the material key's suffix. For example, "iron_chestplate" gives
     * CHESTPLATE. Any key ending in a slot suffix matches, so callers resolve an armor tier first.
     */
    private static SquiddyArmorSlot armorSlotFromMaterial(Material m) {
        if (m == null) {
            return null;
        }
        String key = m.getKey().getKey();
        if (key.endsWith("_helmet")) {
            return SquiddyArmorSlot.HELMET;
        }
        if (key.endsWith("_chestplate")) {
            return SquiddyArmorSlot.CHESTPLATE;
        }
        if (key.endsWith("_leggings")) {
            return SquiddyArmorSlot.LEGGINGS;
        }
        if (key.endsWith("_boots")) {
            return SquiddyArmorSlot.BOOTS;
        }
        return null;
    }
}
