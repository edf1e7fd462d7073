// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.datacomponent;

public interface DataComponentBuilder<T> {
    T build();
}
