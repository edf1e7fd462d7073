package com.beltevio.paper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Merges the pack named in server.properties with ours into one zip and serves it over HTTP, so
 * players get both as the one required pack.
 * <p>
 * On a path present in both packs, ours wins: the pack is sent because the plugin's items need
 * their models and textures, and our pack.mcmeta is the one picked for this server version.
 * <p>
 * The address comes from {@value #SETTINGS_FILE} in the data folder, copied from the jar on first
 * use; the shipped setting is loopback.
 */
public final class PaperResourcePackMergeHoster {

    /** The hosted pack: download url and SHA-1 as 40 lowercase hex digits. */
    public record MergedPack(String url, String sha1Hex40) {}

    private record Hosted(String path, byte[] zip) {}

    static final String SETTINGS_FILE = "merged-pack.properties";

    /** Fixed entry time, so the same two packs always merge to the same bytes and hash. */
    private static final long ENTRY_TIME = 946_684_800_000L;

    /** Started on the first merge and kept for the run; a later merge replaces what it serves. */
    private static HttpServer server;
    private static volatile Hosted hosted;

    private PaperResourcePackMergeHoster() {}

    /**
     * Downloads, checks, merges and hosts off the calling thread, then calls {@code onReady} on
     * that thread. A blank url, a hash mismatch or any failure ends it without a callback, so
     * our own pack stays in use.
     */
    public static void kickoff(
            JavaPlugin plugin,
            String serverPackUrl,
            String serverSha1Hex40,
            String ourPackUrl,
            String ourSha1Hex40,
            Consumer<? super MergedPack> onReady) {
        if (serverPackUrl == null || serverPackUrl.isBlank() || ourPackUrl == null || ourPackUrl.isBlank()) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                Properties settings = loadSettings(plugin);
                byte[] theirs = download(serverPackUrl, serverSha1Hex40);
                byte[] ours = theirs == null ? null : download(ourPackUrl, ourSha1Hex40);
                if (ours == null) {
                    return;
                }
                byte[] merged = merge(theirs, ours);
                String sha = sha1Hex(merged);
                onReady.accept(new MergedPack(host(settings, merged, sha), sha));
            } catch (Exception ignored) {
            }
        });
    }

    private static Properties loadSettings(JavaPlugin plugin) throws IOException {
        File file = new File(plugin.getDataFolder(), SETTINGS_FILE);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = plugin.getResource(SETTINGS_FILE)) {
                if (in != null) {
                    Files.copy(in, file.toPath());
                }
            }
        }
        Properties p = new Properties();
        if (file.exists()) {
            try (Reader r = Files.newBufferedReader(file.toPath())) {
                p.load(r);
            }
        }
        return p;
    }

    /** The body, or null when the status is not 200 or its SHA-1 differs from the expected one. */
    private static byte[] download(String url, String expectedSha1Hex40) throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url.trim())).timeout(Duration.ofMinutes(2)).build();
        HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200 || expectedSha1Hex40 == null
                || !sha1Hex(res.body()).equalsIgnoreCase(expectedSha1Hex40.trim())) {
            return null;
        }
        return res.body();
    }

    /** Every entry of both packs; on the same name, ours replaces the server's. */
    private static byte[] merge(byte[] serverPack, byte[] ourPack) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        readZip(serverPack, entries);
        readZip(ourPack, entries);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void readZip(byte[] zipBytes, Map<String, byte[]> into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                into.put(e.getName(), zip.readAllBytes());
            }
        }
    }

    private static synchronized String host(Properties settings, byte[] zip, String sha) throws IOException {
        String bind = settings.getProperty("bind-address", "127.0.0.1").trim();
        if (server == null) {
            int port = Integer.parseInt(settings.getProperty("port", "0").trim());
            server = HttpServer.create(new InetSocketAddress(bind, port), 0);
            server.createContext("/", PaperResourcePackMergeHoster::serve);
            server.start();
        }
        hosted = new Hosted("/" + sha + ".zip", zip);
        String publicHost = settings.getProperty("public-host", "").trim();
        return "http://" + (publicHost.isEmpty() ? bind : publicHost) + ":" + server.getAddress().getPort() + hosted.path();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Hosted h = hosted;
            if (h == null || !h.path().equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, h.zip().length);
            exchange.getResponseBody().write(h.zip());
        } finally {
            exchange.close();
        }
    }

    private static String sha1Hex(byte[] data) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }
}
