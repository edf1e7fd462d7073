/*
 * Drives the plugin through the test server's crafting, smithing, join, pickup and tick paths,
 * then checks each resulting stack by the item id and variant strings in its persistent data. Most
 * tests first wait in joinLoaded until the account's variant cache exists. They then buy looks
 * with setPaid and fill a grid, so the plugin answers both the prepare step and the later take.
 * The static helpers at the end build, wear and read stacks, and ItemRulesTest imports them, so
 * changing their signatures affects both classes.
 */
package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.standin.StandinCrafting;
import com.beltevio.standin.StandinServer;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Crafting, smithing, the account's look, pickups and armor equip, each from the event the server fires. */
class ItemJobsTest extends PluginTestBase {

    @Test
    void registeredPlankRecipeGivesThePaintablePlank() throws Exception {
        // joinLoaded returns only after the account answer is cached, so the recipe result below
        // is built with the account's looks already known.
        Player p = joinLoaded(server, "carpenter");
        // The recipe registered under the plugin's own key is the reference, and isSimilar
        // compares type and meta but not amount.
        ItemStack registered = server.getRecipe(new NamespacedKey(plugin, "paintable_oak_plank")).getResult();
        // fillGrid returns what the result slot shows after the prepare step; paper plus oak
        // planks is the paintable plank grid.
        ItemStack shown = StandinCrafting.fillGrid(p, new ItemStack(Material.PAPER), new ItemStack(Material.OAK_PLANKS));
        assertTrue(registered.isSimilar(shown), shown.toString());
        assertEquals("squidserversitems:paintable_oak_plank", id(plugin, shown));
        assertEquals(Component.translatable("block.squidserversitems.paintable_oak_plank"), shown.getItemMeta().itemName());
        // Taking must give the same item that was shown, and the next assertion checks that every
        // matrix slot was consumed.
        assertTrue(shown.isSimilar(StandinCrafting.takeResult(p)));
        assertTrue(Arrays.stream(((CraftingInventory) p.getOpenInventory().getTopInventory()).getMatrix()).allMatch(Objects::isNull));
    }

    @Test
    void squiddyRecipesMatchOnPrepareAndAreRebuiltWhenTaken() throws Exception {
        Player p = joinLoaded(server, "crafter");
        // Opens a real workbench so the grid is a crafting table's; the null in the next call
        // leaves a slot empty.
        p.openWorkbench(null, true);
        // Without a table look the table recipe shows a vanilla table; the look bought before the
        // click counts, since the result is rebuilt from the grid when it is taken.
        assertEquals(new ItemStack(Material.CRAFTING_TABLE),
                StandinCrafting.fillGrid(p, new ItemStack(Material.CRAFTING_TABLE), null, new ItemStack(Material.INK_SAC)));
        // The look is bought only after the vanilla table was shown, so the id checked below
        // proves the result is rebuilt at take time.
        setPaid(p, Map.of("crafting_table", "royal"), false);
        assertEquals("squidserversitems:squiddy_crafting_table_royal", id(plugin, StandinCrafting.takeResult(p)));
        // Empties the cursor before the sword craft so the next taken result has somewhere to go.
        p.setItemOnCursor(null);

        // A sword worn to 40 with level 2 Sharpness checks that the squiddy result copies both
        // wear and enchantment.
        ItemStack sword = wear(new ItemStack(Material.IRON_SWORD), 40, Enchantment.DAMAGE_ALL);
        StandinCrafting.fillGrid(p, new ItemStack(Material.INK_SAC), sword);
        ItemStack squiddy = StandinCrafting.takeResult(p);
        assertEquals("squidserversitems:squiddy_iron_sword", id(plugin, squiddy));
        assertEquals(40, ((Damageable) squiddy.getItemMeta()).getDamage());
        assertEquals(2, squiddy.getEnchantmentLevel(Enchantment.DAMAGE_ALL));
    }

