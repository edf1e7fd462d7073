/*
 * Tests what loading the plug-in through its plugin.yml sets up, and what stopping the server
 * undoes and writes to disk. After load it checks the registered recipe keys and the classes of
 * the plug-in's listeners. It then paints one stroke with an ink sac on a placed paintable plank,
 * stops the server, and reads the paint-map files written to the data folder.
 */
package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.enginecore.InternalRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.junit.jupiter.api.Test;

/** The plug-in as the stand-in server loads it from its plugin.yml: what onEnable and onDisable do. */
class PluginLifecycleTest extends PluginTestBase {

    @Test
    void enableRegistersRecipesAndListenersAndDisableUndoesThemAndSavesPaint() throws Exception {
        assertEquals("squidserversitems", plugin.getName());

        // Keys are collected as "namespace:key" strings from every recipe the server holds.
        Set<String> keys = recipeKeys();
        assertTrue(keys.contains("squidserversitems:paintable_oak_plank"), keys.toString());
        assertTrue(keys.contains("squidserversitems:squiddy_netherite_sword_smithing"), keys.toString());
        // Only smithing recipes may carry the squiddy prefix; any other squiddy key fails the
        // test.
        assertFalse(keys.stream().anyMatch(k -> k.startsWith("squidserversitems:squiddy_") && !k.endsWith("_smithing")),
                "squiddy shapeless recipes are never registered");
        Set<Class<?>> listeners = new HashSet<>();
        // Listeners are compared by class, so each of the listed classes must be registered at
        // least once.
        server.getPluginManager().getListeners(plugin).forEach(l -> listeners.add(l.getClass()));
        for (Class<?> c : List.of(PaperJoinListener.class, PaperGeyserPaintableInventoryListener.class,
                PaperGeyserPaintablePickupListener.class, PaperResourcePackReadyListener.class, PaperCraftingListener.class,
                PaperSquiddyPickupListener.class, PaperCustomBlockTracker.class, PaperPaintablePlankManager.class,
                PaperSquiddySoundPacketFilter.class, PaperSquiddyExplosionHandler.class, PaperSquiddyCraftingTableVisual.class,
                PaperSquiddyFurnaceVisual.class, PaperSquiddyMiningController.class, PaperCustomBlockLandParticles.class,
                PaperSmithingListener.class, PaperSquiddyArmorEquipListener.class, PaperBedrockLiteralItemNames.class,
                PaperBedrockBlockResync.class, PaperGeyserReservedNoteBlockStates.class, PaperAccountVariantService.class)) {
            assertTrue(listeners.contains(c), c.getSimpleName());
        }

        // Paint one stroke on a placed plank, so there is a changed map to save.
        Player player = server.join("painter");
        Block block = world.getBlockAt(0, 64, 3);
        block.setType(Material.OAK_PLANKS);
        ItemStack plank = PaperItemStacks.create(plugin, InternalRegistry.get("squidserversitems:paintable_oak_plank"), player);
        // Firing the place event with the paintable plank makes the placed block a paintable
        // plank.
        server.fire(new BlockPlaceEvent(block, plank, player, EquipmentSlot.HAND));
        player.getInventory().setItemInMainHand(new ItemStack(Material.INK_SAC));
        // A right-click with an ink sac on the north face applies the stroke.
        server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(),
                block, BlockFace.NORTH, EquipmentSlot.HAND));

        // Stopping the server runs onDisable, which unregisters the recipes and saves the paint
        // maps.
        server.stop();
        assertTrue(recipeKeys().stream().noneMatch(k -> k.startsWith("squidserversitems:")), "recipes unregistered");
        // Setting the server to null keeps the after-each hook from stopping it a second time.
        server = null;
        // The plank's six maps are saved; the clicked face holds the ink.
        File[] saved = new File(plugin.getDataFolder(), "paintmaps").listFiles();
        // A null from `listFiles` counts as zero files, so a missing folder fails the count
        // instead of throwing.
        assertEquals(6, saved == null ? 0 : saved.length);
        int painted = 0;
        for (File f : saved) {
            byte[] pixels = Files.readAllBytes(f.toPath());
            // Each map file holds one byte per pixel of a 128 × 128 map, 16384 bytes.
            assertEquals(128 * 128, pixels.length);
            painted += indexOfNonZero(pixels) >= 0 ? 1 : 0;
        }
        // Exactly one of the six maps has a non-zero pixel, the one for the clicked face.
        assertEquals(1, painted);
    }

    private Set<String> recipeKeys() {
        Set<String> keys = new HashSet<>();
        server.recipeIterator().forEachRemaining((Recipe r) -> keys.add(r.getKey().toString()));
        return keys;
    }

    /**
     * Returns the first non-zero index, or -1 when every byte is zero.
     */
    private static int indexOfNonZero(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0) {
                return i;
            }
        }
        return -1;
    }
}
