// Stand-in for the server's internals, written for this project.
package net.minecraft.resources;

import java.io.Serializable;

public record ResourceLocation(String namespace, String path) implements Serializable {
}
