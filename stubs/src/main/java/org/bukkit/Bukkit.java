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

/** Static access to the one running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /** Host side: sets the running server, or clears it (null) once it has stopped. */
    public static void setServer(Server s) {
        // Passing null clears the server here even while one is set. Paper's Bukkit.setServer
        // throws whenever a server is already set, and on setting one it also logs the server's
        // name and versions, which this stub does not.
        if (s != null && server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        server = s;
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }

    public static int getViewDistance() {
        return server.getViewDistance();
    }

    public static String getResourcePack() {
        return server.getResourcePack();
    }

    public static String getResourcePackHash() {
        return server.getResourcePackHash();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static World getWorld(UUID id) {
        return server.getWorld(id);
    }

    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static MapView getMap(int id) {
        return server.getMap(id);
    }

    public static MapView createMap(World world) {
        return server.createMap(world);
    }

    public static BlockData createBlockData(Material material) {
        return server.createBlockData(material);
    }

    public static BlockData createBlockData(String data) {
        return server.createBlockData(data);
    }

    public static Inventory createInventory(InventoryHolder holder, InventoryType type) {
        return server.createInventory(holder, type);
    }

    public static Inventory createInventory(InventoryHolder holder, InventoryType type, Component title) {
        return server.createInventory(holder, type, title);
    }

    public static boolean addRecipe(Recipe recipe) {
        return server.addRecipe(recipe);
    }

    public static Recipe getRecipe(NamespacedKey key) {
        return server.getRecipe(key);
    }

    public static boolean removeRecipe(NamespacedKey key) {
        return server.removeRecipe(key);
    }

    public static Iterator<Recipe> recipeIterator() {
        return server.recipeIterator();
    }

    public static List<Recipe> getRecipesFor(ItemStack result) {
        return server.getRecipesFor(result);
    }
}
