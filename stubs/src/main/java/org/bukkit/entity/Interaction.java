// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;

/** An invisible box players can click. */
public class Interaction extends Entity {
    private float width = 1f, height = 1f;
    private boolean responsive;

    protected Interaction(Location at) {
        super(at);
    }

    public float getInteractionWidth() { return width; }
    public void setInteractionWidth(float width) { this.width = width; }
    public float getInteractionHeight() { return height; }
    public void setInteractionHeight(float height) { this.height = height; }
    public void setResponsive(boolean responsive) { this.responsive = responsive; }
}