    @Test
    void vanillaSwordResultTurnsSquiddyOnlyWithASwordLook() throws Exception {
        // A vanilla-keyed shapeless sword recipe gives the grid a vanilla result, which the plugin
        // may replace or leave alone.
        server.addRecipe(new ShapelessRecipe(NamespacedKey.minecraft("iron_sword"), new ItemStack(Material.IRON_SWORD))
                .addIngredient(new RecipeChoice.MaterialChoice(Material.IRON_INGOT))
                .addIngredient(new RecipeChoice.MaterialChoice(Material.IRON_INGOT))
                .addIngredient(new RecipeChoice.MaterialChoice(Material.STICK)));
        Player p = joinLoaded(server, "swordsmith");
        ItemStack[] grid = {new ItemStack(Material.IRON_INGOT), new ItemStack(Material.IRON_INGOT), new ItemStack(Material.STICK)};
        assertEquals(new ItemStack(Material.IRON_SWORD), StandinCrafting.fillGrid(p, grid));
        // An axe look alone leaves the sword result vanilla, because only the sword look counts
        // here.
        setPaid(p, Map.of("axe", "royal"), false);
        assertEquals(new ItemStack(Material.IRON_SWORD), StandinCrafting.fillGrid(p, grid));
        // Buying the sword look turns the same grid's result into the squiddy sword carrying the
        // paper variant.
        setPaid(p, Map.of("sword", "paper"), false);
        ItemStack shown = StandinCrafting.fillGrid(p, grid);
        assertEquals("squidserversitems:squiddy_iron_sword", id(plugin, shown));
        assertEquals("paper", variant(plugin, shown));
        assertTrue(shown.isSimilar(StandinCrafting.takeResult(p)));
    }

    @Test
    void firstSquiddyCraftSendsTheChangeTheLookMessageOnce() throws Exception {
        Player p = joinLoaded(server, "newcomer");
        // Two squiddy crafts in a row, stone sword plus ink sac, with the cursor emptied before
        // each take.
        for (int i = 0; i < 2; i++) {
            p.setItemOnCursor(null);
            StandinCrafting.fillGrid(p, new ItemStack(Material.STONE_SWORD), new ItemStack(Material.INK_SAC));
            StandinCrafting.takeResult(p);
        }
        // Two crafts give exactly one message; the byte flag checked below records that the intro
        // was shown.
        assertEquals(1, p.received("sendMessage").size());
        assertTrue(text(p.received("sendMessage").get(0).arg(0)).startsWith("You crafted your first Squiddy item!"));
        assertEquals((byte) 1, p.getPersistentDataContainer().get(PaperKeys.squiddyCraftIntroShown(plugin), PersistentDataType.BYTE));
    }

