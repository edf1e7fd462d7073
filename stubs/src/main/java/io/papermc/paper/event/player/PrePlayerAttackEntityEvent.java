// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player is about to attack an entity. */
public class PrePlayerAttackEntityEvent extends Event implements Cancellable {
    private final Player player;
    private final Entity attacked;
    private boolean cancelled;

    public PrePlayerAttackEntityEvent(Player player, Entity attacked) {
        this.player = player;
        this.attacked = attacked;
    }

    public Player getPlayer() { return player; }
    public Entity getAttacked() { return attacked; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
