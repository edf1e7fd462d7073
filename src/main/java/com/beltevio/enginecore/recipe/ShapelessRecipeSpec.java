package com.beltevio.enginecore.recipe;

import java.util.List;

/** A shapeless recipe; registered under the key {@code squidserversitems:<recipePath>}. */
public record ShapelessRecipeSpec(String recipePath, List<String> ingredientItemIds, String resultItemId, int resultCount) {
}
