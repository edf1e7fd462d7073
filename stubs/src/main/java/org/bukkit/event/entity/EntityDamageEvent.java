// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity is about to take damage. */
public class EntityDamageEvent extends Event implements Cancellable {
    public enum DamageCause { FALL, ENTITY_ATTACK, BLOCK_EXPLOSION, ENTITY_EXPLOSION, FIRE, CUSTOM }

    private final Entity entity;
    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }

    /** No armor or effects are modelled, so the final damage is the damage. */
    public double getFinalDamage() { return damage; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
