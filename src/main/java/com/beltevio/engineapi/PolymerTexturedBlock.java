package com.beltevio.engineapi;

import com.beltevio.engineapi.textures.TexturedBlockModelType;

/** A block drawn with its own model; a null model path keeps the vanilla look. */
public interface PolymerTexturedBlock {

    String getPolymerModelPath();

    default TexturedBlockModelType getPolymerModelType() {
        return TexturedBlockModelType.FULL_BLOCK;
    }
}
