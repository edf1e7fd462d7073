// Stand-in for the Paper server API, written for this project.
package org.bukkit.enchantments;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Enchantments, under the names used before 1.20.5. */
public final class Enchantment implements Serializable {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();
    /**
     * This stub defines only four enchantments, while Paper defines every vanilla enchantment.
     */
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL");
    public static final Enchantment DIG_SPEED = new Enchantment("DIG_SPEED");
    public static final Enchantment DURABILITY = new Enchantment("DURABILITY");
    public static final Enchantment WATER_WORKER = new Enchantment("WATER_WORKER");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public static Enchantment getByName(String name) { return BY_NAME.get(name); }

    public String getName() { return name; }

    private Object readResolve() { return BY_NAME.get(name); }

    @Override
    public String toString() { return name; }
}
