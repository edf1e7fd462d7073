package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaperResourcePackMergeHosterTest {

    @TempDir
    Path dataFolder;

    /**
     * Both packs carry pack.mcmeta with different text, so the merge result shows whose entry
     * wins; their other entries do not overlap.
     */
    private final byte[] serverPack = zip("pack.mcmeta", "server", "assets/server/a.txt", "a");
    private final byte[] ourPack = zip("pack.mcmeta", "ours", "assets/squidserversitems/b.txt", "b");
    /**
     * Counted down once the plug-in's pack has been written out, so badHashGivesNoCallback knows
     * that download happened before it checks for a callback.
     */
    private final CountDownLatch ourPackServed = new CountDownLatch(1);
    private HttpServer packs;
    private JavaPlugin plugin;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 picks a free port, which url() reads back.
        packs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        packs.createContext("/server.zip", ex -> {
            ex.sendResponseHeaders(200, serverPack.length);
            ex.getResponseBody().write(serverPack);
            ex.close();
        });
        packs.createContext("/ours.zip", ex -> {
            ex.sendResponseHeaders(200, ourPack.length);
            ex.getResponseBody().write(ourPack);
            ex.close();
            ourPackServed.countDown();
        });
        packs.start();
        Files.writeString(dataFolder.resolve(PaperResourcePackMergeHoster.SETTINGS_FILE), "bind-address=127.0.0.1\nport=0\n");
        // Only the data folder and jar resources are used, so a bare plug-in with no server does.
        plugin = new JavaPlugin() {};
        plugin.init(null, "squidserversitems", dataFolder.toFile(), getClass().getClassLoader());
    }

    @AfterEach
    void tearDown() {
        packs.stop(0);
    }

    @Test
    void hostsBothPacksMergedWithOursWinningOnClash() throws Exception {
        CompletableFuture<PaperResourcePackMergeHoster.MergedPack> ready = new CompletableFuture<>();
        // The server pack's hash is passed in upper case, so it must match regardless of case.
        PaperResourcePackMergeHoster.kickoff(plugin, url("/server.zip"), sha1(serverPack).toUpperCase(),
                url("/ours.zip"), sha1(ourPack), ready::complete);
        PaperResourcePackMergeHoster.MergedPack merged = ready.get(30, TimeUnit.SECONDS);

        assertTrue(merged.url().startsWith("http://127.0.0.1:"), merged.url());
        HttpResponse<byte[]> res = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(merged.url())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, res.statusCode());
        // The served bytes hash to the reported sha1Hex40, and the merged zip keeps a.txt from the
        // server pack, b.txt from ours and our pack.mcmeta text.
        assertEquals(merged.sha1Hex40(), sha1(res.body()));
        Map<String, String> entries = unzip(res.body());
        assertEquals(Map.of("pack.mcmeta", "ours", "assets/server/a.txt", "a", "assets/squidserversitems/b.txt", "b"), entries);
    }

    @Test
    void badHashGivesNoCallback() throws Exception {
        CompletableFuture<PaperResourcePackMergeHoster.MergedPack> ready = new CompletableFuture<>();
        // The hash given for our pack is the server pack's, so our download fails the check; once
        // it has been served and a further 500 ms has passed, the callback must still not have
        // run.
        PaperResourcePackMergeHoster.kickoff(plugin, url("/server.zip"), sha1(serverPack),
                url("/ours.zip"), sha1(serverPack), ready::complete);
        assertTrue(ourPackServed.await(30, TimeUnit.SECONDS));
        Thread.sleep(500);
        assertFalse(ready.isDone());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + packs.getAddress().getPort() + path;
    }

    private static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /**
     * Arguments alternate entry name and text, so ("pack.mcmeta", "ours") makes one entry.
     */
    private static byte[] zip(String... namesAndTexts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, String> unzip(byte[] data) throws Exception {
        // Reads every entry into a name-to-text map, so entry order in the zip does not matter to
        // the comparisons.
        Map<String, String> out = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                out.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
