// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** The client reported the state of the resource pack it was sent. */
public class PlayerResourcePackStatusEvent extends Event {
    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DISCARDED }

    private final Player player;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) {
        this.player = player;
        this.status = status;
    }

    public Player getPlayer() { return player; }
    public Status getStatus() { return status; }
}
