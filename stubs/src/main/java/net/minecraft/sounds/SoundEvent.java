// Stand-in for the server's internals, written for this project.
package net.minecraft.sounds;

import java.io.Serializable;
import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) implements Serializable {
}
