// Stand-in for the Paper server host, written for this project.
package com.beltevio.standin;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import net.minecraft.network.protocol.Packet;

/**
 * The connection's wire format: a packet as bytes (Java serialization). The client side of a
 * test writes {@link #encode} results into the channel and reads what was sent with {@link #decode}.
 */
public final class PacketCodec {
    private PacketCodec() {
    }

    public static ByteBuf encode(Packet packet) {
        ByteBuf buf = Unpooled.buffer();
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteBufOutputStream(buf))) {
            out.writeObject(packet);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buf;
    }

    public static Packet decode(ByteBuf buf) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteBufInputStream(buf, true))) {
            return (Packet) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pipeline "encoder": packets going out become bytes. */
    public static final class Encoder extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            ctx.write(msg instanceof Packet p ? encode(p) : msg, promise);
        }
    }

    /** Pipeline "decoder": bytes coming in become packets. */
    public static final class Decoder extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ctx.fireChannelRead(decode((ByteBuf) msg));
        }
    }
}
