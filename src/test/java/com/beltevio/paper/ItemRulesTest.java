/*
 * Pins down the rules the item jobs rest on, mostly by calling the plugin's builders and matchers
 * directly. It covers how PaperItemStacks.create picks a variant from the account, the previous
 * stack's tags and its custom model data, and how retagEngineItemIfNeeded converts between vanilla
 * and squiddy stacks. It also covers which grids PaperShapelessRecipeMatch accepts and when the
 * first-craft flag is set. The ItemJobsTest helpers are reused, and build, cmd and tag add stacks
 * with chosen model data or persistent tags. Recipe policy is global, so the test that changes it
 * restores the defaults in a finally block.
 */
package com.beltevio.paper;

import static com.beltevio.paper.ItemJobsTest.engine;
import static com.beltevio.paper.ItemJobsTest.id;
import static com.beltevio.paper.ItemJobsTest.joinLoaded;
import static com.beltevio.paper.ItemJobsTest.text;
import static com.beltevio.paper.ItemJobsTest.variant;
import static com.beltevio.paper.ItemJobsTest.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.enginecore.SquiddySwordTier;
import com.beltevio.enginecore.recipe.EngineRecipePolicy;
import com.beltevio.enginecore.recipe.EngineRecipes;
import com.beltevio.standin.StandinCrafting;

import java.util.Map;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** The rules the item jobs rest on: variant resolution, vanilla and squiddy conversion, recipe matching, the first-craft flag. */
class ItemRulesTest extends PluginTestBase {

    @Test
    void variantComesFromTheAccountThenTheItemsDataThenItsModelData() throws Exception {
        String sword = "squidserversitems:squiddy_iron_sword";
        // No player: the variant data beats the model data, which beats the default.
        ItemStack tagged = tag(cmd(new ItemStack(Material.IRON_SWORD), 190007), PaperKeys.variant(plugin), "paper");
        assertEquals("paper", variant(plugin, build(sword, null, tagged)));
        assertEquals("royal", variant(plugin, build(sword, null, cmd(new ItemStack(Material.IRON_SWORD), 190007))));
        // With no tag, no model data and no player, the default variant squid is used.
        assertEquals("squid", variant(plugin, build(sword, null, null)));
        // A table with only its item id takes the id's variant.
        ItemStack table = tag(new ItemStack(Material.CRAFTING_TABLE), PaperKeys.itemId(plugin), "squidserversitems:squiddy_crafting_table_paper");
        assertEquals("paper", variant(plugin, build("squidserversitems:squiddy_crafting_table_squid", null, table)));

        // Once the account has answered, it wins over the item; armor without a look keeps the item's.
        Player p = joinLoaded(server, "resolver");
        // The joined player has bought no sword look yet, and the account's squid answer still
        // overrides the paper tag.
        assertEquals("squid", variant(plugin, build(sword, p, tagged)));
        setPaid(p, Map.of("sword", "royal", "furnace", "ice"), false);
        assertEquals("royal", variant(plugin, build(sword, p, tagged)));
        // Engine boots get an ice tag; with no boots look on the account, the item's own ice
        // survives.
        ItemStack iceBoots = engine(plugin, "squidserversitems:squiddy_iron_boots", null);
        iceBoots = tag(iceBoots, PaperKeys.variant(plugin), "ice");
        assertEquals("ice", variant(plugin, build("squidserversitems:squiddy_iron_boots", p, iceBoots)));
        // A furnace rebuilt for another look carries that look's id.
        ItemStack furnace = build("squidserversitems:squiddy_furnace_royal", p, PaperItemStacks.squiddyFurnaceWithVariant(plugin, "royal"));
        assertEquals("squidserversitems:squiddy_furnace_ice", id(plugin, furnace));
        assertEquals("ice", variant(plugin, furnace));
    }

