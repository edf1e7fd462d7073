// Stand-in for the Geyser API (Bedrock clients on a Java server), written for this project.
package org.geysermc.geyser.api.connection;

/** One Bedrock client's connection through Geyser. */
public final class GeyserConnection {
    private final String xuid;

    public GeyserConnection(String xuid) {
        this.xuid = xuid;
    }

    /** The Xbox user id of the Bedrock account. */
    public String xuid() { return xuid; }
}
