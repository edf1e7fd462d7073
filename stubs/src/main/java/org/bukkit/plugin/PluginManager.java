// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Holds the loaded plug-ins and dispatches events to their @EventHandler methods. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Host side: adds a loaded plug-in under its name. */
    public void addPlugin(Plugin plugin) {
        if (plugins.putIfAbsent(plugin.getName(), plugin) != null) {
            throw new IllegalStateException("A plug-in named " + plugin.getName() + " is already loaded");
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler spec = m.getAnnotation(EventHandler.class);
                if (spec == null || m.isBridge() || m.isSynthetic()) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Bad @EventHandler signature: " + m);
                }
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, spec));
            }
        }
        // Stable sort: handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(h -> h.spec().priority()));
    }

    /** Host side: the listeners a plug-in registered, each once. */
    public List<Listener> getListeners(Plugin plugin) {
        return handlers.stream().filter(h -> h.plugin() == plugin).map(Handler::listener).distinct().toList();
    }

    /** Host side: drops every listener of a plug-in (on disable). */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Runs each matching handler by priority; ignoreCancelled handlers skip a cancelled event. */
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            // As on the server, each event class has its own handlers: a handler of
            // InventoryClickEvent does not get a CraftItemEvent.
            if (h.method().getParameterTypes()[0] != event.getClass()) continue;
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                // As on the real server: the failure is logged and the other handlers still run.
                Throwable cause = e instanceof InvocationTargetException t ? t.getCause() : e;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), cause);
            }
        }
    }
}
