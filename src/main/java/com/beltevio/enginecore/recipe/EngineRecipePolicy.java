package com.beltevio.enginecore.recipe;

/** Which optional recipe groups are on. */
public final class EngineRecipePolicy {

    public boolean paintablePlanks = true;

    public static EngineRecipePolicy defaults() {
        return new EngineRecipePolicy();
    }
}
