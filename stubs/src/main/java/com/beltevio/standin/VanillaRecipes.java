// Stand-in for the Paper server's own (vanilla) recipes, written for this project.
package com.beltevio.standin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;

/** A small part of the vanilla recipe list the server registers when it starts: some furnace recipes. */
final class VanillaRecipes {
    private VanillaRecipes() {}

    /** Key, input, result, experience; every one cooks in 200 ticks. */
    private static final Object[][] FURNACE = {
        {"iron_ingot_from_smelting_raw_iron", Material.RAW_IRON, Material.IRON_INGOT, 0.7f},
        {"cooked_beef", Material.BEEF, Material.COOKED_BEEF, 0.35f},
        {"glass", Material.SAND, Material.GLASS, 0.1f},
        {"stone", Material.COBBLESTONE, Material.STONE, 0.1f},
        {"charcoal", Material.OAK_LOG, Material.CHARCOAL, 0.15f},
    };

    static void addTo(Server server) {
        for (Object[] r : FURNACE) {
            server.addRecipe(new FurnaceRecipe(NamespacedKey.minecraft((String) r[0]), new ItemStack((Material) r[2]),
                    (Material) r[1], (Float) r[3], 200));
        }
    }
}
