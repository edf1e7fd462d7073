// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public class WorldSaveEvent extends Event {
    private final World world;

    public WorldSaveEvent(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }
}
