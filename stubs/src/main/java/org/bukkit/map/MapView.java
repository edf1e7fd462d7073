// Stand-in for the Paper server API, written for this project.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A map by id. The stand-in has no terrain to draw, so a new map has no renderer of its own; the
 * plug-in's renderers draw it.
 */
public class MapView {
    public enum Scale { CLOSEST, CLOSE, NORMAL, FAR, FARTHEST }

    private final int id;
    private World world;
    private Scale scale = Scale.FAR;
    private int centerX, centerZ;
    private boolean trackingPosition = true, unlimitedTracking;
    private final List<MapRenderer> renderers = new ArrayList<>();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() { return id; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public Scale getScale() { return scale; }
    public void setScale(Scale scale) { this.scale = scale; }
    public void setCenterX(int x) { centerX = x; }
    public void setCenterZ(int z) { centerZ = z; }
    public void setTrackingPosition(boolean tracking) { trackingPosition = tracking; }
    public void setUnlimitedTracking(boolean unlimited) { unlimitedTracking = unlimited; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            renderer.initialize(this);
        }
    }

    /** Host side: runs every renderer in order on a blank canvas and returns its pixels. */
    public byte[] render(Player player) {
        MapCanvas canvas = new MapCanvas();
        for (MapRenderer r : List.copyOf(renderers)) r.render(this, canvas, player);
        return canvas.getPixels();
    }
}
