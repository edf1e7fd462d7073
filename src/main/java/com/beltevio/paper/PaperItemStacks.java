/*
 * Turns engine item definitions into Paper item stacks that carry custom model data, a display
 * name and persistent-data keys for the engine item id and, for Squiddy items, the variant. The
 * `create` method dispatches on the item's runtime type. For each Squiddy kind it first resolves a
 * variant key, then hands it to a per-kind builder that normalizes it against that kind's allowed
 * list and writes model data, name and keys. A variant comes from the player's account variant
 * cache when one is present; otherwise it comes from the slot's previous stack (variant key, item
 * id suffix or decoded model data), and last from a default. Armor also gets an equippable data
 * component, set through reflection, with wear, trim and dye copied over from the previous stack
 * around that step. Bedrock players get plain literal names, while everyone else gets translatable
 * names.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.BlockRegistry;
import com.beltevio.enginecore.PaintablePlankBlock;
import com.beltevio.enginecore.SquiddyArmor;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyArmorTier;
import com.beltevio.enginecore.SquiddyAxe;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyCraftingTable;
import com.beltevio.enginecore.SquiddyFurnace;
import com.beltevio.enginecore.SquiddyPickaxe;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySword;
import com.beltevio.enginecore.SquiddySwordTier;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Builds Paper {@link ItemStack}s from engine item definitions with Squiddy custom model data and PDC keys.
 */
public final class PaperItemStacks {

    /**
     * Holds only static helpers, so the private constructor keeps the class from being
     * instantiated.
     */
    private PaperItemStacks() {
    }

    /** Explicit variant, ignoring the account variant cache (all players get the same stack). */
    public static ItemStack squiddyCraftingTableWithVariant(Plugin plugin, String variantKey) {
        // A null player sends `squiddyCraftingTable` down the non-Bedrock branch, so every caller
        // gets the same translatable name for the given variant.
        return squiddyCraftingTable(plugin, BlockRegistry.squiddyCraftingTableByVariant(variantKey), null);
    }

    /**
     * Furnace placeable; an unknown {@code variantKey} falls back to the first of {@link SquiddyFurnace#VARIANT_KEYS}.
     */
    public static ItemStack squiddyFurnaceWithVariant(Plugin plugin, String variantKey) {
        // Delegates with `lit` false, so the stack keeps the unlit model data that
        // `squiddyFurnace` writes.
        return squiddyFurnaceWithVariant(plugin, variantKey, false);
    }

