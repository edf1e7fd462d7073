// Stand-in for the Paper server API, written for this project.
package org.bukkit;

/** Particle kinds, with the names used before 1.20.5. */
public enum Particle { ITEM_CRACK, BLOCK_CRACK, FLAME, SMOKE_NORMAL, SMOKE_LARGE }
