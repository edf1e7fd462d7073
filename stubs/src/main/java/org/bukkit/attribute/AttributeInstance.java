// Stand-in for the Paper server API, written for this project.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.kyori.adventure.key.Key;

/** A player's value of one attribute: base value and modifiers. */
public final class AttributeInstance {
    private final Attribute attribute;
    private final double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.getDefaultValue();
    }

    public Attribute getAttribute() { return attribute; }
    public Collection<AttributeModifier> getModifiers() { return List.copyOf(modifiers); }

    public void addModifier(AttributeModifier m) {
        for (AttributeModifier o : modifiers) {
            if (o.getKey().equals(m.getKey())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.add(m);
    }

    /** Like addModifier; the stand-in saves nothing, so transient and saved are the same. */
    public void addTransientModifier(AttributeModifier m) { addModifier(m); }

    public void removeModifier(AttributeModifier m) { modifiers.remove(m); }

    public void removeModifier(Key key) { modifiers.removeIf(m -> m.getKey().asString().equals(key.asString())); }

    /** Base plus ADD_NUMBER, times (1 + sum of ADD_SCALAR), times each (1 + MULTIPLY_SCALAR_1). */
    public double getValue() {
        double v = base, scalar = 1;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        v *= scalar;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) v *= 1 + m.getAmount();
        return v;
    }
}
