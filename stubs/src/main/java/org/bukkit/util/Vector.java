// Stand-in for the Paper server API, written for this project.
package org.bukkit.util;

/** A mutable 3D vector. */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector normalize() { return multiply(1.0 / length()); }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Coordinates must match exactly here, whereas Bukkit's Vector counts two vectors equal when
     * each coordinate differs by less than a small epsilon.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
