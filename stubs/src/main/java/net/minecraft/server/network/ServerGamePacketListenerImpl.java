// Stand-in for the server's internals, written for this project.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;

/**
 * The game's listener for one player's packets. The stand-in has no vanilla digging: the player
 * actions it is handed are kept in {@link #handledActions()}.
 */
public class ServerGamePacketListenerImpl {
    public final Connection connection = new Connection(this);
    private final List<ServerboundPlayerActionPacket> handled = new ArrayList<>();

    /** Sends a packet to the client through the connection's pipeline. */
    public void send(Packet packet) { connection.send(packet); }

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) { handled.add(packet); }

    /** Host side: the player actions the game was handed, oldest first. */
    public List<ServerboundPlayerActionPacket> handledActions() { return handled; }
}
