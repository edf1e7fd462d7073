/*
 * Renames recognized Squiddy items (crafting tables, swords, axes, pickaxes and armor) with a
 * plain literal from PaperBeltevioLang, but only for players that PaperBedrockPlayers reports as
 * Bedrock. Two entry points feed tryApply: a join handler that rescans the whole inventory a few
 * ticks later, and a pickup handler that renames the picked-up stack. tryApply tries each item
 * family in turn. Each family reads the item id and variant key from the stack's persistent data
 * and checks them against the Material and the engine's known tiers and variants. Only after these
 * checks pass does it write the name into the stack's meta.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.SquiddyArmor;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyArmorTier;
import com.beltevio.enginecore.SquiddyAxe;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyCraftingTable;
import com.beltevio.enginecore.SquiddyPickaxe;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySword;
import com.beltevio.enginecore.SquiddySwordTier;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Gives Squiddy crafting tables, tools and armor plain-text item names for Bedrock players.
 */
public final class PaperBedrockLiteralItemNames implements Listener {

    /**
     * Used to schedule the delayed scan and to build the PaperKeys keys that read item data.
     */
    private final Plugin plugin;

    public PaperBedrockLiteralItemNames(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs after the other handlers. The scan is deferred 5 ticks (a quarter
     * second at the normal 20 ticks per second), so it runs only after this event and all its
     * handlers have returned.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!PaperBedrockPlayers.isBedrock(p)) return;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> scanInventory(p), 5L);
    }

    /**
     * Skips cancelled pickups, pickups by entities that are not players, and Java players.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!PaperBedrockPlayers.isBedrock(p)) return;
        ItemStack stack = e.getItem().getItemStack();
        // The stack is set back on the item entity only when some family renamed it. Otherwise the
        // entity is left untouched.
        if (!tryApply(plugin, stack)) return;
        e.getItem().setItemStack(stack);
    }

    /**
     * Walks every slot index below getSize and skips null or AIR slots. A slot is written back
     * only when tryApply changed its stack.
     */
    private void scanInventory(Player p) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (tryApply(plugin, stack)) {
                inv.setItem(i, stack);
            }
        }
    }

    /**
     * Families are tried in a fixed order, and the first one that returns true ends the chain, so
     * at most one name is written per call. The stack's meta is changed in place, and callers must
     * store the stack back themselves. It returns false, with the stack unchanged, when no family
     * recognizes it, including for a null stack.
     */
    public static boolean tryApply(Plugin plugin, ItemStack stack) {
        return tryApplySquiddyCraftingTable(plugin, stack)
                || tryApplySquiddySword(plugin, stack)
                || tryApplySquiddyAxe(plugin, stack)
                || tryApplySquiddyPickaxe(plugin, stack)
                || tryApplySquiddyArmor(plugin, stack);
    }

    /**
     * Requires a Material that maps to an armor tier supporting equipped variants, an item id that
     * resolveArmorByEngineId can parse, and a non-blank variant key. The Material's tier only
     * gates entry. The name is built from the tier and slot parsed from the id.
     */
    private static boolean tryApplySquiddyArmor(Plugin plugin, ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        SquiddyArmorTier tier = PaperSquiddyArmorMaterials.tierFromMaterial(stack.getType());
        if (tier == null || !SquiddyArmor.supportsEquippedVariants(tier)) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String id = pdc.get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        SquiddyArmor armor = resolveArmorByEngineId(id);
        if (armor == null) {
            return false;
        }
        String vkRaw = pdc.get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        if (vkRaw == null || vkRaw.isBlank()) {
            return false;
        }
        // The key is trimmed and lowercased, so " Red " becomes "red". A non-blank key that is not
        // listed falls back to the first entry of VARIANT_KEYS rather than rejecting the item,
        // while a missing or blank key rejects it.
        String vk = vkRaw.trim().toLowerCase(Locale.ROOT);
        if (!SquiddyArmor.VARIANT_KEYS.contains(vk)) {
            vk = SquiddyArmor.VARIANT_KEYS.get(0);
        }
        PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.armorPlainLiteral(armor.tier(), armor.slot(), vk));
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * Parses ids of the form prefix + tier pathSuffix + "_" + slot pathSuffix. For a tier suffix
     * "iron" and a slot suffix "helmet", "squidserversitems:squiddy_iron_helmet" gives rest
     * "iron_helmet" and slotPart "helmet". Tiers are tried in enum order. A tier whose prefix
     * matches but whose slot does not is skipped, and later tiers are still checked.
     */
    private static SquiddyArmor resolveArmorByEngineId(String engineId) {
        String prefix = "squidserversitems:squiddy_";
        if (engineId == null || !engineId.startsWith(prefix)) {
            return null;
        }
        String rest = engineId.substring(prefix.length());
        for (SquiddyArmorTier tier : SquiddyArmorTier.values()) {
            String tierPrefix = tier.pathSuffix() + "_";
            if (!rest.startsWith(tierPrefix)) {
                continue;
            }
            String slotPart = rest.substring(tierPrefix.length());
            for (SquiddyArmorSlot slot : SquiddyArmorSlot.values()) {
                if (slot.pathSuffix().equals(slotPart)) {
                    return new SquiddyArmor(tier, slot);
                }
            }
        }
        return null;
    }

    /**
     * Only CRAFTING_TABLE stacks qualify. The variant is the id's text after the fixed prefix,
     * such as "oak" for "squidserversitems:squiddy_crafting_table_oak". Unlike the tool and armor
     * paths, it is neither trimmed nor lowercased, and an unlisted value rejects the item instead
     * of falling back.
     */
    private static boolean tryApplySquiddyCraftingTable(Plugin plugin, ItemStack stack) {
        if (stack == null || stack.getType() != Material.CRAFTING_TABLE || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String id = pdc.get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id == null || !id.startsWith("squidserversitems:squiddy_crafting_table_")) {
            return false;
        }
        String suffix = id.substring("squidserversitems:squiddy_crafting_table_".length());
        if (!SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.contains(suffix)) {
            return false;
        }
        PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.craftingTablePlainLiteral(suffix));
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * The Material is checked against the sword set first. Then the tier parsed from the id must
     * map to exactly the stack's Material, so an iron-tier sword id on a diamond sword is
     * rejected.
     */
    private static boolean tryApplySquiddySword(Plugin plugin, ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        if (!isSquiddySwordMaterial(stack.getType())) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String id = pdc.get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id == null) {
            return false;
        }
        SquiddySwordTier tier = tierFromSquiddySwordItemId(id);
        if (tier == null || stack.getType() != materialForTier(tier)) {
            return false;
        }
        String vkRaw = pdc.get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        if (vkRaw == null || vkRaw.isBlank()) {
            return false;
        }
        // Same trimming, lowercasing and first-entry fallback as the armor path, using the sword
        // variant list.
        String vk = vkRaw.trim().toLowerCase(Locale.ROOT);
        if (!SquiddySword.VARIANT_KEYS.contains(vk)) {
            vk = SquiddySword.VARIANT_KEYS.get(0);
        }
        PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.swordPlainLiteral(tier, vk));
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * Same sequence of checks as the sword path, with axe Materials, axe tiers and the SquiddyAxe
     * variant list.
     */
    private static boolean tryApplySquiddyAxe(Plugin plugin, ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        if (!isSquiddyAxeMaterial(stack.getType())) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String id = pdc.get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id == null) {
            return false;
        }
        SquiddyAxeTier tier = tierFromSquiddyAxeItemId(id);
        if (tier == null || stack.getType() != materialForTier(tier)) {
            return false;
        }
        String vkRaw = pdc.get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        if (vkRaw == null || vkRaw.isBlank()) {
            return false;
        }
        String vk = vkRaw.trim().toLowerCase(Locale.ROOT);
        if (!SquiddyAxe.VARIANT_KEYS.contains(vk)) {
            vk = SquiddyAxe.VARIANT_KEYS.get(0);
        }
        PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.axePlainLiteral(tier, vk));
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * Same sequence of checks as the sword path, with pickaxe Materials, pickaxe tiers and the
     * SquiddyPickaxe variant list.
     */
    private static boolean tryApplySquiddyPickaxe(Plugin plugin, ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        if (!isSquiddyPickaxeMaterial(stack.getType())) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String id = pdc.get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id == null) {
            return false;
        }
        SquiddyPickaxeTier tier = tierFromSquiddyPickaxeItemId(id);
        if (tier == null || stack.getType() != materialForTier(tier)) {
            return false;
        }
        String vkRaw = pdc.get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        if (vkRaw == null || vkRaw.isBlank()) {
            return false;
        }
        String vk = vkRaw.trim().toLowerCase(Locale.ROOT);
        if (!SquiddyPickaxe.VARIANT_KEYS.contains(vk)) {
            vk = SquiddyPickaxe.VARIANT_KEYS.get(0);
        }
        PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.pickaxePlainLiteral(tier, vk));
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * The copper sword is looked up by name through matchMaterial. On a server whose Material enum
     * lacks it, the lookup is null and that clause is false.
     */
    private static boolean isSquiddySwordMaterial(Material m) {
        return m == Material.WOODEN_SWORD
                || m == Material.STONE_SWORD
                || m == Material.IRON_SWORD
                || m == Material.GOLDEN_SWORD
                || m == Material.DIAMOND_SWORD
                || m == Material.NETHERITE_SWORD
                || (Material.matchMaterial("COPPER_SWORD") != null && m == Material.matchMaterial("COPPER_SWORD"));
    }

    /**
     * Same shape as the sword check: six fixed axe Materials plus a copper axe looked up by name.
     */
    private static boolean isSquiddyAxeMaterial(Material m) {
        return m == Material.WOODEN_AXE
                || m == Material.STONE_AXE
                || m == Material.IRON_AXE
                || m == Material.GOLDEN_AXE
                || m == Material.DIAMOND_AXE
                || m == Material.NETHERITE_AXE
                || (Material.matchMaterial("COPPER_AXE") != null && m == Material.matchMaterial("COPPER_AXE"));
    }

    /**
     * Same shape as the sword check: six fixed pickaxe Materials plus a copper pickaxe looked up
     * by name.
     */
    private static boolean isSquiddyPickaxeMaterial(Material m) {
        return m == Material.WOODEN_PICKAXE
                || m == Material.STONE_PICKAXE
                || m == Material.IRON_PICKAXE
                || m == Material.GOLDEN_PICKAXE
                || m == Material.DIAMOND_PICKAXE
                || m == Material.NETHERITE_PICKAXE
                || (Material.matchMaterial("COPPER_PICKAXE") != null && m == Material.matchMaterial("COPPER_PICKAXE"));
    }

    /**
     * COPPER resolves to the copper sword when the server knows it and to IRON_SWORD otherwise. On
     * such servers a copper-tier id therefore passes the Material check only on an iron sword.
     */
    private static Material materialForTier(SquiddySwordTier t) {
        return switch (t) {
            case WOODEN -> Material.WOODEN_SWORD;
            case STONE -> Material.STONE_SWORD;
            case IRON -> Material.IRON_SWORD;
            case GOLD -> Material.GOLDEN_SWORD;
            case DIAMOND -> Material.DIAMOND_SWORD;
            case NETHERITE -> Material.NETHERITE_SWORD;
            case COPPER -> {
                Material c = Material.matchMaterial("COPPER_SWORD");
                yield c != null ? c : Material.IRON_SWORD;
            }
        };
    }

    /**
     * Mirrors the sword mapping. COPPER falls back to IRON_AXE when the server has no copper axe.
     */
    private static Material materialForTier(SquiddyAxeTier t) {
        return switch (t) {
            case WOODEN -> Material.WOODEN_AXE;
            case STONE -> Material.STONE_AXE;
            case IRON -> Material.IRON_AXE;
            case GOLD -> Material.GOLDEN_AXE;
            case DIAMOND -> Material.DIAMOND_AXE;
            case NETHERITE -> Material.NETHERITE_AXE;
            case COPPER -> {
                Material c = Material.matchMaterial("COPPER_AXE");
                yield c != null ? c : Material.IRON_AXE;
            }
        };
    }

    /**
     * Mirrors the sword mapping. COPPER falls back to IRON_PICKAXE when the server has no copper
     * pickaxe.
     */
    private static Material materialForTier(SquiddyPickaxeTier t) {
        return switch (t) {
            case WOODEN -> Material.WOODEN_PICKAXE;
            case STONE -> Material.STONE_PICKAXE;
            case IRON -> Material.IRON_PICKAXE;
            case GOLD -> Material.GOLDEN_PICKAXE;
            case DIAMOND -> Material.DIAMOND_PICKAXE;
            case NETHERITE -> Material.NETHERITE_PICKAXE;
            case COPPER -> {
                Material c = Material.matchMaterial("COPPER_PICKAXE");
                yield c != null ? c : Material.IRON_PICKAXE;
            }
        };
    }

    /**
     * The caller has already rejected a null id. The fixed prefix and "_sword" suffix are
     * stripped, and the middle must equal a tier's pathSuffix exactly, so
     * "squidserversitems:squiddy_stone_sword" yields the tier whose suffix is "stone". No match
     * returns null.
     */
    private static SquiddySwordTier tierFromSquiddySwordItemId(String id) {
        String prefix = "squidserversitems:squiddy_";
        String suffix = "_sword";
        if (!id.startsWith(prefix) || !id.endsWith(suffix)) {
            return null;
        }
        String mid = id.substring(prefix.length(), id.length() - suffix.length());
        for (SquiddySwordTier t : SquiddySwordTier.values()) {
            if (t.pathSuffix().equals(mid)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same parsing as the sword version, with the "_axe" suffix and axe tiers.
     */
    private static SquiddyAxeTier tierFromSquiddyAxeItemId(String id) {
        String prefix = "squidserversitems:squiddy_";
        String suffix = "_axe";
        if (!id.startsWith(prefix) || !id.endsWith(suffix)) {
            return null;
        }
        String mid = id.substring(prefix.length(), id.length() - suffix.length());
        for (SquiddyAxeTier t : SquiddyAxeTier.values()) {
            if (t.pathSuffix().equals(mid)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same parsing as the sword version, with the "_pickaxe" suffix and pickaxe tiers.
     */
    private static SquiddyPickaxeTier tierFromSquiddyPickaxeItemId(String id) {
        String prefix = "squidserversitems:squiddy_";
        String suffix = "_pickaxe";
        if (!id.startsWith(prefix) || !id.endsWith(suffix)) {
            return null;
        }
        String mid = id.substring(prefix.length(), id.length() - suffix.length());
        for (SquiddyPickaxeTier t : SquiddyPickaxeTier.values()) {
            if (t.pathSuffix().equals(mid)) {
                return t;
            }
        }
        return null;
    }
}
