// Stand-in for the server's internals, written for this project.
package net.minecraft.network;

import com.beltevio.standin.PacketCodec;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * A player's network connection: a Netty channel whose pipeline is "decoder" (bytes to packets),
 * "encoder" (packets to bytes) and this, "packet_handler", which hands packets to the game
 * listener. The client's bytes are written in with channel().writeInbound; what the server sent
 * is read with channel().readOutbound (see PacketCodec).
 */
public class Connection extends ChannelInboundHandlerAdapter {
    private final ServerGamePacketListenerImpl listener;
    private final EmbeddedChannel channel = new EmbeddedChannel();

    public Connection(ServerGamePacketListenerImpl listener) {
        this.listener = listener;
        channel.pipeline().addLast("decoder", new PacketCodec.Decoder()).addLast("encoder", new PacketCodec.Encoder()).addLast("packet_handler", this);
    }

    public EmbeddedChannel channel() { return channel; }

    public void send(Packet packet) { channel.writeAndFlush(packet); }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof ServerboundPlayerActionPacket p) listener.handlePlayerAction(p);
    }
}
