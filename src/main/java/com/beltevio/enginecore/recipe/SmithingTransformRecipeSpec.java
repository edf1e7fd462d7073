package com.beltevio.enginecore.recipe;

/** A netherite-upgrade smithing recipe from a base engine item to a result engine item. */
public record SmithingTransformRecipeSpec(String recipePath, String baseItemId, String resultItemId) {
}
