// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.persistence.PersistentDataContainer;

/** Something in a world with a position, kept by the world until removed. */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final UUID uuid;
    private final int entityId = IDS.incrementAndGet();
    private Location location;
    private boolean dead, persistent = true, invulnerable, gravity = true, onGround, inWater;
    private float fallDistance;
    private final PersistentDataContainer pdc = new PersistentDataContainer();

    protected Entity(Location at) {
        this(at, UUID.randomUUID());
    }

    protected Entity(Location at, UUID uuid) {
        this.location = at.clone();
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return entityId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public float getPitch() { return location.getPitch(); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && getWorld().getEntity(uuid) == this; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Gravity is only stored, and this stub has no hasGravity getter, unlike Paper.
     */
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isOnGround() { return onGround; }
    /** Host side: whether the entity stands on something (a player's client reports it). */
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /**
     * This is always false in this stub because nothing sets inWater, while Paper reports whether
     * the entity is actually in water.
     */
    public boolean isInWater() { return inWater; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }

    /** The horizontal direction the entity looks towards. */
    public BlockFace getFacing() {
        return switch (Math.floorMod(Math.round(location.getYaw() / 90f), 4)) {
            case 0 -> BlockFace.SOUTH; case 1 -> BlockFace.WEST; case 2 -> BlockFace.NORTH; default -> BlockFace.EAST;
        };
    }

    /** Moves the entity, into another world too. */
    public boolean teleport(Location to) {
        if (dead) return false;
        World from = getWorld();
        from.removeEntity(this);
        location = to.clone();
        to.getWorld().addEntity(this);
        return true;
    }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + uuid + "}"; }
}
