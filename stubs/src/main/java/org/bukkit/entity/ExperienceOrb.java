// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    private int experience;

    protected ExperienceOrb(Location at) {
        super(at);
    }

    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }
}
