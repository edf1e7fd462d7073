/*
 * Encodes Squiddy tool, armor, crafting-table, furnace and plank-tint variants as custom model
 * data integers, and decodes those integers back into tier, slot and variant values. Every code is
 * BASE plus a per-category offset plus an index built from enum ordinals and a small variant
 * number. Each decoder subtracts the same offset and splits the remainder with division and
 * modulo. Because codes depend on ordinals and enum lengths, reordering or adding enum constants
 * shifts the codes of later entries.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyArmorTier;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySwordTier;

import org.jetbrains.annotations.Nullable;

/**
 * Maps Squiddy Engine tool, armor, crafting-table and furnace variants to
 * {@link org.bukkit.inventory.meta.ItemMeta#getCustomModelData()} ints (resource pack bindings).
 * <p>
 * Ranges: {@literal 190000–190020} swords, {@literal 190100–190102} crafting tables,
 * {@literal 190200+} paintable plank tints, {@literal 190300+} axes, {@literal 190400+} pickaxes,
 * {@literal 190500–190507} furnaces, {@literal 190700+} armor (per slot, per tier, 2 variants each).
 */
public final class PaperSquiddyModelData {

    private static final int BASE = 190000;
    private static final int CRAFTING_TABLE_OFFSET = 100;
    private static final int PAINTABLE_PLANK_OFFSET = 200;
    private static final int AXE_OFFSET = 300;
    private static final int PICKAXE_OFFSET = 400;
    private static final int FURNACE_OFFSET = 500;
    private static final int ARMOR_OFFSET = 700;
    private static final int ARMOR_VARIANTS = 2; // paper=0, ice=1
    /**
     * Codes per armor slot: the number of tiers times two variants. It is read from the enum when
     * the class loads, so adding a tier moves the block of every later slot.
     */
    private static final int ARMOR_CMD_PER_SLOT = SquiddyArmorTier.values().length * ARMOR_VARIANTS;

    private PaperSquiddyModelData() {}

    /**
     * Variant keys are matched case-insensitively: "royal" is 1, "paper" is 2, and any other key,
     * "squid" included, falls to 0. The key must not be null because toLowerCase is called on it.
     * Example: a tier with ordinal 2 and "Royal" gives 190000 + 6 + 1 = 190007.
     */
    public static int sword(SquiddySwordTier tier, String variantKey) {
        int v = switch (variantKey.toLowerCase()) {
            case "royal" -> 1;
            case "paper" -> 2;
            default -> 0;
        };
        return BASE + tier.ordinal() * 3 + v;
    }

    /**
     * Has no tier, so only the three codes 190100 to 190102 exist; "paper" gives 190102.
     */
    public static int craftingTable(String variantKey) {
        int v = switch (variantKey.toLowerCase()) {
            case "royal" -> 1;
            case "paper" -> 2;
            default -> 0;
        };
        return BASE + CRAFTING_TABLE_OFFSET + v;
    }

    /**
     * Same three-codes-per-tier layout as swords, shifted by 300: tier ordinal 1 with "paper"
     * gives 190300 + 3 + 2 = 190305.
     */
    public static int axe(SquiddyAxeTier tier, String variantKey) {
        int v = switch (variantKey.toLowerCase()) {
            case "royal" -> 1;
            case "paper" -> 2;
            default -> 0;
        };
        return BASE + AXE_OFFSET + tier.ordinal() * 3 + v;
    }

    /**
     * Tier ordinal 0 with an unrecognized key gives 190400, the squid code.
     */
    public static int pickaxe(SquiddyPickaxeTier tier, String variantKey) {
        int v = switch (variantKey.toLowerCase()) {
            case "royal" -> 1;
            case "paper" -> 2;
            default -> 0;
        };
        return BASE + PICKAXE_OFFSET + tier.ordinal() * 3 + v;
    }

    public static int furnace(String variantKey) {
        return furnace(variantKey, false);
    }