    @Test
    void itemsConvertBetweenVanillaAndSquiddyByTheAccountsLooks() throws Exception {
        Player p = joinLoaded(server, "converter");
        // Retags against this player's looks; the account is loaded but nothing is paid until the
        // setPaid below.
        Function<ItemStack, ItemStack> retag = s -> PaperVariantInventoryRefresh.retagEngineItemIfNeeded(plugin, p, s);
        // No look: each squiddy sword turns into its vanilla sword, keeping wear; a tier whose
        // vanilla sword this server lacks (copper, 1.21.4) stays squiddy.
        for (SquiddySwordTier t : SquiddySwordTier.values()) {
            // Each tier's squiddy sword is worn to 5 so that the wear kept across conversion can
            // be checked.
            ItemStack out = retag.apply(wear(engine(plugin, "squidserversitems:squiddy_" + t.pathSuffix() + "_sword", null), 5, null));
            if (t == SquiddySwordTier.COPPER) {
                assertEquals("squidserversitems:squiddy_copper_sword", id(plugin, out));
            } else {
                // The expected material is resolved from the tier's vanilla id, so a new tier
                // needs no change here.
                assertEquals(PaperMaterials.fromMinecraftId(t.vanillaItemId()), out.getType(), t.name());
                assertNull(id(plugin, out));
                assertEquals(5, ((Damageable) out.getItemMeta()).getDamage());
            }
        }
        ItemStack plain = new ItemStack(Material.DIAMOND_PICKAXE);
        // A stack with nothing to change comes back as the very same object.
        assertSame(plain, retag.apply(plain));

        setPaid(p, Map.of("sword", "paper", "boots", "ice", "helmet", "ice"), false);
        // A squiddy sword takes the account's look; an untagged copper sword (model data 190019 on
        // the iron sword this server makes it from) is adopted.
        ItemStack royal = tag(engine(plugin, "squidserversitems:squiddy_stone_sword", null), PaperKeys.variant(plugin), "royal");
        assertEquals("paper", variant(plugin, retag.apply(royal)));
        ItemStack adopted = retag.apply(cmd(new ItemStack(Material.IRON_SWORD), 190019));
        assertEquals("squidserversitems:squiddy_copper_sword", id(plugin, adopted));
        // Vanilla armor with a look turns squiddy; leather never does, and squiddy leather turns vanilla.
        ItemStack boots = retag.apply(new ItemStack(Material.IRON_BOOTS));
        assertEquals("squidserversitems:squiddy_iron_boots", id(plugin, boots));
        assertEquals("ice", variant(plugin, boots));
        // The helmet look is paid, yet leather stays vanilla, and the squiddy leather helmet below
        // goes back to vanilla too.
        assertEquals(new ItemStack(Material.LEATHER_HELMET), retag.apply(new ItemStack(Material.LEATHER_HELMET)));
        assertEquals(new ItemStack(Material.LEATHER_HELMET), retag.apply(engine(plugin, "squidserversitems:squiddy_leather_helmet", null)));
    }

    @Test
    void shapelessMatchIsAMultisetOfItemIds() {
        ItemStack ink = new ItemStack(Material.INK_SAC);
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        // Slot order and empty slots are ignored: ink, a gap and a sword match the squiddy iron
        // sword recipe path.
        assertEquals("squiddy_iron_sword", PaperShapelessRecipeMatch.match(new ItemStack[] {ink, null, sword}, plugin).recipePath());
        // A second ink sac breaks the match, because counts must equal the recipe's, not merely
        // cover it.
        assertNull(PaperShapelessRecipeMatch.match(new ItemStack[] {sword, ink, ink}, plugin));
        // A grid of only empty slots matches nothing.
        assertNull(PaperShapelessRecipeMatch.match(new ItemStack[] {null, null}, plugin));
        // A squiddy item counts as its engine id, not its material.
        assertNull(PaperShapelessRecipeMatch.match(new ItemStack[] {engine(plugin, "squidserversitems:squiddy_iron_sword", null), ink}, plugin));
        ItemStack[] plank = {new ItemStack(Material.PAPER), new ItemStack(Material.BIRCH_PLANKS)};
        // Birch planks pick the birch plank path, so the wood is part of the match.
        assertEquals("paintable_birch_plank", PaperShapelessRecipeMatch.match(plank, plugin).recipePath());
        EngineRecipePolicy off = EngineRecipePolicy.defaults();
        off.paintablePlanks = false;
        // Turning paintablePlanks off removes the plank match for every caller, which is why the
        // finally restores the defaults.
        EngineRecipes.applyPolicy(off);
        try {
            assertNull(PaperShapelessRecipeMatch.match(plank, plugin));
        } finally {
            EngineRecipes.applyPolicy(EngineRecipePolicy.defaults());
        }
    }

