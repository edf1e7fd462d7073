/*
 * Inserts a Netty handler into a player's connection pipeline, finding the channel by reflection
 * on the server player's connection objects. Player-action packets that start, abort or stop
 * destroying a block, and legacy dig packets, are held back from the pipeline. Each one is primed
 * in the sound filter on the network thread, then given to the mining controller on the main
 * thread. Packets the controller does not consume, or that make it throw, are passed to the server
 * connection's handler method by reflection. All other messages pass straight through.
 */
package com.beltevio.paper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads serverbound mining packets before vanilla handles them so destroy packets can be routed to our controller.
 */
final class PaperSquiddyMiningNetty {
    /**
     * One fixed name lets the duplicate check and uninject find the handler.
     */
    private static final String HANDLER_NAME = "beltevio_mining_destroy_in";
    /**
     * Set on the first inject call that reaches a return or the insertion, and never reset.
     */
    private static volatile boolean loggedInjectOnce;

    private PaperSquiddyMiningNetty() {
    }

    static void inject(
            Plugin plugin,
            Player player,
            PaperSquiddyMiningController controller,
            PaperSquiddySoundPacketFilter soundFilter
    ) {
        try {
            Object ch = getNettyChannel(player);
            if (ch == null) {
                if (!loggedInjectOnce) {
                    loggedInjectOnce = true;
                }
                return;
            }
            Channel nettyChannel = (Channel) ch;
            // Netty rejects a second handler under the same name, so an existing handler makes
            // inject a no-op.
            if (nettyChannel.pipeline().get(HANDLER_NAME) != null) {
                return;
            }
            String before = null;
            // The handler is added directly in front of the first anchor present, in this order.
            // Encoder names are tried only when none of these exist.
            for (String candidate : new String[] { "packet_handler", "decoder", "minecraft:decoder" }) {
                if (nettyChannel.pipeline().names().contains(candidate)) {
                    before = candidate;
                    break;
                }
            }
            if (before == null) {
                for (String candidate : new String[] { "encoder", "minecraft:encoder" }) {
                    if (nettyChannel.pipeline().names().contains(candidate)) {
                        before = candidate;
                        break;
                    }
                }
            }
            if (before == null) {
                if (!loggedInjectOnce) {
                    loggedInjectOnce = true;
                }
                return;
            }
            if (!loggedInjectOnce) {
                loggedInjectOnce = true;
            }
            nettyChannel.pipeline().addBefore(before, HANDLER_NAME, new ChannelDuplexHandler() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                    // Forwarding through super passes the message on to the next handler
                    // unchanged.
                    if (msg == null || !isServerboundPlayerActionPacket(msg)) {
                        super.channelRead(ctx, msg);
                        return;
                    }
                    if (!isDestroyRelatedAction(msg)) {
                        super.channelRead(ctx, msg);
                        return;
                    }
                    if (!mightBeSquiddyDestroy(msg, player, controller, soundFilter)) {
                        super.channelRead(ctx, msg);
                        return;
                    }
                    // Priming runs on the network thread before scheduling, so the sound filter
                    // sees the destroy start before the main thread handles the packet.
                    soundFilter.primeDestroyStartFromNetty(player, msg, controller);
                    final Object packet = msg;
                    final Player p = player;
                    // The intercepted packet is not forwarded down the pipeline; the controller on
                    // the main server thread decides its fate.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        try {
                            boolean consumed = controller.handleServerboundPlayerAction(p, packet);
                            // A consumed packet never reaches the vanilla handler.
                            if (!consumed) {
                                dispatchPacketToServerConnection(p, packet);
                            }
                        } catch (Throwable t) {
                            // When the controller throws, vanilla handling is still attempted, and
                            // a second failure is dropped.
                            try {
                                dispatchPacketToServerConnection(p, packet);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
            });
        } catch (Throwable ignored) {
        }
    }

