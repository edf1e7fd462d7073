/*
 * Runs the merge path on a first join where server.properties names a pack served by a loopback
 * HttpServer. The JVM's HTTPS proxy points at a one-shot loopback socket that records the first
 * request line and answers 502, so fetching the plug-in's own pack fails. Both joins must still be
 * sent the plug-in's own pack, while the server pack is downloaded, the own pack's host is asked
 * for through the proxy, and the merge settings file is written.
 */
package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The first join of this JVM with server.properties naming another pack, served on loopback. The
 * plug-in's own pack lives on a fixed host; the JVM's proxy setting points at a loopback socket
 * that records the request and refuses it, so that host is never reached.
 */
class PaperResourcePackMergeJoinTest extends PluginTestBase {

    private HttpServer packs;
    private ServerSocket proxy;

    @AfterEach
    void stopPacks() throws Exception {
        // The proxy properties are JVM-wide, so they are cleared after the test to keep later
        // HTTPS requests off this socket.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        packs.stop(0);
        proxy.close();
    }

    @Test
    void firstJoinStartsTheMergeAndTheOwnPackStaysWhenItCannotBeFetched() throws Exception {
        byte[] serverPack = "not checked beyond its hash".getBytes(StandardCharsets.UTF_8);
        CountDownLatch serverPackServed = new CountDownLatch(1);
        packs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        packs.createContext("/server.zip", ex -> {
            ex.sendResponseHeaders(200, serverPack.length);
            ex.getResponseBody().write(serverPack);
            ex.close();
            serverPackServed.countDown();
        });
        packs.start();
        // Backlog 5 on the loopback address; the task below accepts only one connection.
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        CompletableFuture<String> proxied = CompletableFuture.supplyAsync(() -> {
            try (Socket c = proxy.accept()) {
                String line = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                // A 502 with an empty body fails the tunnel, so the own pack cannot be downloaded.
                c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return line;
            } catch (Exception e) {
                return e.toString();
            }
        }, r -> new Thread(r).start()); // not the common pool, which runs the hoster's work
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(serverPack));
        // The advertised hash is upper case; the pack body is only hashed, never unpacked.
        server.setResourcePack("http://127.0.0.1:" + packs.getAddress().getPort() + "/server.zip", sha1.toUpperCase());

        PaperResourcePackTest.assertSentPack(server.join("alice"), PaperResourcePackTest.MODERN, PaperResourcePackTest.MODERN_SHA);
        assertTrue(serverPackServed.await(30, TimeUnit.SECONDS));
        // The proxy saw a CONNECT for the own pack's host on port 443, so the download was
        // attempted.
        assertEquals("CONNECT packs.example:443 HTTP/1.1", proxied.get(30, TimeUnit.SECONDS));
        assertTrue(Files.readString(plugin.getDataFolder().toPath().resolve("merged-pack.properties")).contains("bind-address=127.0.0.1"));
        // After a further 500 ms, bob's later join is still sent the plug-in's own pack and not a
        // merged one.
        Thread.sleep(500);
        PaperResourcePackTest.assertSentPack(server.join("bob"), PaperResourcePackTest.MODERN, PaperResourcePackTest.MODERN_SHA);
    }
}
