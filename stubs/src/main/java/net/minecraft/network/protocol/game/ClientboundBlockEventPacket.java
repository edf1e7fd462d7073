// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** A block event (such as a note block playing) at pos. */
public record ClientboundBlockEventPacket(BlockPos pos) implements Packet {
}
