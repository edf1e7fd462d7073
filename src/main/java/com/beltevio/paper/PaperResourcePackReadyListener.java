package com.beltevio.paper;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Acts on a Java player's resource-pack status: a declined, failed or discarded pack kicks the
 * player, and a loaded pack gets the nearby paint maps sent again.
 */
public final class PaperResourcePackReadyListener implements Listener {

    private final squidserversitemsPaperPlugin plugin;

    public PaperResourcePackReadyListener(squidserversitemsPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        // Bedrock players never get the Java pack, so their status is not acted on.
        if (PaperBedrockPlayers.isBedrock(player)) {
            return;
        }
        switch (event.getStatus()) {
            case DECLINED, FAILED_DOWNLOAD, DISCARDED -> {
                if (PaperResourcePackHelper.shouldKickOnDiscard()) {
                    player.kick(Component.text("This server requires its resource pack."));
                }
            }
            case SUCCESSFULLY_LOADED -> {
                // The plank manager is built after this listener, so it is fetched here.
                PaperPaintablePlankManager paintPlanks = plugin.getPaintablePlankManager();
                if (paintPlanks != null) {
                    paintPlanks.resendNearbyMapBuffers(player);
                }
            }
            default -> {
            }
        }
    }
}
