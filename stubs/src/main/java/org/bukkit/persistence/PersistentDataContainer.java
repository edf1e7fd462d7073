// Stand-in for the Paper server API, written for this project.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

/** Typed values under namespaced keys, kept on chunks, items, entities and players. */
public final class PersistentDataContainer implements Serializable {
    private final LinkedHashMap<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("value is not a " + type.getComplexType());
        values.put(key, value);
    }

    /** Null when absent; a value stored as another type is an error, as on the server. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(v);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public void remove(NamespacedKey key) { values.remove(key); }

    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    public boolean isEmpty() { return values.isEmpty(); }

    /** Stand-in: a copy with the same values (the values are immutable). */
    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    /** Stand-in: puts these values into the other container. */
    public void copyTo(PersistentDataContainer other) { other.values.putAll(values); }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
