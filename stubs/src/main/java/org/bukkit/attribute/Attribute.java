// Stand-in for the Paper server API, written for this project.
package org.bukkit.attribute;

/** Player attributes the project reads, with their base values. */
public enum Attribute {
    BLOCK_BREAK_SPEED(1.0), BLOCK_INTERACTION_RANGE(4.5);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
}
