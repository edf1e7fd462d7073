package com.beltevio.paper;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Server-wide Geyser policy: while Geyser or Floodgate is on the server, paintable planks are off
 * for every player.
 */
public final class PaperGeyserIntegration {

    /** Decided once in {@link #init} and cached, since it is read every tick. */
    private static volatile boolean disablePaintablePlanks;

    private PaperGeyserIntegration() {}

    /**
     * Runs first in onEnable. Geyser and Floodgate are soft dependencies, so they are enabled
     * (and found by {@link PaperBedrockPlayers}) before this plugin.
     */
    public static void init(JavaPlugin plugin) {
        disablePaintablePlanks = PaperBedrockPlayers.isFloodgateOrGeyserPresent();
    }

    public static boolean shouldDisablePaintablePlanks() {
        return disablePaintablePlanks;
    }
}
