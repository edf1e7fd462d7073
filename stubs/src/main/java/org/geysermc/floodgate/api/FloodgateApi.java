// Stand-in for the Floodgate API (Bedrock players on a Java server), written for this project.
package org.geysermc.floodgate.api;

import com.beltevio.standin.StandinServer;
import java.util.UUID;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Floodgate's entry point. It is there only while the stand-in server runs with Floodgate
 * ({@code -Dstandin.bedrock=floodgate} or {@code floodgate,geyser}); otherwise getInstance() is
 * null: Floodgate is not on the server.
 */
public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {}

    public static FloodgateApi getInstance() {
        return System.getProperty("standin.bedrock", "").contains("floodgate") ? INSTANCE : null;
    }

    /** The online Bedrock player with this id, or null for Java players and players not online. */
    public FloodgatePlayer getPlayer(UUID id) {
        String xuid = StandinServer.bedrockXuidOf(id);
        return xuid == null ? null : new FloodgatePlayer(xuid);
    }
}
