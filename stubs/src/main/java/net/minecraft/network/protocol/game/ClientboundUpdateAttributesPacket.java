// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol.game;

import java.io.Serializable;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Attribute values of an entity, as the client is told them. */
public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> values) implements Packet {
    public record AttributeSnapshot(Attributes attribute, double base, List<?> modifiers) implements Serializable {
    }
}