    /**
     * @param lit if true, uses the lit CMD slot of the variant; otherwise the base/unlit slot.
     */
    public static int furnace(String variantKey, boolean lit) {
        // Only the furnace encoder accepts null and trims the key; null becomes the empty string
        // and therefore the squid code.
        String vk = variantKey == null ? "" : variantKey.trim();
        if ("ice".equalsIgnoreCase(vk)) {
            // Ice is checked before the switch because the switch would map it to 0.
            return BASE + FURNACE_OFFSET + (lit ? 7 : 6);
        }
        int off = switch (vk.toLowerCase()) {
            case "royal" -> 1;
            case "paper" -> 2;
            default -> 0;
        };
        // Layout: squid=[0,lit=3], royal=[1,lit=4], paper=[2,lit=5]; ice=[6 base, 7 lit]
        int base = BASE + FURNACE_OFFSET;
        // Example: a lit royal furnace gives 190500 + 3 + 1 = 190504.
        return base + (lit ? 3 : 0) + off;
    }

    public static int armor(SquiddyArmorTier tier, SquiddyArmorSlot slot, String variantKey) {
        // Only "ice" in any case selects variant 1; null or any other key, "paper" included, gives
        // 0.
        int variant = "ice".equalsIgnoreCase(variantKey) ? 1 : 0;
        // Example: if the tier enum had four constants, ARMOR_CMD_PER_SLOT would be 8, and slot
        // ordinal 1, tier ordinal 2 with "ice" would give 190700 + 8 + 4 + 1 = 190713.
        return BASE + ARMOR_OFFSET + slot.ordinal() * ARMOR_CMD_PER_SLOT + tier.ordinal() * ARMOR_VARIANTS + variant;
    }

    /**
     * Decoded armor code; decodeArmor fills variantKey with only "paper" or "ice".
     */
    public record ArmorCmd(SquiddyArmorTier tier, SquiddyArmorSlot slot, String variantKey) {}

    /** Plank tints occupy consecutive CMDs starting at the paintable plank offset. */
    public static int paintablePlank(int index) {
        // The index is added unchanged, so 0 gives 190200. Index 100 would give 190300, the first
        // axe code, so the index must stay within 0 to 99 to remain in this range.
        return BASE + PAINTABLE_PLANK_OFFSET + index;
    }

    /**
     * Decoded sword code; decodeSword sets variantKey to the lowercase "squid", "royal" or
     * "paper".
     */
    public record SwordCmd(SquiddySwordTier tier, String variantKey) {}

    public record AxeCmd(SquiddyAxeTier tier, String variantKey) {}

    public record PickaxeCmd(SquiddyPickaxeTier tier, String variantKey) {}

    /**
     * Carries only the variant, so whether a decoded furnace code was lit is not kept.
     */
    public record FurnaceCmd(String variantKey) {}

    @Nullable
    public static SwordCmd decodeSword(int cmd) {
        // The upper bound covers every tier (seven) of three variants. The tierOrd check below
        // rejects ordinals beyond the enum.
        if (cmd < BASE || cmd > BASE + SquiddySwordTier.values().length * 3 - 1) {
            return null;
        }
        // Example: 190007 gives offset 7, tier ordinal 7 / 3 = 2, and variant 7 % 3 = 1, which is
        // "royal".
        int offset = cmd - BASE;
        int tierOrd = offset / 3;
        int varIdx = offset % 3;
        if (tierOrd < 0 || tierOrd >= SquiddySwordTier.values().length) {
            return null;
        }
        SquiddySwordTier tier = SquiddySwordTier.values()[tierOrd];
        String variantKey = switch (varIdx) {
            case 0 -> "squid";
            case 1 -> "royal";
            case 2 -> "paper";
            default -> null;
        };
        if (variantKey == null) {
            return null;
        }
        return new SwordCmd(tier, variantKey);
    }

