package com.beltevio.enginecore;

import com.beltevio.engineapi.CustomBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The engine's blocks: squiddy crafting tables and furnaces, and one paintable plank per wood. */
public final class BlockRegistry {

    public static final List<SquiddyCraftingTable> SQUIDDY_CRAFTING_TABLES =
            SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS.stream().map(SquiddyCraftingTable::new).toList();
    public static final List<SquiddyFurnace> SQUIDDY_FURNACES =
            SquiddyFurnace.VARIANT_KEYS.stream().map(SquiddyFurnace::new).toList();
    /** Paintable planks, one per vanilla plank kind. */
    public static final List<PaintablePlankBlock> PAINTABLE_PLANKS = List.of(
            "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped")
            .stream().map(wood -> new PaintablePlankBlock(wood, "minecraft:" + wood + "_planks")).toList();

    private static final Map<String, CustomBlock> BY_ID = new HashMap<>();

    static {
        SQUIDDY_CRAFTING_TABLES.forEach(t -> BY_ID.put(t.getId(), t));
        SQUIDDY_FURNACES.forEach(f -> BY_ID.put(f.getId(), f));
        PAINTABLE_PLANKS.forEach(p -> BY_ID.put(p.getId(), p));
    }

    private BlockRegistry() {
    }

    /**
     * Trimmed and lower-cased; null, blank or unknown keys give the squid table, so this never
     * returns null.
     */
    public static SquiddyCraftingTable squiddyCraftingTableByVariant(@Nullable String variantKey) {
        String k = variantKey == null ? "" : variantKey.trim().toLowerCase(Locale.ROOT);
        for (SquiddyCraftingTable t : SQUIDDY_CRAFTING_TABLES) {
            if (t.variantKey().equals(k)) {
                return t;
            }
        }
        return SQUIDDY_CRAFTING_TABLES.get(0);
    }

    /** The block with this engine id, or null. */
    public static @Nullable CustomBlock get(String id) {
        return BY_ID.get(id);
    }
}
