// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.Equippable;

/** The data component kinds the project reaches. */
public final class DataComponentTypes {
    private record Type<T>(String name) implements DataComponentType.Valued<T> {}

    public static final DataComponentType.Valued<Equippable> EQUIPPABLE = new Type<>("equippable");

    private DataComponentTypes() {}
}