    @Nullable
    public static AxeCmd decodeAxe(int cmd) {
        int lo = BASE + AXE_OFFSET;
        int hi = lo + SquiddyAxeTier.values().length * 3 - 1;
        if (cmd < lo || cmd > hi) {
            return null;
        }
        int offset = cmd - lo;
        int tierOrd = offset / 3;
        int varIdx = offset % 3;
        if (tierOrd < 0 || tierOrd >= SquiddyAxeTier.values().length) {
            return null;
        }
        SquiddyAxeTier tier = SquiddyAxeTier.values()[tierOrd];
        String variantKey = switch (varIdx) {
            case 0 -> "squid";
            case 1 -> "royal";
            case 2 -> "paper";
            default -> null;
        };
        if (variantKey == null) {
            return null;
        }
        return new AxeCmd(tier, variantKey);
    }

    @Nullable
    public static PickaxeCmd decodePickaxe(int cmd) {
        int lo = BASE + PICKAXE_OFFSET;
        int hi = lo + SquiddyPickaxeTier.values().length * 3 - 1;
        if (cmd < lo || cmd > hi) {
            return null;
        }
        int offset = cmd - lo;
        int tierOrd = offset / 3;
        int varIdx = offset % 3;
        if (tierOrd < 0 || tierOrd >= SquiddyPickaxeTier.values().length) {
            return null;
        }
        SquiddyPickaxeTier tier = SquiddyPickaxeTier.values()[tierOrd];
        String variantKey = switch (varIdx) {
            case 0 -> "squid";
            case 1 -> "royal";
            case 2 -> "paper";
            default -> null;
        };
        if (variantKey == null) {
            return null;
        }
        return new PickaxeCmd(tier, variantKey);
    }

    @Nullable
    public static FurnaceCmd decodeFurnace(int cmd) {
        int lo = BASE + FURNACE_OFFSET;
        // Accepts the eight codes 190500 to 190507. The unlit and lit codes of a variant decode to
        // the same key.
        if (cmd < lo || cmd > lo + 7) {
            return null;
        }
        String variantKey = switch (cmd - lo) {
            case 0, 3 -> "squid";
            case 1, 4 -> "royal";
            case 2, 5 -> "paper";
            case 6, 7 -> "ice";
            default -> null;
        };
        if (variantKey == null) {
            return null;
        }
        return new FurnaceCmd(variantKey);
    }

    @Nullable
    public static String decodeCraftingTableVariant(int cmd) {
        // Returns a bare key rather than a record; codes outside 190100 to 190102 give null.
        int lo = BASE + CRAFTING_TABLE_OFFSET;
        if (cmd < lo || cmd > lo + 2) {
            return null;
        }
        return switch (cmd - lo) {
            case 0 -> "squid";
            case 1 -> "royal";
            case 2 -> "paper";
            default -> null;
        };
    }

    @Nullable
    public static ArmorCmd decodeArmor(int cmd) {
        int lo = BASE + ARMOR_OFFSET;
        // hi is the last code in the last slot's block.
        int hi = lo + SquiddyArmorSlot.values().length * ARMOR_CMD_PER_SLOT - 1;
        if (cmd < lo || cmd > hi) {
            return null;
        }
        int offset = cmd - lo;
        // The first division picks the slot block, and the remainder is then split into tier and
        // variant. With eight codes per slot, 190713 gives offset 13, slot 1, remainder 5, tier 2
        // and variant 1.
        int slotOrd = offset / ARMOR_CMD_PER_SLOT;
        int rem = offset % ARMOR_CMD_PER_SLOT;
        int tierOrd = rem / ARMOR_VARIANTS;
        int varIdx = rem % ARMOR_VARIANTS;
        if (slotOrd < 0 || slotOrd >= SquiddyArmorSlot.values().length) {
            return null;
        }
        if (tierOrd < 0 || tierOrd >= SquiddyArmorTier.values().length) {
            return null;
        }
        // Variant 0 decodes to "paper", which matches what armor() uses for every key other than
        // "ice".
        String variantKey = varIdx == 0 ? "paper" : "ice";
        return new ArmorCmd(SquiddyArmorTier.values()[tierOrd], SquiddyArmorSlot.values()[slotOrd], variantKey);
    }
}
