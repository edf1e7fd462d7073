// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;

/** Packets the client applies together. */
public record ClientboundBundlePacket(List<Packet> packets) implements Packet {
}
