package com.beltevio.enginecore;

import com.beltevio.engineapi.CustomItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Every engine item by id: {@link SquiddyItems#all()} plus the paintable planks. */
public final class InternalRegistry {

    private static final List<CustomItem> ALL;
    private static final Map<String, CustomItem> BY_ID = new HashMap<>();

    static {
        List<CustomItem> all = new ArrayList<>(SquiddyItems.all());
        all.addAll(BlockRegistry.PAINTABLE_PLANKS);
        ALL = List.copyOf(all);
        for (CustomItem item : ALL) {
            BY_ID.put(item.getId(), item);
        }
    }

    private InternalRegistry() {
    }

    /** The item with this engine id, or null (also for null). */
    public static @Nullable CustomItem get(String engineId) {
        return BY_ID.get(engineId);
    }

    public static List<CustomItem> all() {
        return ALL;
    }
}
