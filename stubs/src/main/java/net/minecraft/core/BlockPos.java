// Stand-in for the server's internals, written for this project.
package net.minecraft.core;

import java.io.Serializable;

public record BlockPos(int x, int y, int z) implements Serializable {
}
