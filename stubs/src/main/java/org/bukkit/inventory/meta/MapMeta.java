// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory.meta;

/** Meta of a filled map. */
public interface MapMeta extends ItemMeta {
    boolean hasMapId();

    int getMapId();

    void setMapId(int id);
}
