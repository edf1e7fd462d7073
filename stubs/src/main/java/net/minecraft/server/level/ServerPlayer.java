// Stand-in for the server's internals, written for this project.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The server's own side of a player (Player.getHandle()): it holds the game connection. */
public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
}
