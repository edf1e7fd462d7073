// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.event.packet;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A chunk is sent to a player. */
public class PlayerChunkLoadEvent extends Event {
    private final Chunk chunk;
    private final Player player;

    public PlayerChunkLoadEvent(Chunk chunk, Player player) {
        this.chunk = chunk;
        this.player = player;
    }

    public Chunk getChunk() { return chunk; }
    public Player getPlayer() { return player; }
}
