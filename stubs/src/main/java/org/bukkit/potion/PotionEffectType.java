// Stand-in for the Paper server API, written for this project.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

/** Potion effect kinds, under the names used before 1.20.5. */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();
    public static final PotionEffectType FAST_DIGGING = new PotionEffectType("FAST_DIGGING");
    public static final PotionEffectType SLOW_DIGGING = new PotionEffectType("SLOW_DIGGING");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public static PotionEffectType getByName(String name) { return BY_NAME.get(name); }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
