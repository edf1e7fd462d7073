package com.beltevio.enginecore.painttablet;

import com.beltevio.engineapi.paint.DyeMapPalette;

/** Which strokes need the premium colouring right. */
public final class PremiumPaintPolicy {

    private PremiumPaintPolicy() {
    }

    /** Black is free; every other colour needs the right to colour. */
    public static boolean strokeAllowed(boolean canColor, byte mapColorId) {
        return canColor || mapColorId == DyeMapPalette.BLACK;
    }
}
