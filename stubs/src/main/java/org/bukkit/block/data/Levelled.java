// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.data;

import org.bukkit.Material;

/** Block data with a level (light level, fluid level). */
public class Levelled extends BlockData {
    Levelled(Material material) {
        super(material);
    }

    public int getLevel() { return Integer.parseInt(get("level")); }
    public void setLevel(int level) { set("level", Integer.toString(level)); }
}
