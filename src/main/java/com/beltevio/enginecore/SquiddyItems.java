/*
 * Builds the full item list. It creates one sword, axe and pickaxe for each tier and one armor
 * piece for every tier and slot pair, then appends the crafting table and furnace instances held
 * by BlockRegistry. The order is always swords, axes, pickaxes, armor, tables, furnaces.
 */
package com.beltevio.enginecore;

import com.beltevio.engineapi.CustomItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List of all Squiddy engine items: swords, axes, pickaxes, armor, crafting tables and furnaces.
 */
public final class SquiddyItems {

    private SquiddyItems() {
    }

    /**
     * Each call creates fresh tool and armor objects but adds the registry's existing block
     * objects. List.copyOf returns an unmodifiable list and throws if any element is null.
     */
    public static List<CustomItem> all() {
        List<CustomItem> out = new ArrayList<>();
        for (SquiddySwordTier t : SquiddySwordTier.values()) {
            out.add(new SquiddySword(t));
        }
        for (SquiddyAxeTier t : SquiddyAxeTier.values()) {
            out.add(new SquiddyAxe(t));
        }
        for (SquiddyPickaxeTier t : SquiddyPickaxeTier.values()) {
            out.add(new SquiddyPickaxe(t));
        }
        for (SquiddyArmorTier tier : SquiddyArmorTier.values()) {
            for (SquiddyArmorSlot slot : SquiddyArmorSlot.values()) {
                out.add(new SquiddyArmor(tier, slot));
            }
        }
        out.addAll(BlockRegistry.SQUIDDY_CRAFTING_TABLES);
        out.addAll(BlockRegistry.SQUIDDY_FURNACES);
        return List.copyOf(out);
    }
}
