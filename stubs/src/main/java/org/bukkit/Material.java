// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/**
 * The materials this project names or looks up. Flags: a air, b block, o occluding full cube,
 * t transparent, f furnace fuel, w wooden sounds, 1/6 max stack 1/16 (else 64).
 */
public enum Material {
    AIR("abt"),
    CAVE_AIR("abt"),
    VOID_AIR("abt"),
    STONE("bo"),
    COBBLESTONE("bo"),
    DIRT("bo"),
    SAND("bo"),
    GLASS("b"),
    WATER("bt"),
    LAVA("bt"),
    BARRIER("b"),
    LIGHT("bt"),
    CRAFTING_TABLE("bofw"),
    NOTE_BLOCK("bofw"),
    FURNACE("bo"),
    COAL_BLOCK("bof"),
    DRIED_KELP_BLOCK("bof"),
    BAMBOO("bf"),
    OAK_PLANKS("bofw"),
    SPRUCE_PLANKS("bofw"),
    BIRCH_PLANKS("bofw"),
    JUNGLE_PLANKS("bofw"),
    ACACIA_PLANKS("bofw"),
    DARK_OAK_PLANKS("bofw"),
    MANGROVE_PLANKS("bofw"),
    CHERRY_PLANKS("bofw"),
    BAMBOO_PLANKS("bofw"),
    CRIMSON_PLANKS("bow"),
    WARPED_PLANKS("bow"),
    OAK_LOG("bofw"),
    STRIPPED_OAK_LOG("bofw"),
    OAK_WOOD("bofw"),
    STRIPPED_OAK_WOOD("bofw"),
    SPRUCE_LOG("bofw"),
    STRIPPED_SPRUCE_LOG("bofw"),
    SPRUCE_WOOD("bofw"),
    STRIPPED_SPRUCE_WOOD("bofw"),
    BIRCH_LOG("bofw"),
    STRIPPED_BIRCH_LOG("bofw"),
    BIRCH_WOOD("bofw"),
    STRIPPED_BIRCH_WOOD("bofw"),
    JUNGLE_LOG("bofw"),
    STRIPPED_JUNGLE_LOG("bofw"),
    JUNGLE_WOOD("bofw"),
    STRIPPED_JUNGLE_WOOD("bofw"),
    ACACIA_LOG("bofw"),
    STRIPPED_ACACIA_LOG("bofw"),
    ACACIA_WOOD("bofw"),
    STRIPPED_ACACIA_WOOD("bofw"),
    DARK_OAK_LOG("bofw"),
    STRIPPED_DARK_OAK_LOG("bofw"),
    DARK_OAK_WOOD("bofw"),
    STRIPPED_DARK_OAK_WOOD("bofw"),
    MANGROVE_LOG("bofw"),
    STRIPPED_MANGROVE_LOG("bofw"),
    MANGROVE_WOOD("bofw"),
    STRIPPED_MANGROVE_WOOD("bofw"),
    CHERRY_LOG("bofw"),
    STRIPPED_CHERRY_LOG("bofw"),
    CHERRY_WOOD("bofw"),
    STRIPPED_CHERRY_WOOD("bofw"),
    WOODEN_SWORD("1f"),
    WOODEN_AXE("1f"),
    WOODEN_PICKAXE("1f"),
    STONE_SWORD("1"),
    STONE_AXE("1"),
    STONE_PICKAXE("1"),
    IRON_SWORD("1"),
    IRON_AXE("1"),
    IRON_PICKAXE("1"),
    GOLDEN_SWORD("1"),
    GOLDEN_AXE("1"),
    GOLDEN_PICKAXE("1"),
    DIAMOND_SWORD("1"),
    DIAMOND_AXE("1"),
    DIAMOND_PICKAXE("1"),
    NETHERITE_SWORD("1"),
    NETHERITE_AXE("1"),
    NETHERITE_PICKAXE("1"),
    LEATHER_HELMET("1"),
    LEATHER_CHESTPLATE("1"),
    LEATHER_LEGGINGS("1"),
    LEATHER_BOOTS("1"),
    CHAINMAIL_HELMET("1"),
    CHAINMAIL_CHESTPLATE("1"),
    CHAINMAIL_LEGGINGS("1"),
    CHAINMAIL_BOOTS("1"),
    IRON_HELMET("1"),
    IRON_CHESTPLATE("1"),
    IRON_LEGGINGS("1"),
    IRON_BOOTS("1"),
    GOLDEN_HELMET("1"),
    GOLDEN_CHESTPLATE("1"),
    GOLDEN_LEGGINGS("1"),
    GOLDEN_BOOTS("1"),
    DIAMOND_HELMET("1"),
    DIAMOND_CHESTPLATE("1"),
    DIAMOND_LEGGINGS("1"),
    DIAMOND_BOOTS("1"),
    NETHERITE_HELMET("1"),
    NETHERITE_CHESTPLATE("1"),
    NETHERITE_LEGGINGS("1"),
    NETHERITE_BOOTS("1"),
    STICK("f"),
    COAL("f"),
    CHARCOAL("f"),
    BLAZE_ROD("f"),
    LAVA_BUCKET("1f"),
    BUCKET("6"),
    PAPER(""),
    FILLED_MAP(""),
    INK_SAC(""),
    RAW_IRON(""),
    IRON_INGOT(""),
    BEEF(""),
    COOKED_BEEF(""),
    NETHERITE_INGOT(""),
    NETHERITE_UPGRADE_SMITHING_TEMPLATE(""),
    WHITE_DYE(""),
    ORANGE_DYE(""),
    MAGENTA_DYE(""),
    LIGHT_BLUE_DYE(""),
    YELLOW_DYE(""),
    LIME_DYE(""),
    PINK_DYE(""),
    GRAY_DYE(""),
    LIGHT_GRAY_DYE(""),
    CYAN_DYE(""),
    PURPLE_DYE(""),
    BLUE_DYE(""),
    BROWN_DYE(""),
    GREEN_DYE(""),
    RED_DYE(""),
    BLACK_DYE("");

    private final String flags;

    Material(String flags) {
        this.flags = flags;
    }

    /** Accepts "OAK_PLANKS", "oak_planks" or "minecraft:oak_planks"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here, where Bukkit rejects it with
        // IllegalArgumentException.
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        // Only whitespace is turned into underscores, so other non-word characters such as '-'
        // stay and the name gives null, unlike Bukkit, which strips them before the lookup.
        n = n.replaceAll("\\s+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
    public boolean isAir() { return flags.indexOf('a') >= 0; }
    public boolean isBlock() { return flags.indexOf('b') >= 0; }
    public boolean isOccluding() { return flags.indexOf('o') >= 0; }
    public boolean isTransparent() { return flags.indexOf('t') >= 0; }
    public boolean isFuel() { return flags.indexOf('f') >= 0; }
    public int getMaxStackSize() { return flags.indexOf('1') >= 0 ? 1 : flags.indexOf('6') >= 0 ? 16 : 64; }

    boolean wooden() { return flags.indexOf('w') >= 0; }

    public BlockData createBlockData() { return Bukkit.createBlockData(this); }
}
