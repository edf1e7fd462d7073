// Stand-in for the Paper server host, written for this project.
package com.beltevio.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Iterator;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the stand-in server as Paper would: it makes the world, loads the plug-in jar named by the
 * first argument (plugin.yml, class loader, data folder under the server folder, onEnable) and
 * ticks 20 times a second until "stop" is typed, input ends or the process is interrupted; then
 * the plug-in is disabled.
 */
public final class Main {
    private static volatile boolean stopping;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Main <plugin.jar> [server folder, default run]");
            System.exit(2);
        }
        StandinServer server = StandinServer.start(Path.of(args.length > 1 ? args[1] : "run"));
        server.createWorld("world");
        JavaPlugin plugin = server.loadPlugin(Path.of(args[0]));
        int recipes = 0;
        for (Iterator<?> it = server.recipeIterator(); it.hasNext(); it.next()) recipes++;
        System.out.println("Enabled " + plugin.getName() + ": " + server.getPluginManager().getListeners(plugin).size()
                + " listeners, " + recipes + " recipes");
        System.out.println("Running at 20 ticks a second; type stop to stop.");
        Thread ticker = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopping = true;
            try {
                ticker.join(5000);
            } catch (InterruptedException ignored) {
            }
        }));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
                    System.out.println("Unknown command; type stop to stop.");
                }
            } catch (Exception ignored) {
            }
            stopping = true;
        });
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        while (!stopping) {
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.out.println("Stopping after " + server.getCurrentTick() + " ticks");
        server.stop();
        System.out.println("Disabled " + plugin.getName());
    }
}
