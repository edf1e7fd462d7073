// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** A crack overlay of breaker id at pos: stage 0..9, or below 0 to remove it. */
public record ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) implements Packet {
}
