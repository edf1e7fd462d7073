// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** An entity that only draws something. */
public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /** Block light and sky light, 0 to 15. */
    public record Brightness(int blockLight, int skyLight) {
        public Brightness {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("light 0-15");
        }

    }

    /**
     * Billboard, brightness and display size are only stored here, and this stub has no getters
     * for them, unlike Paper's Display.
     */
    private Billboard billboard = Billboard.FIXED;
    private Transformation transformation = new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(1, 1, 1), new AxisAngle4f());
    private Brightness brightness;
    private float displayWidth, displayHeight;

    protected Display(Location at) {
        super(at);
    }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    public void setDisplayWidth(float width) { displayWidth = width; }
    public void setDisplayHeight(float height) { displayHeight = height; }
}