    /**
     * @param lit when true, uses the lit furnace model data.
     */
    public static ItemStack squiddyFurnaceWithVariant(Plugin plugin, String variantKey, boolean lit) {
        // Trims and lowercases before the membership test, so " Abc " matches an allowed "abc". A
        // null key or any key not in the list falls back to the first allowed key.
        String vk = variantKey == null ? "" : variantKey.trim().toLowerCase(java.util.Locale.ROOT);
        if (!SquiddyFurnace.VARIANT_KEYS.contains(vk)) {
            vk = SquiddyFurnace.VARIANT_KEYS.get(0);
        }
        // Builds the furnace for the already-normalized key with a null player, so the name is the
        // translatable one and the id and variant keys match `vk`.
        ItemStack stack = squiddyFurnace(plugin, new SquiddyFurnace(vk), vk, null);
        // The unlit stack is finished here; the lit case only swaps the model data afterwards.
        if (!lit) {
            return stack;
        }
        // A stack without meta never received model data in `squiddyFurnace`, so there is nothing
        // to replace.
        if (!stack.hasItemMeta() || stack.getItemMeta() == null) {
            return stack;
        }
        ItemMeta meta = stack.getItemMeta();
        // Only the model data marks the stack as lit; the variant key is unchanged. Rebuilding
        // this stack through `create` therefore gives the unlit model again.
        meta.setCustomModelData(PaperSquiddyModelData.furnace(vk, true));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Same as {@link #create} for a specific placeable — does not consult account variant cache.
     */
    public static ItemStack squiddyCraftingTableExplicit(Plugin plugin, SquiddyCraftingTable table, @Nullable Player forLangMaterialization) {
        // Skips variant resolution entirely; the player only decides between the Bedrock literal
        // name and the translatable name.
        return squiddyCraftingTable(plugin, table, forLangMaterialization);
    }

    /**
     * With no previous stack, variant resolution can use only the account cache or the per-kind
     * default.
     */
    public static ItemStack create(Plugin plugin, CustomItem item, @Nullable Player forAttribution) {
        return create(plugin, item, forAttribution, null);
    }

    /**
     * @param previousStack optional current stack in that slot; used when account variant cache is missing to pick the correct Squiddy variant
     *                      instead of the default one.
     */
    public static ItemStack create(Plugin plugin, CustomItem item, @Nullable Player forAttribution, @Nullable ItemStack previousStack) {
        // Each Squiddy branch resolves the variant before building. The builders normalize that
        // key once more, so a cached key outside the allowed list still ends up as the first
        // allowed key.
        if (item instanceof SquiddySword ss) {
            return squiddySword(plugin, ss, resolveSwordVariant(plugin, forAttribution, previousStack), forAttribution);
        }
        if (item instanceof SquiddyAxe sa) {
            return squiddyAxe(plugin, sa, resolveAxeVariant(plugin, forAttribution, previousStack), forAttribution);
        }
        if (item instanceof SquiddyPickaxe sp) {
            return squiddyPickaxe(plugin, sp, resolvePickaxeVariant(plugin, forAttribution, previousStack), forAttribution);
        }
        if (item instanceof SquiddyFurnace sf) {
            return squiddyFurnace(plugin, sf, resolveFurnaceVariant(plugin, forAttribution, previousStack), forAttribution);
        }
        if (item instanceof SquiddyArmor armor) {
            // The previous stack is passed on to the armor builder as well, so that its wear, trim
            // and dye carry over to the new stack.
            return squiddyArmor(plugin, armor, resolveArmorVariant(plugin, forAttribution, previousStack, armor.slot()), forAttribution, previousStack);
        }
        if (item instanceof SquiddyCraftingTable sct) {
            // The requested table instance is used only as the last-resort variant. The stack is
            // built from the registry entry for the resolved key, so a cached or stored variant
            // overrides the instance passed in.
            String vk = resolveCraftingTableVariantKey(plugin, forAttribution, sct, previousStack);
            SquiddyCraftingTable resolved = BlockRegistry.squiddyCraftingTableByVariant(vk);
            return squiddyCraftingTable(plugin, resolved, forAttribution);
        }
        if (item instanceof PaintablePlankBlock plank) {
            // Planks skip variant resolution, get no variant key and ignore the player.
            return paintablePlank(plugin, plank);
        }
        if (item instanceof PaperItemRegistry.VanillaItem vanilla) {
            // A vanilla id stays a plain vanilla stack, with no engine name or id.
            return new ItemStack(vanilla.material(), 1);
        }
        // Any other `CustomItem` gets a stack named by its raw id.
        return genericFallback(plugin, item);
    }

    /**
     * Shared by the axe, furnace and armor paths. Only the stored variant key is consulted, with
     * no model-data or item-id decoding. A stored " Abc " is trimmed here and lowercased by
     * `normalizeVariant`; if it is not allowed, the result is the first allowed key.
     */
    private static String resolveToolVariant(Plugin plugin, @Nullable ItemStack previousStack, List<String> validVariantKeys) {
        String fromPdc = readVariantPdc(plugin, previousStack);
        if (fromPdc != null) {
            return normalizeVariant(fromPdc, validVariantKeys);
        }
        return validVariantKeys.get(0);
    }

    /**
     * The account cache takes priority over the slot's stack. The cached key is returned
     * un-normalized, but `squiddyAxe` normalizes it before use.
     */
    private static String resolveAxeVariant(Plugin plugin, @Nullable Player forAttribution, @Nullable ItemStack previousStack) {
        if (forAttribution != null && PaperAccountVariantService.INSTANCE.hasVariantCache(forAttribution.getUniqueId())) {
            return PaperAccountVariantService.INSTANCE.squiddyAxeVariantKey(forAttribution.getUniqueId(), forAttribution.getName());
        }
        return resolveToolVariant(plugin, previousStack, SquiddyAxe.VARIANT_KEYS);
    }

    /**
     * Tries, in order: the account cache, the stored variant key, the variant decoded from model
     * data, and finally the first allowed key.
     */
    private static String resolvePickaxeVariant(Plugin plugin, @Nullable Player forAttribution, @Nullable ItemStack previousStack) {
        if (forAttribution != null && PaperAccountVariantService.INSTANCE.hasVariantCache(forAttribution.getUniqueId())) {
            return PaperAccountVariantService.INSTANCE.squiddyPickaxeVariantKey(forAttribution.getUniqueId(), forAttribution.getName());
        }
        // A stored variant key that is present always ends resolution, because `normalizeVariant`
        // never returns null. The model-data step is reached only when the key is absent or blank.
        String fromPdc = readVariantPdc(plugin, previousStack);
        if (fromPdc != null) {
            return normalizeVariant(fromPdc, SquiddyPickaxe.VARIANT_KEYS);
        }
        String fromCmd = variantFromSquiddyPickaxeCmd(previousStack);
        if (fromCmd != null) {
            return fromCmd;
        }
        return SquiddyPickaxe.VARIANT_KEYS.get(0);
    }

    /**
     * Same order as for the axe: the cache, then the stored variant key, then the first allowed
     * furnace key.
     */
    private static String resolveFurnaceVariant(Plugin plugin, @Nullable Player forAttribution, @Nullable ItemStack previousStack) {
        if (forAttribution != null && PaperAccountVariantService.INSTANCE.hasVariantCache(forAttribution.getUniqueId())) {
            return PaperAccountVariantService.INSTANCE.squiddyFurnaceVariantKey(forAttribution.getUniqueId(), forAttribution.getName());
        }
        return resolveToolVariant(plugin, previousStack, SquiddyFurnace.VARIANT_KEYS);
    }

    private static String resolveArmorVariant(
            Plugin plugin,
            @Nullable Player forAttribution,
            @Nullable ItemStack previousStack,
            SquiddyArmorSlot slot
    ) {
        // Unlike the other tools, a null or blank cached armor key does not end resolution; it
        // falls through to the previous stack's variant key.
        if (forAttribution != null && PaperAccountVariantService.INSTANCE.hasVariantCache(forAttribution.getUniqueId())) {
            String cached = PaperAccountVariantService.INSTANCE.squiddyArmorVariantKey(
                    forAttribution.getUniqueId(), forAttribution.getName(), slot);
            if (cached != null && !cached.isBlank()) {
                return normalizeVariant(cached, SquiddyArmor.VARIANT_KEYS);
            }
        }
        return resolveToolVariant(plugin, previousStack, SquiddyArmor.VARIANT_KEYS);
    }

    /**
     * Resolution order is: account cache, stored variant key, item id suffix, decoded model data,
     * then the requested instance's own variant. The last step differs from the other kinds, which
     * end at the first allowed key.
     */
    private static String resolveCraftingTableVariantKey(
            Plugin plugin,
            @Nullable Player forAttribution,
            SquiddyCraftingTable requestedInstance,
            @Nullable ItemStack previousStack
    ) {
        if (forAttribution != null && PaperAccountVariantService.INSTANCE.hasVariantCache(forAttribution.getUniqueId())) {
            return PaperAccountVariantService.INSTANCE.variantKey(forAttribution.getUniqueId(), forAttribution.getName());
        }
        String pdc = readVariantPdc(plugin, previousStack);
        if (pdc != null) {
            // An unknown stored value becomes the first allowed table key rather than null, so the
            // later id and model-data steps are not tried.
            return normalizeVariant(pdc, SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS);
        }
        String fromId = craftingTableVariantFromItemIdPdc(plugin, previousStack);
        if (fromId != null) {
            return fromId;
        }
        String cmdVariant = variantFromSquiddyCraftingCmd(previousStack);
        if (cmdVariant != null) {
            return cmdVariant;
        }
        return requestedInstance.variantKey();
    }

    /**
     * Reads {@code squidserversitems:squiddy_crafting_table_&lt;variant&gt;} from PDC {@link PaperKeys#itemId} when variant PDC is absent.
     */
    @Nullable
    private static String craftingTableVariantFromItemIdPdc(Plugin plugin, @Nullable ItemStack previousStack) {
        // Assumes `getItemMeta()` is non-null whenever `hasItemMeta()` is true, as
        // `readVariantPdc` also does.
        if (previousStack == null || !previousStack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = previousStack.getItemMeta();
        String id = meta.getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        // Only ids with the exact crafting-table prefix qualify; any other id, or a missing one,
        // lets resolution move on to model data.
        if (id == null || !id.startsWith("squidserversitems:squiddy_crafting_table_")) {
            return null;
        }
        String suffix = id.substring("squidserversitems:squiddy_crafting_table_".length());
        // For an id ending in "_Abc", the suffix "Abc" becomes "abc" if that key is allowed, or
        // the first allowed key if not; either way a non-null value stops the chain.
        return normalizeVariant(suffix, SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS);
    }

    /**
     * Without a player the cache cannot apply, so resolution starts at the stored variant key.
     * With a player the cache is checked first, and the rest of the order is the same.
     */
    private static String resolveSwordVariant(Plugin plugin, @Nullable Player forAttribution, @Nullable ItemStack previousStack) {
        if (forAttribution == null) {
            String fromPdc = readVariantPdc(plugin, previousStack);
            if (fromPdc != null) {
                return normalizeVariant(fromPdc, SquiddySword.VARIANT_KEYS);
            }
            String fromCmd = variantFromSquiddySwordCmd(previousStack);
            if (fromCmd != null) {
                return fromCmd;
            }
            return SquiddySword.VARIANT_KEYS.get(0);
        }
        UUID uuid = forAttribution.getUniqueId();
        if (PaperAccountVariantService.INSTANCE.hasVariantCache(uuid)) {
            return PaperAccountVariantService.INSTANCE.squiddySwordVariantKey(uuid, forAttribution.getName());
        }
        String fromPdc = readVariantPdc(plugin, previousStack);
        if (fromPdc != null) {
            return normalizeVariant(fromPdc, SquiddySword.VARIANT_KEYS);
        }
        String fromCmd = variantFromSquiddySwordCmd(previousStack);
        if (fromCmd != null) {
            return fromCmd;
        }
        return SquiddySword.VARIANT_KEYS.get(0);
    }

    /**
     * Reads the Squiddy variant from custom model data when the slot stack is a Squiddy sword with matching material.
     */
    @Nullable
    private static String variantFromSquiddySwordCmd(@Nullable ItemStack previousStack) {
        // Returns null at every step where the stack gives no evidence, letting the caller fall
        // through to the next source.
        if (previousStack == null || !previousStack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = previousStack.getItemMeta();
        if (meta == null || !meta.hasCustomModelData()) {
            return null;
        }
        int cmd = meta.getCustomModelData();
        // `decodeSword` gives null for numbers that are not sword model data, which ends the
        // lookup.
        PaperSquiddyModelData.SwordCmd dec = PaperSquiddyModelData.decodeSword(cmd);
        if (dec == null) {
            return null;
        }
        // Also requires the stack's material to match the decoded tier's sword. A number that
        // decodes to one tier, sitting on another tier's sword material, is therefore ignored.
        if (previousStack.getType() != materialForVanillaSword(dec.tier().vanillaItemId())) {
            return null;
        }
        return normalizeVariant(dec.variantKey(), SquiddySword.VARIANT_KEYS);
    }

    /**
     * Reads the crafting table variant from custom model data when the slot is a crafting table.
     */
    @Nullable
    private static String variantFromSquiddyCraftingCmd(@Nullable ItemStack previousStack) {
        // The cheap material check comes before any meta access, so a stack of any other type
        // returns null at once.
        if (previousStack == null || previousStack.getType() != Material.CRAFTING_TABLE) {
            return null;
        }
        if (!previousStack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = previousStack.getItemMeta();
        if (meta == null || !meta.hasCustomModelData()) {
            return null;
        }
        int cmd = meta.getCustomModelData();
        // A null decode means the number is not a crafting-table code.
        String decoded = PaperSquiddyModelData.decodeCraftingTableVariant(cmd);
        if (decoded == null) {
            return null;
        }
        return normalizeVariant(decoded, SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS);
    }

    /**
     * Reads the Squiddy pickaxe variant from CMD when the slot stack is a custom pickaxe with the matching vanilla reference material.
     */
    @Nullable
    private static String variantFromSquiddyPickaxeCmd(@Nullable ItemStack previousStack) {
        if (previousStack == null || !previousStack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = previousStack.getItemMeta();
        if (meta == null || !meta.hasCustomModelData()) {
            return null;
        }
        int cmd = meta.getCustomModelData();
        // Mirrors the sword decoder, with the pickaxe material from the decoded tier's vanilla id
        // as the gate.
        var dec = PaperSquiddyModelData.decodePickaxe(cmd);
        if (dec == null) {
            return null;
        }
        // Unknown vanilla ids resolve to the iron pickaxe material, so for those tiers this check
        // passes only on iron pickaxes.
        if (previousStack.getType() != materialForVanillaPickaxe(dec.tier().vanillaItemId())) {
            return null;
        }
        return normalizeVariant(dec.variantKey(), SquiddyPickaxe.VARIANT_KEYS);
    }

    /**
     * Returns the stored variant trimmed but with its case kept; a missing or blank value is null
     * so that callers try their next source.
     */
    @Nullable
    private static String readVariantPdc(Plugin plugin, @Nullable ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        String v = meta.getPersistentDataContainer().get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        if (v == null || v.isBlank()) {
            return null;
        }
        return v.trim();
    }

    /**
     * Builds the sword: material from the tier, model data from tier plus variant, a name, then
     * the id and variant keys. `getItemMeta` hands out a copy, so nothing reaches the stack until
     * `setItemMeta` at the end.
     */
    private static ItemStack squiddySword(Plugin plugin, SquiddySword sword, String variantKey, @Nullable Player forPersistentName) {
        SquiddySwordTier tier = sword.getTier();
        Material mat = materialForVanillaSword(tier.vanillaItemId());
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        // A material with no meta yields a bare stack with no model data, name or keys.
        if (meta == null) {
            return stack;
        }
        // Normalizes again, so any caller-supplied key ends up as an allowed one.
        String vk = normalizeVariant(variantKey, SquiddySword.VARIANT_KEYS);
        meta.setCustomModelData(PaperSquiddyModelData.sword(tier, vk));
        // Bedrock players get the plain literal form of the name; everyone else gets the
        // display-name component.
        if (forPersistentName != null && PaperBedrockPlayers.isBedrock(forPersistentName)) {
            PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.swordPlainLiteral(tier, vk));
        } else {
            PaperItemMetaCompat.setEngineItemName(meta, PaperBeltevioLang.swordDisplayName(tier, vk));
        }
        NamespacedKey idKey = PaperKeys.itemId(plugin);
        NamespacedKey vKey = PaperKeys.variant(plugin);
        // These two keys are what `readVariantPdc`, `craftingTableVariantFromItemIdPdc` and
        // `refreshSquiddyArmorEquippableIfNeeded` read back on later rebuilds.
        meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, sword.getId());
        meta.getPersistentDataContainer().set(vKey, PersistentDataType.STRING, vk);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The crafting table material is fixed; only model data, name and keys vary with the variant.
     */
    private static ItemStack squiddyCraftingTable(Plugin plugin, SquiddyCraftingTable table, @Nullable Player forPersistentName) {
        ItemStack stack = new ItemStack(Material.CRAFTING_TABLE, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        // Uses the table's own variant key as-is, with no `normalizeVariant`. Callers pick the
        // instance from `BlockRegistry` by key.
        String vk = table.variantKey();
        meta.setCustomModelData(PaperSquiddyModelData.craftingTable(vk));
        if (forPersistentName != null && PaperBedrockPlayers.isBedrock(forPersistentName)) {
            PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.craftingTablePlainLiteral(vk));
        } else {
            PaperItemMetaCompat.setEngineItemName(meta, PaperBeltevioLang.craftingTableDisplayName(vk));
        }
        meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, table.getId());
        meta.getPersistentDataContainer().set(PaperKeys.variant(plugin), PersistentDataType.STRING, vk);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Same steps as the sword, but on the axe material for the tier's vanilla id.
     */
    private static ItemStack squiddyAxe(Plugin plugin, SquiddyAxe axe, String variantKey, @Nullable Player forPersistentName) {
        SquiddyAxeTier tier = axe.getTier();
        Material mat = materialForVanillaAxe(tier.vanillaItemId());
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        String vk = normalizeVariant(variantKey, SquiddyAxe.VARIANT_KEYS);
        meta.setCustomModelData(PaperSquiddyModelData.axe(tier, vk));
        if (forPersistentName != null && PaperBedrockPlayers.isBedrock(forPersistentName)) {
            PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.axePlainLiteral(tier, vk));
        } else {
            // The Java name is a translatable key with two translatable arguments: the variant key
            // and the tier path suffix.
            PaperItemMetaCompat.setEngineItemName(meta, Component.translatable(
                    "squidserversitems.name.squiddy_axe",
                    Component.translatable("squidserversitems.variant." + vk),
                    Component.translatable("squidserversitems.tier." + tier.pathSuffix())
            ));
        }
        meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, axe.getId());
        meta.getPersistentDataContainer().set(PaperKeys.variant(plugin), PersistentDataType.STRING, vk);
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack squiddyPickaxe(Plugin plugin, SquiddyPickaxe pickaxe, String variantKey, @Nullable Player forPersistentName) {
        SquiddyPickaxeTier tier = pickaxe.getTier();
        // The material comes from the pickaxe's own vanilla reference id, not from the tier's id.
        String vanillaId = pickaxe.getVanillaReferenceId();
        Material mat = materialForVanillaPickaxe(vanillaId);
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        String vk = normalizeVariant(variantKey, SquiddyPickaxe.VARIANT_KEYS);
        meta.setCustomModelData(PaperSquiddyModelData.pickaxe(tier, vk));
        if (forPersistentName != null && PaperBedrockPlayers.isBedrock(forPersistentName)) {
            PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.pickaxePlainLiteral(tier, vk));
        } else {
            PaperItemMetaCompat.setEngineItemName(meta, Component.translatable(
                    "squidserversitems.name.squiddy_pickaxe",
                    Component.translatable("squidserversitems.variant." + vk),
                    Component.translatable("squidserversitems.tier." + tier.pathSuffix())
            ));
        }
        // Stores the id and the normalized variant under the same keys as the other kinds, so a
        // later rebuild can read them back.
        meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, pickaxe.getId());
        meta.getPersistentDataContainer().set(PaperKeys.variant(plugin), PersistentDataType.STRING, vk);
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack squiddyArmor(
            Plugin plugin,
            SquiddyArmor armor,
            String variantKey,
            @Nullable Player forPersistentName,
            @Nullable ItemStack previousStack
    ) {
        // The armor material depends on both tier and slot, through the inference helper.
        Material mat = materialForArmorTier(armor.tier(), armor.slot());
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        // The normalized key drives the model data, the name and the equipment asset id, so all
        // three agree.
        String vk = normalizeVariant(variantKey, SquiddyArmor.VARIANT_KEYS);
        meta.setCustomModelData(PaperSquiddyModelData.armor(armor.tier(), armor.slot(), vk));
        if (forPersistentName != null && PaperBedrockPlayers.isBedrock(forPersistentName)) {
            PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.armorPlainLiteral(armor.tier(), armor.slot(), vk));
        } else {
            PaperItemMetaCompat.setEngineItemName(meta, PaperBeltevioLang.armorDisplayName(armor.tier(), armor.slot(), vk));
        }
        meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, armor.getId());
        meta.getPersistentDataContainer().set(PaperKeys.variant(plugin), PersistentDataType.STRING, vk);
        // Meta is written first, so the copies that follow work on the finished stack and are not
        // overwritten by this meta.
        stack.setItemMeta(meta);
        // Order matters here: wear is copied in, then the equippable component is set, and only
        // then are trim and dye copied, as the helper's name requires.
        if (previousStack != null) {
            PaperCraftingNbt.copySquiddyArmorWearFrom(previousStack, stack);
        }
        // The asset id comes from the armor for the normalized variant; a null or blank id leaves
        // the stack without the component.
        applySquiddyArmorEquippable(stack, armor.slot(), armor.getEquipmentAssetId(vk));
        if (previousStack != null) {
            PaperCraftingNbt.copySquiddyArmorTrimAndDyedAfterEquippable(previousStack, stack);
        }
        return stack;
    }

    private static Material materialForArmorTier(SquiddyArmorTier tier, SquiddyArmorSlot slot) {
        return PaperSquiddyCmdInference.materialForArmor(tier, slot);
    }

    /**
     * Ensures Squiddy wearables carry the equippable component for their variant, keeping trim and dye.
     * Uses {@link #applySquiddyArmorEquippable}.
     */
    public static void refreshSquiddyArmorEquippableIfNeeded(Plugin plugin, ItemStack stack) {
        // Silently ignores null inputs and stacks without meta.
        if (plugin == null || stack == null || !stack.hasItemMeta()) {
            return;
        }
        // Stacks whose material maps to no armor tier are left untouched.
        SquiddyArmorTier tier = PaperSquiddyArmorMaterials.tierFromMaterial(stack.getType());
        if (tier == null) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String idStr = pdc.get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        // Only stacks whose stored engine id has the Squiddy prefix are considered; parsing that
        // id then picks the tier and slot.
        if (idStr == null || !idStr.startsWith("squidserversitems:squiddy_")) {
            return;
        }
        // Ids with the Squiddy prefix that do not parse as tier plus slot give null, so non-armor
        // Squiddy ids stop here.
        SquiddyArmor armor = resolveSquiddyArmorById(idStr);
        if (armor == null) {
            return;
        }
        String vk = pdc.get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        if (vk == null || vk.isBlank()) {
            // A missing or blank variant uses the literal "paper", which is not checked against
            // the allowed armor variants.
            vk = "paper";
        }
        // The clone keeps the pre-change trim and dye as the copy source, because the equippable
        // step modifies the stack in place.
        ItemStack beforeEquippable = stack.clone();
        applySquiddyArmorEquippable(stack, armor.slot(), armor.getEquipmentAssetId(vk));
        PaperCraftingNbt.copySquiddyArmorTrimAndDyedAfterEquippable(beforeEquippable, stack);
    }

    @Nullable
    private static SquiddyArmor resolveSquiddyArmorById(String engineId) {
        if (engineId == null || !engineId.startsWith("squidserversitems:squiddy_")) {
            return null;
        }
        // Expects "squidserversitems:squiddy_" + tier suffix + "_" + slot suffix. With a tier
        // suffix "t" and a slot suffix "s", the rest "t_s" matches prefix "t_", and "s" then
        // matches the slot.
        String rest = engineId.substring("squidserversitems:squiddy_".length());
        for (SquiddyArmorTier tier : SquiddyArmorTier.values()) {
            String prefix = tier.pathSuffix() + "_";
            // Tiers are tried in declaration order. A tier whose prefix matches but leaves no
            // matching slot does not end the search; later tiers are still tried.
            if (!rest.startsWith(prefix)) {
                continue;
            }
            String slotPart = rest.substring(prefix.length());
            for (SquiddyArmorSlot slot : SquiddyArmorSlot.values()) {
                if (slot.pathSuffix().equals(slotPart)) {
                    return new SquiddyArmor(tier, slot);
                }
            }
        }
        return null;
    }

    private static ItemStack squiddyFurnace(
            Plugin plugin,
            SquiddyFurnace furnace,
            String variantKey,
            @Nullable Player forPersistentName
    ) {
        // Furnaces always use the vanilla furnace material; the variant lives only in model data,
        // name and keys.
        ItemStack stack = new ItemStack(Material.FURNACE, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        String vk = normalizeVariant(variantKey, SquiddyFurnace.VARIANT_KEYS);
        // The one-argument model data call gives the unlit furnace model; the lit one is applied
        // afterwards by `squiddyFurnaceWithVariant`.
        meta.setCustomModelData(PaperSquiddyModelData.furnace(vk));
        if (forPersistentName != null && PaperBedrockPlayers.isBedrock(forPersistentName)) {
            PaperItemMetaCompat.setBedrockPlainItemName(meta, PaperBeltevioLang.furnacePlainLiteral(vk));
        } else {
            PaperItemMetaCompat.setEngineItemName(meta, Component.translatable("item.squidserversitems.squiddy_furnace_" + vk));
        }
        // The id comes from a new furnace for the resolved key rather than the passed instance, so
        // the stored id always matches the stored variant.
        meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, new SquiddyFurnace(vk).getId());
        meta.getPersistentDataContainer().set(PaperKeys.variant(plugin), PersistentDataType.STRING, vk);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Vanilla ids the material lookup cannot resolve fall back to the iron axe.
     */
    private static Material materialForVanillaAxe(String vanillaItemId) {
        Material m = materialFromMinecraftId(vanillaItemId);
        return m != null ? m : Material.IRON_AXE;
    }

    /**
     * The same fallback applies to pickaxes, with the iron pickaxe as the default.
     */
    private static Material materialForVanillaPickaxe(String vanillaItemId) {
        Material m = materialFromMinecraftId(vanillaItemId);
        return m != null ? m : Material.IRON_PICKAXE;
    }

    private static Material materialFromMinecraftId(String id) {
        return PaperMaterials.fromMinecraftId(id);
    }

    /**
     * The default material is a stick. A reference such as "minecraft:oak_planks" is stripped to
     * "oak_planks", uppercased to "OAK_PLANKS" and matched by name; no match keeps the stick.
     */
    private static ItemStack paintablePlank(Plugin plugin, PaintablePlankBlock plank) {
        Material mat = Material.STICK;
        String ref = plank.getVanillaReferenceId();
        if (ref != null) {
            Material m = Material.matchMaterial(ref.replace("minecraft:", "").toUpperCase(java.util.Locale.ROOT));
            if (m != null) {
                mat = m;
            }
        }
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Takes everything after the first colon, so "ns:a:b" gives "a:b"; an id with no colon
            // is used whole.
            String path = plank.getId().contains(":") ? plank.getId().substring(plank.getId().indexOf(':') + 1) : plank.getId();
            PaperItemMetaCompat.setEngineItemName(meta, PaperBeltevioLang.paintablePlankDisplayName(path));
            meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, plank.getId());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Uses the same material lookup as planks, but the name is the raw id as literal text. No
     * model data or variant key is written.
     */
    private static ItemStack genericFallback(Plugin plugin, CustomItem item) {
        Material mat = Material.STICK;
        String ref = item.getVanillaReferenceId();
        if (ref != null) {
            Material m = Material.matchMaterial(ref.replace("minecraft:", "").toUpperCase(java.util.Locale.ROOT));
            if (m != null) {
                mat = m;
            }
        }
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            PaperItemMetaCompat.setEngineItemName(meta, Component.text(item.getId()));
            meta.getPersistentDataContainer().set(PaperKeys.itemId(plugin), PersistentDataType.STRING, item.getId());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * For example " Abc " becomes "abc". If that is not in `allowed`, the first entry is returned,
     * so the result is always a member of `allowed`; an empty list would throw from `get(0)`.
     */
    private static String normalizeVariant(String variantKey, List<String> allowed) {
        String v = variantKey == null ? "" : variantKey.trim().toLowerCase(java.util.Locale.ROOT);
        if (allowed.contains(v)) {
            return v;
        }
        return allowed.get(0);
    }

    private static Material materialForVanillaSword(String vanillaItemId) {
        // A null id throws NullPointerException from the string switch; any unlisted id (such as
        // "minecraft:copper_sword") is looked up by name, and one this server lacks becomes IRON_SWORD.
        return switch (vanillaItemId) {
            case "minecraft:wooden_sword" -> Material.WOODEN_SWORD;
            case "minecraft:stone_sword" -> Material.STONE_SWORD;
            case "minecraft:iron_sword" -> Material.IRON_SWORD;
            case "minecraft:golden_sword" -> Material.GOLDEN_SWORD;
            case "minecraft:diamond_sword" -> Material.DIAMOND_SWORD;
            case "minecraft:netherite_sword" -> Material.NETHERITE_SWORD;
            default -> java.util.Objects.requireNonNullElse(materialFromMinecraftId(vanillaItemId), Material.IRON_SWORD);
        };
    }

    /**
     * Sets the equippable data component on a stack created in code.
     * Uses reflection for Paper API signature drift across versions.
     */
    private static void applySquiddyArmorEquippable(ItemStack stack, SquiddyArmorSlot slot, String assetId) {
        // A null stack, or a null or blank asset id, leaves the stack unchanged.
        if (stack == null || assetId == null || assetId.isBlank()) {
            return;
        }
        // ItemStack.setData(DataComponentType.Valued<T>, T value) — pass built Equippable.
        if (applySquiddyArmorEquippableViaSetData(stack, slot, assetId)) {
            return;
        }
        // Older surface: ItemMeta.setEquippable(Equippable).
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        // The meta is written back only when the reflective call succeeded, so a failed attempt
        // changes nothing.
        if (applySquiddyArmorEquippableViaMeta(meta, slot, assetId)) {
            stack.setItemMeta(meta);
        }
    }

    /**
     * Every reflective failure, including missing classes or methods and exceptions thrown by the
     * invoked code, is caught as `Throwable` and reported as false, which sends the caller to the
     * meta path.
     */
    private static boolean applySquiddyArmorEquippableViaSetData(ItemStack stack, SquiddyArmorSlot slot, String assetId) {
        try {
            Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
            Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
            Class<?> equippableClass = Class.forName("io.papermc.paper.datacomponent.item.Equippable");
            Class<?> builderIface = Class.forName("io.papermc.paper.datacomponent.DataComponentBuilder");
            Object equippableType = types.getField("EQUIPPABLE").get(null);
            Object builder = newSquiddyEquippableBuilder(slot, assetId);
            if (builder == null) {
                return false;
            }
            // The builder is built up front; the fallback signature below takes the builder itself
            // instead of the built value.
            Object built = builderIface.getMethod("build").invoke(builder);
            try {
                // `getMethod` needs the exact parameter types, so the value interface and the
                // `Equippable` class are both looked up by name first.
                Method setBuilt = ItemStack.class.getMethod("setData", valued, equippableClass);
                setBuilt.invoke(stack, equippableType, built);
                return true;
            } catch (NoSuchMethodException ignored) {
                // Paper API variant that accepts the builder directly.
                Method setData = ItemStack.class.getMethod("setData", valued, builderIface);
                setData.invoke(stack, equippableType, builder);
                return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the same component as the data path, then calls `setEquippable` found on the runtime
     * meta class; true means the call went through.
     */
    private static boolean applySquiddyArmorEquippableViaMeta(ItemMeta meta, SquiddyArmorSlot slot, String assetId) {
        try {
            Class<?> equippableClass = Class.forName("io.papermc.paper.datacomponent.item.Equippable");
            Object builder = newSquiddyEquippableBuilder(slot, assetId);
            if (builder == null) {
                return false;
            }
            Class<?> builderIface = Class.forName("io.papermc.paper.datacomponent.DataComponentBuilder");
            Method build = builderIface.getMethod("build");
            Object equippable = build.invoke(builder);
            Method setEquippable = meta.getClass().getMethod("setEquippable", equippableClass);
            setEquippable.invoke(meta, equippable);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Best-effort read of the asset id from the equippable data component; null when absent or unreadable.
     */
    @Nullable
    static String readEquippableAssetId(ItemStack stack) {
        // The method is package-visible, so other classes in this package can read back the asset
        // id written by the builders.
        if (stack == null) {
            return null;
        }
        try {
            Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
            Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
            Class<?> equippableClass = Class.forName("io.papermc.paper.datacomponent.item.Equippable");
            Object equippableType = types.getField("EQUIPPABLE").get(null);
            Method getData = ItemStack.class.getMethod("getData", valued);
            Object equippable = getData.invoke(stack, equippableType);
            // A null from `getData` means the stack has no equippable component.
            if (equippable == null) {
                return null;
            }
            // The key is read through `assetId()`, or `model()` where that is the name, and
            // returned as its string form.
            return formatEquippableAssetKey(readEquippableAssetKey(equippable, equippableClass));
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Object newSquiddyEquippableBuilder(SquiddyArmorSlot slot, String assetId) throws ReflectiveOperationException {
        Class<?> equippableClass = Class.forName("io.papermc.paper.datacomponent.item.Equippable");
        Class<?> builderClass = Class.forName("io.papermc.paper.datacomponent.item.Equippable$Builder");
        Method factory = equippableClass.getMethod("equippable", org.bukkit.inventory.EquipmentSlot.class);
        Object builder = factory.invoke(null, bukkitSlotFor(slot));
        Key key = Key.key(assetId);
        // Try assetId(), falling back to model() where that is the builder's name for it.
        try {
            builderClass.getMethod("assetId", Key.class).invoke(builder, key);
        } catch (NoSuchMethodException ignored) {
            builderClass.getMethod("model", Key.class).invoke(builder, key);
        }
        return builder;
    }

    /**
     * Reading falls back from `assetId()` to `model()` in the same way the builder does when
     * writing.
     */
    private static Object readEquippableAssetKey(Object equippable, Class<?> equippableClass) throws ReflectiveOperationException {
        try {
            return equippableClass.getMethod("assetId").invoke(equippable);
        } catch (NoSuchMethodException ignored) {
            return equippableClass.getMethod("model").invoke(equippable);
        }
    }

    /**
     * Passes null through, so an equippable with no asset key reads as null.
     */
    private static String formatEquippableAssetKey(Object key) {
        if (key == null) {
            return null;
        }
        return key.toString();
    }

    private static org.bukkit.inventory.EquipmentSlot bukkitSlotFor(SquiddyArmorSlot slot) {
        // An exhaustive enum switch with no default, so adding a slot constant fails compilation
        // until it is mapped here.
        return switch (slot) {
            case HELMET -> org.bukkit.inventory.EquipmentSlot.HEAD;
            case CHESTPLATE -> org.bukkit.inventory.EquipmentSlot.CHEST;
            case LEGGINGS -> org.bukkit.inventory.EquipmentSlot.LEGS;
            case BOOTS -> org.bukkit.inventory.EquipmentSlot.FEET;
        };
    }

}
