// Stand-in for the Paper server host, written for this project.
package com.beltevio.standin;

import java.util.Arrays;
import java.util.List;

/**
 * One thing the server sent a player, in order: kind is the name of the call that sent it
 * ("sendMessage", "sendBlockChange", "sendBlockDamage", "sendMap", "setResourcePack", "playSound",
 * "spawnParticle", "setWindowProperty", "swingMainHand", "kick") and args its arguments as passed
 * ("sendMap" carries the map id and the rendered 128x128 pixels).
 */
public record Sent(String kind, List<Object> args) {
    public static Sent of(String kind, Object... args) {
        return new Sent(kind, Arrays.asList(args));
    }

    public Object arg(int i) { return args.get(i); }
}
