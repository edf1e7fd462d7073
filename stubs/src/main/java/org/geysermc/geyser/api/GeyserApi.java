// Stand-in for the Geyser API (Bedrock clients on a Java server), written for this project.
package org.geysermc.geyser.api;

import com.beltevio.standin.StandinServer;
import java.util.UUID;
import org.geysermc.geyser.api.connection.GeyserConnection;

/**
 * Geyser's entry point. It is there only while the stand-in server runs with Geyser
 * ({@code -Dstandin.bedrock=geyser} or {@code floodgate,geyser}); otherwise api() is null:
 * Geyser is not on the server.
 */
public final class GeyserApi {
    private static final GeyserApi INSTANCE = new GeyserApi();

    private GeyserApi() {}

    public static GeyserApi api() {
        return System.getProperty("standin.bedrock", "").contains("geyser") ? INSTANCE : null;
    }

    public boolean isBedrockPlayer(UUID id) {
        return StandinServer.bedrockXuidOf(id) != null;
    }

    /** The Bedrock connection of the online player with this id, or null. */
    public GeyserConnection connectionByUuid(UUID id) {
        String xuid = StandinServer.bedrockXuidOf(id);
        return xuid == null ? null : new GeyserConnection(xuid);
    }
}
