package com.beltevio.paper;

import org.bukkit.Server;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the server's plain Minecraft version, e.g. "1.21.4".
 */
public final class PaperMinecraftVersion {

    private PaperMinecraftVersion() {}

    /**
     * Paper's getMinecraftVersion() is asked first (looked up by name, as Bukkit lacks it), then
     * getBukkitVersion() is cut before its first '-' ("1.21.4-R0.1-SNAPSHOT" gives "1.21.4").
     * Null means unknown; callers retry later.
     */
    @Nullable
    public static String tryGet(@Nullable Server server) {
        if (server == null) {
            return null;
        }
        String v = null;
        try {
            Object r = Server.class.getMethod("getMinecraftVersion").invoke(server);
            v = r instanceof String s ? s : null;
        } catch (Throwable ignored) {
        }
        if (!isPlainVersion(v)) {
            String bukkit = server.getBukkitVersion();
            v = bukkit == null ? null : bukkit.split("-", 2)[0];
        }
        return isPlainVersion(v) ? v.trim() : null;
    }

    private static boolean isPlainVersion(@Nullable String v) {
        return v != null && v.trim().matches("\\d+\\.\\d+(\\.\\d+)?");
    }
}
