// Stand-in for the Paper server host, written for this project.
package com.beltevio.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import io.papermc.paper.event.packet.PlayerChunkLoadEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * An in-memory server: worlds, players, plug-ins, recipes and maps, advanced tick by tick by its
 * caller. {@link #start} sets it as Bukkit's server; {@link #stop} disables the plug-ins and clears
 * it again, so the next test can start a fresh one.
 */
public final class StandinServer implements Server {
    private final Path directory;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    /** XUIDs of the online players who joined from Bedrock. */
    private final Map<UUID, String> bedrockXuids = new HashMap<>();
    /** What players carried when they left (inventory, ender chest), given back when they join again. */
    private final Map<UUID, ItemStack[][]> playerData = new HashMap<>();
    /** Their persistent data when they left, given back when they join again. */
    private final Map<UUID, PersistentDataContainer> playerPersistentData = new HashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<Integer, MapView> maps = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private int currentTick;
    private String minecraftVersion = "1.21.4";
    private int viewDistance = 10;
    private String resourcePack = "", resourcePackHash = "";

    private StandinServer(Path directory) {
        this.directory = directory;
    }

    /** Starts a server keeping its files (plug-in data folders) under the directory. */
    public static StandinServer start(Path directory) {
        StandinServer s = new StandinServer(directory);
        Bukkit.setServer(s);
        VanillaRecipes.addTo(s);
        return s;
    }

    // ----- settings (server.properties and version)

    public void setMinecraftVersion(String version) { minecraftVersion = version; }
    public void setViewDistance(int distance) { viewDistance = distance; }

    /** The resource pack of server.properties: URL and SHA-1 in hex (both "" for none). */
    public void setResourcePack(String url, String sha1) {
        resourcePack = url;
        resourcePackHash = sha1;
    }

    public Path getDirectory() { return directory; }

    // ----- driving it

    public World createWorld(String name) {
        if (worlds.containsKey(name)) throw new IllegalArgumentException("World " + name + " exists");
        World w = new World(name);
        worlds.put(name, w);
        return w;
    }

    /** A player joins at (0.5, 64, 0.5) of the first world. */
    public Player join(String name) {
        return join(name, new Location(worlds.values().iterator().next(), 0.5, 64, 0.5));
    }

    /** A Bedrock player (seen through the Floodgate and Geyser stand-ins) joins at (0.5, 64, 0.5). */
    public Player joinBedrock(String name, String xuid) {
        return join(name, new Location(worlds.values().iterator().next(), 0.5, 64, 0.5), xuid);
    }

    public Player join(String name, Location at) { return join(name, at, null); }

    /**
     * A player joins at the location: they come online with what they carried and their persistent
     * data when they last left, PlayerJoinEvent fires, then the chunks within view distance are
     * loaded and sent (PlayerChunkLoadEvent for each). A non-null XUID makes them a Bedrock player.
     */
    public Player join(String name, Location at, String bedrockXuid) {
        Player p = new Player(name, at);
        if (players.containsKey(p.getUniqueId())) throw new IllegalStateException(name + " is already online");
        players.put(p.getUniqueId(), p);
        if (bedrockXuid != null) bedrockXuids.put(p.getUniqueId(), bedrockXuid);
        ItemStack[][] saved = playerData.get(p.getUniqueId());
        for (int i = 0; saved != null && i < saved[0].length; i++) p.getInventory().setItem(i, saved[0][i]);
        for (int i = 0; saved != null && i < saved[1].length; i++) p.getEnderChest().setItem(i, saved[1][i]);
        PersistentDataContainer kept = playerPersistentData.get(p.getUniqueId());
        if (kept != null) kept.copyTo(p.getPersistentDataContainer());
        at.getWorld().addEntity(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        int cx = at.getBlockX() >> 4, cz = at.getBlockZ() >> 4;
        for (int dx = -viewDistance; dx <= viewDistance && p.isOnline(); dx++) {
            for (int dz = -viewDistance; dz <= viewDistance && p.isOnline(); dz++) {
                pluginManager.callEvent(new PlayerChunkLoadEvent(at.getWorld().getChunkAt(cx + dx, cz + dz), p));
            }
        }
        return p;
    }

    /** The player leaves: their window closes, PlayerQuitEvent fires, and they are gone. */
    public void quit(Player p) {
        if (!players.containsKey(p.getUniqueId())) return;
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
        bedrockXuids.remove(p.getUniqueId());
        ItemStack[][] saved = {new ItemStack[p.getInventory().getSize()], new ItemStack[p.getEnderChest().getSize()]};
        for (int i = 0; i < saved[0].length; i++) saved[0][i] = p.getInventory().getItem(i);
        for (int i = 0; i < saved[1].length; i++) saved[1][i] = p.getEnderChest().getItem(i);
        playerData.put(p.getUniqueId(), saved);
        playerPersistentData.put(p.getUniqueId(), p.getPersistentDataContainer().copy());
        p.getWorld().removeEntity(p);
        p.setOnline(false);
    }

    /** Passes the event to the plug-ins' handlers and returns it, to read what they did. */
    public <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /**
     * One server tick: the tick count advances, due scheduler tasks run, worlds age, armor changes
     * are reported, and potion effects count down.
     */
    public void tick() {
        currentTick++;
        scheduler.tick(currentTick);
        for (World w : worlds.values()) w.tick();
        for (Player p : List.copyOf(players.values())) {
            p.detectArmorChanges();
            for (PotionEffect e : p.getActivePotionEffects()) {
                if (e.getDuration() < 0) continue;
                if (e.getDuration() <= 1) p.removePotionEffect(e.getType());
                else p.addPotionEffect(new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Loads a plug-in jar as the server does: plugin.yml, its class loader, data folder, onEnable. */
    public JavaPlugin loadPlugin(Path jar) throws IOException {
        return load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandinServer.class.getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml and classes are on this class path (for tests). */
    public JavaPlugin loadPlugin() throws IOException {
        return load(StandinServer.class.getClassLoader());
    }

    /** Disables the plug-in (its tasks and listeners go) and enables it again; worlds, maps and files stay. */
    public void restartPlugin(JavaPlugin plugin) {
        disable(plugin);
        plugin.setEnabled(true);
    }

    private JavaPlugin load(ClassLoader loader) throws IOException {
        Map<String, String> yml = new HashMap<>();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith(" ") && !line.startsWith("#")) {
                    yml.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replaceAll("^['\"]|['\"]$", ""));
                }
            }
        }
        String name = yml.get("name"), main = yml.get("main");
        if (name == null || name.isEmpty() || main == null || main.isEmpty()) throw new IOException("plugin.yml needs name and main");
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot build " + main, e);
        }
        File data = directory.resolve("plugins").resolve(name).toFile();
        plugin.init(this, name, data, loader);
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | Error e) {
            // As on the server, a plug-in that fails to enable is disabled again; the error is passed on.
            disable(plugin);
            throw new IllegalStateException("Error occurred while enabling " + name, e);
        }
        return plugin;
    }

    private void disable(JavaPlugin p) {
        try {
            p.setEnabled(false);
        } finally {
            scheduler.cancelTasks(p);
            pluginManager.unregisterAll(p);
        }
    }

    /** Disables the plug-ins (last loaded first), lets the players go, and clears Bukkit's server. */
    public void stop() {
        try {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                if (plugins.get(i).isEnabled()) disable(plugins.get(i));
            }
            for (Player p : List.copyOf(players.values())) quit(p);
        } finally {
            Bukkit.setServer(null);
        }
    }

    // ----- Server

    @Override public String getMinecraftVersion() { return minecraftVersion; }
    @Override public String getBukkitVersion() { return minecraftVersion + "-R0.1-SNAPSHOT"; }
    @Override public int getCurrentTick() { return currentTick; }
    @Override public int getViewDistance() { return viewDistance; }
    @Override public String getResourcePack() { return resourcePack; }
    @Override public String getResourcePackHash() { return resourcePackHash; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }

    /** Host side: the XUID of the online Bedrock player with this id on the running server, or null. */
    public static String bedrockXuidOf(UUID id) {
        return Bukkit.getServer() instanceof StandinServer s ? s.bedrockXuids.get(id) : null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override
    public World getWorld(UUID id) {
        for (World w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    @Override public MapView getMap(int id) { return maps.get(id); }

    @Override
    public MapView createMap(World world) {
        MapView m = new MapView(maps.size(), world);
        maps.put(m.getId(), m);
        return m;
    }

    @Override public BlockData createBlockData(Material material) { return BlockData.of(material); }
    @Override public BlockData createBlockData(String data) { return BlockData.parse(data); }
    @Override public Inventory createInventory(InventoryHolder holder, InventoryType type) { return createInventory(holder, type, null); }

    /** The title is shown by clients only, so it is not kept. */
    @Override
    public Inventory createInventory(InventoryHolder holder, InventoryType type, Component title) {
        return switch (type) {
            case FURNACE -> new FurnaceInventory(holder);
            case WORKBENCH, CRAFTING -> new CraftingInventory(holder, type);
            case SMITHING -> new SmithingInventory(holder);
            default -> new Inventory(holder, type, type.getDefaultSize());
        };
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (recipes.containsKey(recipe.getKey())) throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.getKey());
        recipes.put(recipe.getKey(), recipe);
        return true;
    }

    @Override public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }
    @Override public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
    @Override public Iterator<Recipe> recipeIterator() { return List.copyOf(recipes.values()).iterator(); }

    /** Recipes whose result is of the same material. */
    @Override
    public List<Recipe> getRecipesFor(ItemStack result) {
        List<Recipe> out = new ArrayList<>();
        for (Recipe r : recipes.values()) if (r.getResult().getType() == result.getType()) out.add(r);
        return out;
    }
}
