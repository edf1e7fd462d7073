package com.beltevio.engineapi.paint;

import java.util.Map;

/**
 * Map palette bytes for the 16 dyes: the vanilla map colour of each dye colour (WHITE = SNOW 8 …
 * BLACK = COLOR_BLACK 29) times 4, plus shade 2, the unshaded colour.
 */
public final class DyeMapPalette {

    /** Black ink: what black dye and ink sacs draw; needs no premium. */
    public static final byte BLACK = (byte) (29 * 4 + 2);

    private static final Map<String, Byte> BY_DYE = Map.ofEntries(
            dye("white", 8), dye("orange", 15), dye("magenta", 16), dye("light_blue", 17),
            dye("yellow", 18), dye("lime", 19), dye("pink", 20), dye("gray", 21),
            dye("light_gray", 22), dye("cyan", 23), dye("purple", 24), dye("blue", 25),
            dye("brown", 26), dye("green", 27), dye("red", 28), dye("black", 29));

    private DyeMapPalette() {
    }

    private static Map.Entry<String, Byte> dye(String colour, int mapColour) {
        return Map.entry("minecraft:" + colour + "_dye", (byte) (mapColour * 4 + 2));
    }

    /** Palette byte for a dye id such as {@code minecraft:red_dye}; -1 for anything else. */
    public static byte fromItemId(String namespacedItemId) {
        Byte b = namespacedItemId == null ? null : BY_DYE.get(namespacedItemId);
        return b == null ? -1 : b;
    }

    /** Black dye and ink sacs draw black, which is free of premium. */
    public static boolean isBlackDrawingItemId(String namespacedItemId) {
        return "minecraft:black_dye".equals(namespacedItemId) || "minecraft:ink_sac".equals(namespacedItemId);
    }
}
