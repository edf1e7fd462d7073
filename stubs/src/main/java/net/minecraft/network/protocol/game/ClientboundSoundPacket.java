// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;

/** A sound played at a point. */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, double x, double y, double z) implements Packet {
    public Holder<SoundEvent> getSound() { return sound; }
}
