// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

/** A namespace:key pair; a plug-in's namespace is its lower-cased name. */
public final class NamespacedKey implements Key, Serializable {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = check(namespace, true);
        this.key = check(key, false);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    private static String check(String s, boolean namespace) {
        // A null namespace or key throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        if (s.isEmpty() || !(namespace ? Key.parseableNamespace(s) : Key.parseableValue(s))) {
            throw new IllegalArgumentException("Invalid " + (namespace ? "namespace" : "key") + ": " + s);
        }
        return s;
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public int hashCode() { return asString().hashCode(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
}
