/*
 * Picks one of two resource packs by the server's Minecraft version and sends it to joining
 * players with a required prompt. The chosen URL and SHA-1 live in a shared atomic reference. On
 * the first join, applyToPlayer runs initOnStartup, which may start a merge with a pack the server
 * already advertises; a callback later swaps the merged pack into that reference. Later joins
 * clear the reference unless a merge is being hosted, so the pack is resolved again for each join.
 * Hashes are normalized to 40 lowercase hex digits before they are compared or turned into bytes.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.resourcepack.MinecraftVersionCompare;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperResourcePackHelper {
    private PaperResourcePackHelper() {
    }

    private static final Component PACK_PROMPT = Component.text(
            "This server requires its resource pack for ExampleServers custom items and textures."
    );

    /**
     * Pairs a pack URL with its SHA-1 hex; every value stored in EFFECTIVE has already passed
     * normalizeHex40.
     */
    private record Resolved(String url, String sha1Hex40) {
    }

    private static final AtomicReference<Resolved> EFFECTIVE = new AtomicReference<>();
    /**
     * Switched on by the first applyToPlayer call only, so the deferred startup runs once even
     * when players join concurrently.
     */
    private static final AtomicBoolean DEFERRED_INIT_DONE = new AtomicBoolean(false);
    /** When true, a merge with the server's own pack was started; applyToPlayer then keeps {@link #EFFECTIVE}. */
    private static volatile boolean mergedPackHosting;

    private static Resolved resolve(JavaPlugin plugin) {
        String mc = null;
        try {
            // Any failure reading the version, including a null plugin, is treated the same as an
            // unknown version.
            mc = PaperMinecraftVersion.tryGet(plugin != null ? plugin.getServer() : null);
        } catch (Throwable ignored) {
        }
        if (mc == null || mc.isBlank()) {
            // Version not known yet; resolution is retried later (see applyToPlayer()).
            return null;
        }
        // Versions at 1.21.4 or later get the modern pack, and older versions get the other one.
        boolean useModern = MinecraftVersionCompare.isAtLeast1214(mc);
        String url = useModern
                ? "https://packs.example/items-1.21.4-plus.zip"
                : "https://packs.example/items-1.20-to-1.21.3.zip";
        String sha = useModern
                ? "907CA09D199B79C6DB017ED38EB46161B28D4EFE"
                : "CD51ACE753579028FB8827019E9521478076CA43";

        if (url == null || url.isBlank() || sha == null || sha.isBlank()) {
            return null;
        }

        // The hash is trimmed but not lowercased here; callers normalize it.
        return new Resolved(url.trim(), sha.trim());
    }

    /**
     * Resolves our pack URL/hash into {@link #EFFECTIVE}. If the server already advertises a different
     * pack, starts a merge via {@link PaperResourcePackMergeHoster} and updates {@link #EFFECTIVE} with
     * the merged pack once it is ready.
     *
     * @param plugin plugin instance (same one used for server access)
     */
    public static void initOnStartup(JavaPlugin plugin) {
        Resolved base = resolve(plugin);
        if (base == null) {
            // Without a usable pack, the shared state is cleared so nothing is sent from it.
            mergedPackHosting = false;
            EFFECTIVE.set(null);
            return;
        }

        String hex = normalizeHex40(base.sha1Hex40);
        if (hex == null) {
            mergedPackHosting = false;
            EFFECTIVE.set(null);
            return;
        }

        // Default: only our pack. The merge callback (if any) replaces this.
        EFFECTIVE.set(new Resolved(base.url, hex));

        String srvUrl = Bukkit.getServer().getResourcePack();
        // The server hash is normalized, so differences in case or surrounding whitespace do not
        // count as a different pack.
        String srvHash = normalizeHex40(Bukkit.getServer().getResourcePackHash());

        // With no valid pack advertised by the server, there is nothing to merge with.
        if (srvUrl == null || srvUrl.isBlank() || srvHash == null) {
            mergedPackHosting = false;
            return;
        }

        // The server already advertises exactly this pack, so no merge is started.
        if (srvUrl.trim().equals(base.url.trim()) && Objects.equals(srvHash, hex)) {
            mergedPackHosting = false;
            return;
        }

        // Set before kickoff, so joins that happen while the merge runs keep EFFECTIVE instead of
        // clearing it.
        mergedPackHosting = true;
        PaperResourcePackMergeHoster.kickoff(
                plugin,
                srvUrl.trim(),
                srvHash,
                base.url.trim(),
                hex,
                merged -> {
                    // A merge result without a URL or a valid hash is ignored, which leaves this
                    // plugin's own pack in EFFECTIVE.
                    if (merged == null || merged.url() == null || merged.url().isBlank()) {
                        return;
                    }
                    if (normalizeHex40(merged.sha1Hex40()) == null) {
                        return;
                    }
                    EFFECTIVE.set(new Resolved(merged.url().trim(), normalizeHex40(merged.sha1Hex40())));
                });
    }

    public static void logPackResolution(JavaPlugin plugin) {
    }

    public static boolean shouldKickOnDiscard() {
        return true;
    }

    public static void applyToPlayer(Player player, JavaPlugin plugin) {
        if (DEFERRED_INIT_DONE.compareAndSet(false, true)) {
            // First join runs the startup resolution (the version may not have been known earlier).
            initOnStartup(plugin);
            logPackResolution(plugin);
        } else if (!mergedPackHosting) {
            // Only reset when not serving the merged pack (avoids discarding the merge result).
            EFFECTIVE.set(null);
        }

        // When the reference is empty, the pack is resolved afresh for this player only; the
        // result is not stored.
        Resolved r = effective(plugin);
        if (r == null) {
            return;
        }

        String url = r.url;
        String hex = normalizeHex40(r.sha1Hex40);
        if (hex == null) {
            return;
        }

        // If the server already advertises this exact pack, don't re-prompt the client.
        if (serverPackMatchesResolved(url, hex)) {
            return;
        }

        // The hex is already normalized here, so the conversion gets 40 lowercase digits.
        byte[] hashBytes = sha1HexStringToBytes(hex);
        if (hashBytes == null) {
            return;
        }

        try {
            // The true flag marks the pack as required, alongside the prompt text.
            player.setResourcePack(url, hashBytes, PACK_PROMPT, true);
        } catch (Throwable error) {
            // Failures to send the pack are ignored.
        }
    }

    /**
     * Both the trimmed URL and the normalized hash must match, so a server hash that differs only
     * in case still matches.
     */
    private static boolean serverPackMatchesResolved(String resolvedUrl, String resolvedHex40) {
        String srvUrl = Bukkit.getServer().getResourcePack();
        String srvHashRaw = Bukkit.getServer().getResourcePackHash();
        if (srvUrl == null || srvUrl.isBlank() || srvHashRaw == null || srvHashRaw.isBlank()) {
            return false;
        }
        String srvHash = normalizeHex40(srvHashRaw);
        if (srvHash == null) {
            return false;
        }
        return srvUrl.trim().equals(resolvedUrl.trim()) && srvHash.equals(resolvedHex40);
    }

    private static Resolved effective(JavaPlugin plugin) {
        Resolved e = EFFECTIVE.get();
        if (e != null) {
            return e;
        }
        Resolved r = resolve(plugin);
        if (r == null) {
            return null;
        }
        String hex = normalizeHex40(r.sha1Hex40);
        return hex == null ? null : new Resolved(r.url, hex);
    }

    /**
     * Each byte is built from two digits, high nibble first: "ab" gives 10<<4 | 11 = 171, stored
     * as byte -85. Returns null on a wrong length or a non-hex digit.
     */
    private static byte[] sha1HexStringToBytes(String hex40Lowercase) {
        if (hex40Lowercase == null || hex40Lowercase.length() != 40) {
            return null;
        }
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            int hi = Character.digit(hex40Lowercase.charAt(i * 2), 16);
            int lo = Character.digit(hex40Lowercase.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static String normalizeHex40(String raw) {
        if (raw == null) {
            return null;
        }
        // Trimming and lowercasing come first: a 40-digit uppercase hash with spaces around it
        // comes back lowercase. 39 or 41 characters, or any non-hex character, give null.
        String hex = raw.trim().toLowerCase(Locale.ROOT);
        if (hex.length() != 40 || !isHex40(hex)) {
            return null;
        }
        return hex;
    }

    /**
     * Only 0-9 and a-f pass, so the text must already be lowercased. An empty string also passes,
     * which is why the caller checks the length first.
     */
    private static boolean isHex40(String hex) {
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (c >= '0' && c <= '9') {
                continue;
            }
            if (c >= 'a' && c <= 'f') {
                continue;
            }
            return false;
        }
        return true;
    }
}
