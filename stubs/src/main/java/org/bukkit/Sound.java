// Stand-in for the Paper server API, written for this project.
package org.bukkit;

public enum Sound {
    BLOCK_WOOD_BREAK, BLOCK_WOOD_PLACE, BLOCK_STONE_BREAK, BLOCK_STONE_PLACE, BLOCK_FURNACE_FIRE_CRACKLE
}
