// Stand-in for the Paper server API, written for this project.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Translation, left rotation, scale and right rotation of a display. */
public final class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    /**
     * A null argument fails here with a NullPointerException from JOML, whereas Bukkit checks each
     * argument first and throws IllegalArgumentException.
     */
    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    public Quaternionf getLeftRotation() { return new Quaternionf(leftRotation); }
    public Vector3f getScale() { return new Vector3f(scale); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transformation t && t.translation.equals(translation) && t.leftRotation.equals(leftRotation)
                && t.scale.equals(scale) && t.rightRotation.equals(rightRotation);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(translation, leftRotation, scale, rightRotation); }
}
