package com.beltevio.paper;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/**
 * Maps namespaced vanilla item ids to Bukkit materials.
 */
public final class PaperMaterials {

    private PaperMaterials() {}

    /**
     * "minecraft:oak_planks" gives OAK_PLANKS. Only a leading "minecraft:" is stripped; null,
     * blank and unknown ids give null.
     */
    @Nullable
    public static Material fromMinecraftId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String key = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        return Material.matchMaterial(key.toUpperCase(java.util.Locale.ROOT));
    }
}
