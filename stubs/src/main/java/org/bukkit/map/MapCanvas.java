// Stand-in for the Paper server API, written for this project.
package org.bukkit.map;

/** 128x128 palette indices of a map. */
public class MapCanvas {
    private final byte[] pixels = new byte[128 * 128];

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
    }

    /** A copy of all pixels, row by row. */
    public byte[] getPixels() { return pixels.clone(); }
}
