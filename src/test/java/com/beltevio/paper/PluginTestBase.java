package com.beltevio.paper;

import com.beltevio.account.AccountEntitlements;
import com.beltevio.standin.StandinServer;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with a world "world", view distance 1, and the plug-in loaded from its plugin.yml. */
abstract class PluginTestBase {

    @TempDir
    Path dir;
    StandinServer server;
    World world;
    squidserversitemsPaperPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = StandinServer.start(dir);
        server.setViewDistance(1);
        world = server.createWorld("world");
        plugin = (squidserversitemsPaperPlugin) server.loadPlugin();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Another plug-in's listener that cancels every block break at HIGHEST, as a region protection may. */
    static final class BreakCanceller implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onBreak(BlockBreakEvent event) {
            event.setCancelled(true);
        }
    }

    /** Test-only: makes the account service hold these entitlements for the player, as if paid. */
    @SuppressWarnings("unchecked")
    static void setPaid(Player player, Map<String, String> variants, boolean canColor) throws Exception {
        Field cache = PaperAccountVariantService.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<UUID, AccountEntitlements>) cache.get(PaperAccountVariantService.INSTANCE))
                .put(player.getUniqueId(), new AccountEntitlements(variants, canColor));
    }
}