    @Test
    void firstCraftFlagIsSetOnlyBySquiddyResultsAndNamesBlocks() throws Exception {
        // Eight cobblestone form a vanilla shapeless furnace recipe, the grid the plugin can swap
        // for a squiddy furnace.
        ShapelessRecipe furnace = new ShapelessRecipe(NamespacedKey.minecraft("furnace"), new ItemStack(Material.FURNACE));
        for (int i = 0; i < 8; i++) {
            furnace.addIngredient(new RecipeChoice.MaterialChoice(Material.COBBLESTONE));
        }
        server.addRecipe(furnace);
        Player p = joinLoaded(server, "builder");
        p.openWorkbench(null, true);
        // The paintable plank is a plugin item, yet the checks below show it sets no flag and
        // sends no message.
        StandinCrafting.fillGrid(p, new ItemStack(Material.PAPER), new ItemStack(Material.OAK_PLANKS));
        assertEquals("squidserversitems:paintable_oak_plank", id(plugin, StandinCrafting.takeResult(p)));
        ItemStack[] grid = new ItemStack[8];
        // Arrays.fill puts the same stack object into all eight slots.
        java.util.Arrays.fill(grid, new ItemStack(Material.COBBLESTONE));
        p.setItemOnCursor(null);
        StandinCrafting.fillGrid(p, grid);
        // With no furnace look the vanilla furnace comes out, and neither a message nor the flag
        // follows.
        assertEquals(new ItemStack(Material.FURNACE), StandinCrafting.takeResult(p));
        assertTrue(p.received("sendMessage").isEmpty());
        assertFalse(p.getPersistentDataContainer().has(PaperKeys.squiddyCraftIntroShown(plugin), PersistentDataType.BYTE));

        p.setItemOnCursor(null);
        // With an ice furnace look, the same grid yields the squiddy ice furnace and sends the
        // block wording of the intro once.
        setPaid(p, Map.of("furnace", "ice"), false);
        StandinCrafting.fillGrid(p, grid);
        assertEquals("squidserversitems:squiddy_furnace_ice", id(plugin, StandinCrafting.takeResult(p)));
        assertEquals(1, p.received("sendMessage").size());
        assertTrue(text(p.received("sendMessage").get(0).arg(0)).startsWith("You crafted your first Squiddy block!"));
    }

    private ItemStack build(String id, Player p, ItemStack previous) {
        // The four-argument create also takes the previous stack, whose tags and model data feed
        // variant resolution.
        return PaperItemStacks.create(plugin, InternalRegistry.get(id), p, previous);
    }

    private static ItemStack cmd(ItemStack s, int modelData) {
        ItemMeta m = s.getItemMeta();
        // The custom model data is what variant resolution and copper adoption read when no tag is
        // present.
        m.setCustomModelData(modelData);
        s.setItemMeta(m);
        return s;
    }

    private static ItemStack tag(ItemStack s, NamespacedKey key, String value) {
        ItemMeta m = s.getItemMeta();
        // Writes a string tag under the given key; the meta copy is then set back so the tag takes
        // effect.
        m.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        s.setItemMeta(m);
        return s;
    }
}