    @Test
    void netheriteUpgradeOfASquiddySwordKeepsLookWearAndEnchantments() throws Exception {
        Player p = joinLoaded(server, "smith");
        setPaid(p, Map.of("sword", "royal"), false);
        // A royal diamond squiddy sword worn to 120 with Unbreaking at level 2 is the base for the
        // netherite upgrade.
        ItemStack base = wear(engine(plugin, "squidserversitems:squiddy_diamond_sword", p), 120, Enchantment.DURABILITY);
        // A smithing inventory gives fillSmithing its template, base and addition slots.
        p.openInventory(Bukkit.createInventory(p, InventoryType.SMITHING));
        ItemStack shown = StandinCrafting.fillSmithing(p, new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE), base,
                new ItemStack(Material.NETHERITE_INGOT));
        assertEquals(Material.NETHERITE_SWORD, shown.getType());
        assertEquals("squidserversitems:squiddy_netherite_sword", id(plugin, shown));
        assertEquals("royal", variant(plugin, shown));
        assertEquals(120, ((Damageable) shown.getItemMeta()).getDamage());
        assertEquals(2, shown.getEnchantmentLevel(Enchantment.DURABILITY));
        assertTrue(shown.isSimilar(StandinCrafting.takeResult(p)));
        // Slot 1, where the base sword sits in fillSmithing's order, must be empty after the take.
        assertNull(p.getOpenInventory().getTopInventory().getItem(1));
    }

    @Test
    void joiningPlayersItemsFollowTheirUnpaidAccount() throws Exception {
        // Joins without waiting, so the items below are in place before the account answer
        // arrives.
        Player p = server.join("joiner");
        PlayerInventory inv = p.getInventory();
        inv.setItem(5, engine(plugin, "squidserversitems:squiddy_gold_sword", null));
        inv.setHelmet(engine(plugin, "squidserversitems:squiddy_iron_helmet", null));
        inv.setItemInOffHand(PaperItemStacks.squiddyFurnaceWithVariant(plugin, "royal"));
        p.setItemOnCursor(engine(plugin, "squidserversitems:squiddy_crafting_table_paper", null));
        // Once the unpaid answer lands, the hotbar, helmet, offhand and cursor items all turn back
        // into bare vanilla stacks.
        awaitLoaded(server, p);
        assertEquals(new ItemStack(Material.GOLDEN_SWORD), inv.getItem(5));
        assertEquals(new ItemStack(Material.IRON_HELMET), inv.getHelmet());
        assertEquals(new ItemStack(Material.FURNACE), inv.getItemInOffHand());
        assertEquals(new ItemStack(Material.CRAFTING_TABLE), p.getItemOnCursor());
    }

    @Test
    void pickedUpItemIsRetaggedForThePaidLook() throws Exception {
        Player p = joinLoaded(server, "picker");
        setPaid(p, Map.of("axe", "paper"), false);
        // Drops a diamond axe worn to 9 with no enchantment; the pickup event is fired by hand,
        // and the stack is read back from the drop entity.
        Item drop = world.dropItemNaturally(p.getLocation(), wear(new ItemStack(Material.DIAMOND_AXE), 9, null));
        server.fire(new EntityPickupItemEvent(p, drop));
        ItemStack picked = drop.getItemStack();
        assertEquals("squidserversitems:squiddy_diamond_axe", id(plugin, picked));
        assertEquals("paper", variant(plugin, picked));
        assertEquals(9, ((Damageable) picked.getItemMeta()).getDamage());
    }

    @Test
    void equippedSquiddyArmorGetsItsEquippableLook() throws Exception {
        Player p = joinLoaded(server, "wearer");
        setPaid(p, Map.of("helmet", "ice"), false);
        ItemStack helmet = engine(plugin, "squidserversitems:squiddy_diamond_helmet", p);
        // As from a server without data components: the look is in the item's data only.
        helmet.setData(DataComponentTypes.EQUIPPABLE, (Equippable) null);
        p.getInventory().setHelmet(helmet);
        // One tick lets the plugin see the worn helmet and write an equippable component whose
        // asset id names the ice look.
        server.tick();
        Equippable look = p.getInventory().getHelmet().getData(DataComponentTypes.EQUIPPABLE);
        assertEquals("squidserversitems:squiddy_diamond_helmet_ice", look.assetId().asString());
    }

    // ----- shared with ItemRulesTest

    static Player joinLoaded(StandinServer server, String name) throws InterruptedException {
        // The join is followed by awaitLoaded, whose assertion fails the test if the answer never
        // arrives.
        Player p = server.join(name);
        awaitLoaded(server, p);
        return p;
    }

    /** Ticks until the account's (unpaid) answer has landed. */
    static void awaitLoaded(StandinServer server, Player p) throws InterruptedException {
        // Polls at most 400 rounds, sleeping 5 ms and ticking each round, so the sleeping totals
        // at most about 2 seconds; the loop stops as soon as the cache entry exists.
        for (int i = 0; i < 400 && !PaperAccountVariantService.INSTANCE.hasVariantCache(p.getUniqueId()); i++) {
            Thread.sleep(5);
            server.tick();
        }
        // Fails the test when all 400 rounds pass without a cache entry.
        assertTrue(PaperAccountVariantService.INSTANCE.hasVariantCache(p.getUniqueId()));
    }

    static ItemStack engine(squidserversitemsPaperPlugin plugin, String id, Player p) {
        // Builds the registry item for the id through the plugin; callers pass null when no player
        // should take part.
        return PaperItemStacks.create(plugin, InternalRegistry.get(id), p);
    }

    /** The stack worn by damage, and enchanted at level 2 unless ench is null. */
    static ItemStack wear(ItemStack s, int damage, Enchantment ench) {
        ItemMeta m = s.getItemMeta();
        ((Damageable) m).setDamage(damage);
        if (ench != null) {
            // Passing true lifts the level cap, though level 2 is within the cap for Sharpness and
            // Unbreaking.
            m.addEnchant(ench, 2, true);
        }
        // getItemMeta returns a copy, so the edited meta must be written back.
        s.setItemMeta(m);
        return s;
    }

    static String id(squidserversitemsPaperPlugin plugin, ItemStack s) {
        // Null for any stack without the plugin's item id, which is how the tests tell vanilla
        // results apart.
        return s.getItemMeta().getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
    }

    static String variant(squidserversitemsPaperPlugin plugin, ItemStack s) {
        return s.getItemMeta().getPersistentDataContainer().get(PaperKeys.variant(plugin), PersistentDataType.STRING);
    }

    static String text(Object component) {
        // Flattens depth-first, own content then each child's, and every node must be a
        // TextComponent or the cast fails.
        StringBuilder b = new StringBuilder(((TextComponent) component).content());
        ((Component) component).children().forEach(c -> b.append(text(c)));
        return b.toString();
    }
}
