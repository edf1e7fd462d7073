// Stand-in for the server's internals, written for this project.
package net.minecraft.world.entity.ai.attributes;

/** The game's attributes the plug-in looks up. */
public enum Attributes {
    BLOCK_BREAK_SPEED
}
