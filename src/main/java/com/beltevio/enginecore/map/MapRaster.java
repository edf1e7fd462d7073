package com.beltevio.enginecore.map;

/** Drawing into a map's palette buffer (row by row, index y * width + x). */
public final class MapRaster {

    private MapRaster() {
    }

    public static final class Result {
        /** Whether any pixel changed. */
        public boolean updated;
    }

    /**
     * Draws a line from (x0, y0) to (x1, y1) with a square brush reaching {@code radius} pixels
     * each way from every line point; pixels outside the buffer are skipped.
     */
    public static Result drawLineSquareBrush(byte[] pixels, int width, int height,
                                             int x0, int y0, int x1, int y1, int radius, byte color) {
        Result result = new Result();
        int r = Math.max(0, radius);
        if (Math.max(x0, x1) + r < 0 || Math.min(x0, x1) - r >= width
                || Math.max(y0, y1) + r < 0 || Math.min(y0, y1) - r >= height) {
            return result;
        }
        // Bresenham over the line; each point stamps the brush square.
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int x = x0;
        int y = y0;
        while (true) {
            for (int py = Math.max(0, y - r); py <= Math.min(height - 1, y + r); py++) {
                for (int px = Math.max(0, x - r); px <= Math.min(width - 1, x + r); px++) {
                    int i = py * width + px;
                    if (pixels[i] != color) {
                        pixels[i] = color;
                        result.updated = true;
                    }
                }
            }
            if (x == x1 && y == y1) {
                return result;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }
}
