/*
 * Decides whether a player is on Bedrock by calling the Floodgate and Geyser APIs through
 * reflection. Neither API has to be on the classpath. The static initializer resolves each API
 * instance and method once, and any failure leaves the matching field null so later checks skip
 * that API. isBedrock and tryGetBedrockXuid ask Floodgate first and then Geyser, and swallow every
 * exception thrown by the reflective calls.
 */
package com.beltevio.paper;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Detects Bedrock-linked players via optional Floodgate or Geyser APIs (reflection, no hard dependency).
 */
public final class PaperBedrockPlayers {

    /**
     * All four fields are set once in the static block. A null value means the class or method was
     * not found, or the lookup threw.
     */
    private static final Object FLOODGATE_API;
    private static final Method FLOODGATE_GET_PLAYER;
    private static final Object GEYSER_API;
    private static final Method GEYSER_IS_BEDROCK;
    /** Null when the Geyser API has no connectionByUuid(UUID) method. */
    private static final Method GEYSER_CONNECTION_BY_UUID;

    static {
        Object floodgateApi = null;
        Method floodgateGetPlayer = null;
        try {
            Class<?> fg = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            floodgateApi = fg.getMethod("getInstance").invoke(null);
            floodgateGetPlayer = floodgateApi.getClass().getMethod("getPlayer", UUID.class);
        } catch (Throwable ignored) {
        }
        FLOODGATE_API = floodgateApi;
        FLOODGATE_GET_PLAYER = floodgateGetPlayer;

        Object geyserApi = null;
        Method geyserIsBedrock = null;
        Method geyserConnectionByUuid = null;
        try {
            Class<?> gg = Class.forName("org.geysermc.geyser.api.GeyserApi");
            geyserApi = gg.getMethod("api").invoke(null);
            // Scans the public methods for an isBedrockPlayer that takes exactly one UUID. The
            // first match wins, and if none is found the field stays null.
            for (Method m : geyserApi.getClass().getMethods()) {
                if ("isBedrockPlayer".equals(m.getName()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == UUID.class) {
                    geyserIsBedrock = m;
                    break;
                }
            }
            // This nested try keeps a missing connectionByUuid from discarding the Geyser instance
            // and the isBedrockPlayer method already found.
            try {
                geyserConnectionByUuid = geyserApi.getClass().getMethod("connectionByUuid", UUID.class);
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Throwable ignored) {
        }
        GEYSER_API = geyserApi;
        GEYSER_IS_BEDROCK = geyserIsBedrock;
        GEYSER_CONNECTION_BY_UUID = geyserConnectionByUuid;
    }

    private PaperBedrockPlayers() {}

    /** Whether the Floodgate or Geyser API was found when this class loaded. */
    public static boolean isFloodgateOrGeyserPresent() {
        return FLOODGATE_API != null || GEYSER_API != null;
    }

    /**
     * A null player returns false. A non-null Floodgate player, or Geyser's isBedrockPlayer
     * returning TRUE, returns true. Otherwise, when connectionByUuid exists, its result decides
     * the answer: a non-null connection gives true, and null or an exception gives false.
     */
    public static boolean isBedrock(Player player) {
        if (player == null) return false;
        UUID uuid = player.getUniqueId();
        if (FLOODGATE_API != null && FLOODGATE_GET_PLAYER != null) {
            try {
                Object fp = FLOODGATE_GET_PLAYER.invoke(FLOODGATE_API, uuid);
                if (fp != null) return true;
            } catch (Throwable ignored) {
            }
        }
        if (GEYSER_API != null) {
            if (GEYSER_IS_BEDROCK != null) {
                try {
                    Object r = GEYSER_IS_BEDROCK.invoke(GEYSER_API, uuid);
                    if (Boolean.TRUE.equals(r)) return true;
                } catch (Throwable ignored) {
                }
            }
            if (GEYSER_CONNECTION_BY_UUID != null) {
                try {
                    Object conn = GEYSER_CONNECTION_BY_UUID.invoke(GEYSER_API, uuid);
                    return conn != null;
                } catch (Throwable ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Bedrock XUID from Floodgate or Geyser when available; empty otherwise.
     */
    public static Optional<String> tryGetBedrockXuid(Player player) {
        if (player == null) return Optional.empty();
        UUID uuid = player.getUniqueId();
        if (FLOODGATE_API != null && FLOODGATE_GET_PLAYER != null) {
            try {
                Object fp = FLOODGATE_GET_PLAYER.invoke(FLOODGATE_API, uuid);
                if (fp != null) {
                    // getXuid is looked up on the runtime class of the Floodgate player at each
                    // call. A non-String or blank value falls through to Geyser.
                    Object x = fp.getClass().getMethod("getXuid").invoke(fp);
                    if (x instanceof String s && !s.isBlank()) {
                        return Optional.of(s.trim());
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (GEYSER_API != null && GEYSER_CONNECTION_BY_UUID != null) {
            try {
                Object conn = GEYSER_CONNECTION_BY_UUID.invoke(GEYSER_API, uuid);
                if (conn != null) {
                    // Geyser's connection is asked for xuid the same way. A blank value, a missing
                    // method or a failed call ends with an empty result.
                    Object x = conn.getClass().getMethod("xuid").invoke(conn);
                    if (x instanceof String s && !s.isBlank()) {
                        return Optional.of(s.trim());
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return Optional.empty();
    }
}
