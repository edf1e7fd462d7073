// Stand-in for the Paper server API, written for this project.
package org.bukkit.persistence;

/** The kinds of value a persistent data container stores. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) {
        this.type = type;
    }

    public Class<C> getComplexType() { return type; }
}
