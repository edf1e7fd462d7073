// Stand-in for the Floodgate API (Bedrock players on a Java server), written for this project.
package org.geysermc.floodgate.api.player;

/** A Bedrock player linked through Floodgate. */
public final class FloodgatePlayer {
    private final String xuid;

    public FloodgatePlayer(String xuid) {
        this.xuid = xuid;
    }

    /** The Xbox user id of the Bedrock account. */
    public String getXuid() { return xuid; }
}
