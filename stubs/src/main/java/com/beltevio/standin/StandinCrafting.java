// Stand-in for the Paper server host, written for this project.
package com.beltevio.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.SmithingTransformRecipe;

/**
 * What the server does at a player's crafting grid or smithing table (the top of the open window;
 * the player's own 2x2 grid when none is open). When the inputs change, the result is worked out
 * from the registered recipes (shapeless and smithing-transform ones; the stand-in has no vanilla
 * recipes) and PrepareItemCraftEvent or PrepareSmithingEvent lets plug-ins change it. A click on
 * the result fires CraftItemEvent or SmithItemEvent; unless it is cancelled the result goes onto
 * the empty cursor and one of each input is used up.
 */
public final class StandinCrafting {
    private StandinCrafting() {}

    /** The player puts these stacks into the grid; returns the result then shown. */
    public static ItemStack fillGrid(Player p, ItemStack... grid) {
        ((CraftingInventory) p.getOpenInventory().getTopInventory()).setMatrix(grid);
        return prepare(p);
    }

    /** The player puts these stacks into the open smithing table; returns the result then shown. */
    public static ItemStack fillSmithing(Player p, ItemStack template, ItemStack base, ItemStack addition) {
        Inventory top = p.getOpenInventory().getTopInventory();
        top.setItem(0, template);
        top.setItem(1, base);
        top.setItem(2, addition);
        return prepare(p);
    }

    /** The player clicks the result slot; returns the stack now on the cursor, or null if none was taken. */
    public static ItemStack takeResult(Player p) {
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        int resultSlot = top instanceof SmithingInventory ? 3 : 0;
        InventoryClickEvent click = resultSlot == 3
                ? new SmithItemEvent(view, InventoryType.SlotType.RESULT, 3)
                : new CraftItemEvent(view, InventoryType.SlotType.RESULT, 0);
        Bukkit.getPluginManager().callEvent(click);
        ItemStack result = top.getItem(resultSlot);
        if (click.isCancelled() || result == null || !p.getItemOnCursor().getType().isAir()) return null;
        p.setItemOnCursor(result);
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack in = top.getItem(i);
            if (i == resultSlot || in == null) continue;
            if (in.getAmount() > 1) in.setAmount(in.getAmount() - 1);
            else top.setItem(i, null);
        }
        prepare(p);
        return p.getItemOnCursor();
    }

    private static ItemStack prepare(Player p) {
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        Recipe found = null;
        for (Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext() && found == null; ) {
            Recipe r = it.next();
            if (matches(r, top)) found = r;
        }
        ItemStack result = found == null ? null : found.getResult();
        if (top instanceof SmithingInventory s) {
            s.setResult(result);
            Bukkit.getPluginManager().callEvent(new PrepareSmithingEvent(view));
            return s.getResult();
        }
        CraftingInventory c = (CraftingInventory) top;
        c.setResult(result);
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(c, view));
        return c.getResult();
    }

    private static boolean matches(Recipe r, Inventory top) {
        if (r instanceof SmithingTransformRecipe t) {
            return top instanceof SmithingInventory && t.getTemplate().test(top.getItem(0))
                    && t.getBase().test(top.getItem(1)) && t.getAddition().test(top.getItem(2));
        }
        if (!(r instanceof ShapelessRecipe s) || !(top instanceof CraftingInventory c)) return false;
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack i : c.getMatrix()) if (i != null) items.add(i);
        return items.size() == s.getChoiceList().size() && assign(s.getChoiceList(), items, 0);
    }

    /** Each choice from index i on takes a distinct stack it accepts. */
    private static boolean assign(List<RecipeChoice> choices, List<ItemStack> items, int i) {
        if (i == choices.size()) return true;
        for (int k = 0; k < items.size(); k++) {
            ItemStack s = items.get(k);
            if (s == null || !choices.get(i).test(s)) continue;
            items.set(k, null);
            if (assign(choices, items, i + 1)) return true;
            items.set(k, s);
        }
        return false;
    }
}
