// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** The client's dig actions on a block; the server acks the sequence. */
public record ServerboundPlayerActionPacket(Action action, BlockPos pos, int sequence) implements Packet {
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
