// Stand-in for the server's internals, written for this project.
package net.minecraft.core;

import java.io.Serializable;

/** A registry entry, holding its value. */
public record Holder<T>(T value) implements Serializable {
}
