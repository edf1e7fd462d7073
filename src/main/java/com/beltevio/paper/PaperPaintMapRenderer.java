/*
 * Draws a byte array onto a Bukkit map canvas, one palette byte per pixel, reading row-major at
 * index y * 128 + x.
 */
package com.beltevio.paper;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Paints the entire 128×128 canvas from a plugin-owned buffer.
 */
public final class PaperPaintMapRenderer extends MapRenderer {
    private final byte[] buffer; // 128*128

    public PaperPaintMapRenderer(byte[] buffer) {
        // false makes the renderer non-contextual, so one rendering is shared by all players.
        super(false);
        this.buffer = buffer;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        int W = 128;
        int H = 128;
        for (int y = 0; y < H; y++) {
            int row = y * W;
            for (int x = 0; x < W; x++) {
                canvas.setPixel(x, y, buffer[row + x]);
            }
        }
    }
}
