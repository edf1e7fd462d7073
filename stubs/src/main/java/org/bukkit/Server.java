// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, as plug-ins see it. */
public interface Server {
    String getMinecraftVersion();

    String getBukkitVersion();

    int getCurrentTick();

    int getViewDistance();

    String getResourcePack();

    String getResourcePackHash();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID id);

    Entity getEntity(UUID id);

    MapView getMap(int id);

    MapView createMap(World world);

    BlockData createBlockData(Material material);

    BlockData createBlockData(String data);

    Inventory createInventory(InventoryHolder holder, InventoryType type);

    Inventory createInventory(InventoryHolder holder, InventoryType type, Component title);

    boolean addRecipe(Recipe recipe);

    Recipe getRecipe(NamespacedKey key);

    boolean removeRecipe(NamespacedKey key);

    Iterator<Recipe> recipeIterator();

    List<Recipe> getRecipesFor(ItemStack result);
}
