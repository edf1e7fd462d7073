// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.datacomponent;

/** A kind of data component an item can carry. */
public interface DataComponentType {
    String name();

    /** A component kind that holds a value. */
    interface Valued<T> extends DataComponentType {
    }
}