    static void uninject(Player player) {
        try {
            Object ch = getNettyChannel(player);
            if (ch == null) {
                return;
            }
            Channel nettyChannel = (Channel) ch;
            if (nettyChannel.pipeline().get(HANDLER_NAME) != null) {
                nettyChannel.pipeline().remove(HANDLER_NAME);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matching by class name covers both the current and the legacy packet naming.
     */
    static boolean isServerboundPlayerActionPacket(Object msg) {
        if (msg == null) {
            return false;
        }
        String n = msg.getClass().getName();
        return n.endsWith("ServerboundPlayerActionPacket") || n.contains("PacketPlayInBlockDig");
    }

    /**
     * Legacy dig packets count as destroy-related without reading their action. Others are checked
     * by reading the action through a getAction or action accessor, and a null packet or missing
     * accessor gives false.
     */
    static boolean isDestroyRelatedAction(Object packet) {
        try {
            String cn = packet != null ? packet.getClass().getName() : "";
            if (cn.contains("PacketPlayInBlockDig")) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            Object actionEnum = tryInvoke(packet, "getAction", "action");
            String actionName;
            if (actionEnum instanceof Enum<?>) {
                actionName = ((Enum<?>) actionEnum).name();
            } else {
                actionName = String.valueOf(actionEnum);
            }
            return "START_DESTROY_BLOCK".equals(actionName) || "ABORT_DESTROY_BLOCK".equals(actionName) || "STOP_DESTROY_BLOCK".equals(actionName);
        } catch (Throwable ignored2) {
            return false;
        }
    }

    static boolean mightBeSquiddyDestroy(Object packet, Player player, PaperSquiddyMiningController controller, PaperSquiddySoundPacketFilter soundFilter) {
        return true;
    }

    /**
     * Only public no-argument methods are found, and errors thrown by the invoked method itself
     * propagate.
     */
    private static Object tryInvoke(Object target, String... methods) throws Exception {
        for (String methodName : methods) {
            try {
                return target.getClass().getMethod(methodName).invoke(target);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException("No matching method on " + target.getClass().getName());
    }

    /**
     * The server handle leads to the public connection field, then to the first public
     * one-argument method that accepts the packet and has a name containing PlayerAction. Failing
     * that, the first compatible method in reflection order is used, and if none exists the packet
     * is dropped.
     */
    static void dispatchPacketToServerConnection(Player player, Object packet) throws Exception {
        Object craft = player.getClass().getMethod("getHandle").invoke(player);
        Object conn = craft.getClass().getField("connection").get(craft);
        Class<?> pc = packet.getClass();
        Method best = null;
        for (Method m : conn.getClass().getMethods()) {
            if (m.getParameterCount() != 1) {
                continue;
            }
            if (!m.getParameterTypes()[0].isAssignableFrom(pc)) {
                continue;
            }
            String name = m.getName();
            if (name.contains("PlayerAction") || name.equals("handlePlayerAction")) {
                m.invoke(conn, packet);
                return;
            }
            if (best == null) {
                best = m;
            }
        }
        if (best != null) {
            best.invoke(conn, packet);
        }
    }

    /**
     * The path runs from the player handle to its game listener, then to the network connection,
     * then to a channel accessor; failing that it scans the connection's own declared fields for a
     * Channel.
     */
    private static Object getNettyChannel(Player player) throws Exception {
        Object craft = player.getClass().getMethod("getHandle").invoke(player);
        Object connection = getFieldValueByNameOrType(craft, "connection", "ServerGamePacketListenerImpl");
        if (connection == null) {
            return null;
        }
        Object networkConnection = getFieldValueByNameOrType(connection, "connection", "net.minecraft.network.Connection");
        if (networkConnection == null) {
            return null;
        }
        for (String methodName : new String[] { "getChannel", "channel" }) {
            try {
                java.lang.reflect.Method method = networkConnection.getClass().getMethod(methodName);
                Object ch = method.invoke(networkConnection);
                if (ch != null) {
                    return ch;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        for (java.lang.reflect.Field f : networkConnection.getClass().getDeclaredFields()) {
            if (f.getType().getName().equals("io.netty.channel.Channel")) {
                f.setAccessible(true);
                Object ch = f.get(networkConnection);
                if (ch != null) {
                    return ch;
                }
            }
        }
        return null;
    }

    /**
     * Walks up the class hierarchy, trying the exact field name at each level and then any field
     * whose type name contains the given text and holds a non-null value. A name match is returned
     * even when null, and any error other than a missing field ends the whole search with null.
     */
    private static Object getFieldValueByNameOrType(Object target, String preferredFieldName, String typeNameContains) {
        if (target == null) {
            return null;
        }
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(preferredFieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable ignored) {
                return null;
            }
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                try {
                    if (f.getType() == null || !f.getType().getName().contains(typeNameContains)) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object v = f.get(target);
                    if (v != null) {
                        return v;
                    }
                } catch (Throwable ignored2) {
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }
}
