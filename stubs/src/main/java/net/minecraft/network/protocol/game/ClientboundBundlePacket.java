// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Packets the client applies together; as on the server, it is built from an Iterable. */
public record ClientboundBundlePacket(Iterable<Packet> packets) implements Packet {
}
