/*
 * Passes each joining player, with the plugin, to PaperResourcePackHelper.applyToPlayer, which
 * sends the pack; nothing is stored here.
 */
package com.beltevio.paper;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Sends the plug-in's resource pack to each joining player. */
public final class PaperJoinListener implements Listener {

    private final squidserversitemsPaperPlugin plugin;

    public PaperJoinListener(squidserversitemsPaperPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs this after join handlers at every lower priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        PaperResourcePackHelper.applyToPlayer(event.getPlayer(), plugin);
    }
}
