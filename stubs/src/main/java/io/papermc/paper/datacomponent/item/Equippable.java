// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import java.io.Serializable;
import java.util.Objects;
import net.kyori.adventure.key.Key;
import org.bukkit.inventory.EquipmentSlot;

/** Where an item is worn and which equipment asset draws it. */
public final class Equippable implements Serializable {
    /**
     * Only the slot and asset id are kept here. Paper's Equippable also carries the equip sound,
     * camera overlay, allowed entities and other flags, which this stub lacks.
     */
    private final EquipmentSlot slot;
    private final String assetId;

    private Equippable(EquipmentSlot slot, String assetId) {
        this.slot = slot;
        this.assetId = assetId;
    }

    public static Builder equippable(EquipmentSlot slot) { return new Builder(slot); }

    public EquipmentSlot slot() { return slot; }

    public Key assetId() { return assetId == null ? null : Key.key(assetId); }

    @Override
    public boolean equals(Object o) { return o instanceof Equippable e && e.slot == slot && Objects.equals(e.assetId, assetId); }

    @Override
    public int hashCode() { return Objects.hash(slot, assetId); }

    public static final class Builder implements DataComponentBuilder<Equippable> {
        private final EquipmentSlot slot;
        private String assetId;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder assetId(Key key) {
            assetId = key == null ? null : key.asString();
            return this;
        }

        @Override
        public Equippable build() { return new Equippable(slot, assetId); }
    }
}
