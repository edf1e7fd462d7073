package com.beltevio.paper;

import com.beltevio.engineapi.CustomItem;
import com.beltevio.engineapi.MyPlayer;
import com.beltevio.enginecore.InternalRegistry;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves item ids used by recipes and stored in item PDC to engine items.
 */
public final class PaperItemRegistry {

    private PaperItemRegistry() {}

    /**
     * Engine ids resolve through {@link InternalRegistry}. A "minecraft:" id of a known material
     * resolves to a {@link VanillaItem}, which {@link PaperItemStacks#create} builds as a plain
     * vanilla stack: e.g. the crafting table a player without a table variant crafts. Anything
     * else gives null.
     */
    @Nullable
    public static CustomItem resolveItem(String id) {
        CustomItem item = InternalRegistry.get(id);
        if (item != null || !id.startsWith("minecraft:")) {
            return item;
        }
        Material m = PaperMaterials.fromMinecraftId(id);
        return m != null ? new VanillaItem(id, m) : null;
    }

    /** A vanilla item under its own id; it is its own vanilla reference. */
    record VanillaItem(String id, Material material) implements CustomItem {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getVanillaReferenceId() {
            return id;
        }

        @Override
        public String getCreativeTabId() {
            return null;
        }

        @Override
        public void onInteract(MyPlayer player) {
        }
    }
}
