// Stand-in for the Paper server API, written for this project.
package org.bukkit.map;

import org.bukkit.entity.Player;

/** Draws onto a map's canvas whenever the map is rendered for a player. */
public abstract class MapRenderer {
    private final boolean contextual;

    /** A contextual renderer draws per player; otherwise every player sees the same canvas. */
    public MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }


    public void initialize(MapView map) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
