/*
 * Serves as the plugin entry point that wires the engine into the server. onEnable sets the recipe
 * policy, turning paintable planks off when the Geyser integration asks, loads language and
 * variant data, registers recipes and listeners, and starts the plank, crafting table, furnace and
 * mining subsystems. The three fields hold the components that onDisable must save or shut down
 * before the recipes are unregistered.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.enginecore.recipe.EngineRecipePolicy;
import com.beltevio.enginecore.recipe.EngineRecipes;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class squidserversitemsPaperPlugin extends JavaPlugin {

    /**
     * These fields are assigned during onEnable and stay null if enabling stops early, which is
     * why onDisable checks each one.
     */
    private PaperPaintablePlankManager paintPlanks;
    private PaperSquiddySoundPacketFilter squiddySoundPacketFilter;
    private PaperSquiddyMiningController squiddyMiningController;

    /**
     * Returns null until onEnable has created the manager.
     */
    public PaperPaintablePlankManager getPaintablePlankManager() {
        return paintPlanks;
    }

    @Override
    public void onEnable() {
        // Geyser is initialized first because the recipe policy below depends on
        // shouldDisablePaintablePlanks.
        PaperGeyserIntegration.init(this);
        EngineRecipePolicy policy = EngineRecipePolicy.defaults();
        if (PaperGeyserIntegration.shouldDisablePaintablePlanks() && policy.paintablePlanks) {
            policy.paintablePlanks = false;
        }
        // The policy is applied before PaperRecipeRegistrar.registerAll runs.
        EngineRecipes.applyPolicy(policy);
        PaperBeltevioLang.load(this);
        // The variant service is initialized before any listener is registered.
        // PaperVariantInventoryRefresh reads its keys.
        PaperAccountVariantService.INSTANCE.init(this);
        PaperRecipeRegistrar.registerAll(this);
        // Disabled paintable plank recipes are stripped a few ticks after registration.
        Bukkit.getScheduler()
                .runTaskLater(
                        this,
                        () -> PaperRecipeRegistrar.removePaintablePlankRecipesIfDisabled(this),
                        5L);

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new PaperJoinListener(this), this);
        pm.registerEvents(new PaperGeyserPaintableInventoryListener(this), this);
        pm.registerEvents(new PaperGeyserPaintablePickupListener(this), this);
        pm.registerEvents(new PaperResourcePackReadyListener(this), this);
        pm.registerEvents(new PaperCraftingListener(this), this);
        pm.registerEvents(new PaperSquiddyPickupListener(this), this);
        paintPlanks = new PaperPaintablePlankManager(this);
        // Registered before the tracker: both break handlers run at MONITOR, and the plank
        // manager's reads the plank's record before the tracker's clears it.
        pm.registerEvents(paintPlanks, this);
        pm.registerEvents(new PaperCustomBlockTracker(this, paintPlanks), this);
        // When paintable planks are disabled for Geyser, the first chunk scan is deferred by a tick.
        if (PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            Bukkit.getScheduler().runTaskLater(this, () -> paintPlanks.scanAllLoadedChunks(), 1L);
        } else {
            paintPlanks.scanAllLoadedChunks();
        }
        paintPlanks.startTickTask();
        // A single sound packet filter is shared by the explosion handler, the table and furnace
        // visuals, and the mining controller. registerExistingPlayers covers players who are
        // already online.
        squiddySoundPacketFilter = new PaperSquiddySoundPacketFilter(this);
        pm.registerEvents(squiddySoundPacketFilter, this);
        squiddySoundPacketFilter.registerExistingPlayers();
        pm.registerEvents(new PaperSquiddyExplosionHandler(this, squiddySoundPacketFilter), this);
        PaperSquiddyCraftingTableVisual squiddyTables =
                new PaperSquiddyCraftingTableVisual(this, squiddySoundPacketFilter);
        PaperSquiddyFurnaceVisual squiddyFurnaces =
                new PaperSquiddyFurnaceVisual(this, squiddySoundPacketFilter);
        pm.registerEvents(squiddyTables, this);
        pm.registerEvents(squiddyFurnaces, this);
        squiddyMiningController = new PaperSquiddyMiningController(this, squiddySoundPacketFilter);
        pm.registerEvents(squiddyMiningController, this);
        pm.registerEvents(new PaperCustomBlockLandParticles(this), this);
        // Existing table and furnace blocks are scanned only after their listeners are registered.
        squiddyTables.scanAllLoadedChunks();
        squiddyFurnaces.scanAllLoadedChunks();
        pm.registerEvents(new PaperSmithingListener(this), this);
        pm.registerEvents(new PaperSquiddyArmorEquipListener(this), this);
        pm.registerEvents(new PaperBedrockLiteralItemNames(this), this);
        pm.registerEvents(new PaperBedrockBlockResync(this, squiddyMiningController), this);
        pm.registerEvents(new PaperGeyserReservedNoteBlockStates(this), this);
    }

    @Override
    public void onDisable() {
        if (paintPlanks != null) {
            // Plank maps are saved first, while the manager still holds them.
            paintPlanks.saveAllMaps();
        }
        if (squiddySoundPacketFilter != null) {
            squiddySoundPacketFilter.unregisterAll();
        }
        if (squiddyMiningController != null) {
            squiddyMiningController.shutdown();
        }
        // Recipes are unregistered last, after the listeners' components are shut down.
        PaperRecipeRegistrar.unregisterAll(this);
    }

    /**
     * Counts the registry entries by iterating InternalRegistry.all() one entry at a time.
     */
    private static int countEngineItems() {
        int c = 0;
        for (CustomItem ignored : InternalRegistry.all()) {
            c++;
        }
        return c;
    }
}
