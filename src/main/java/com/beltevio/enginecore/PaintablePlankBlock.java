/*
 * Describes one paintable plank block whose id is built from a wood key and which names a given
 * vanilla plank as its reference for both the block and the item form. It reports that it carries
 * a block entity and returns null as its own model path. A static helper recognises these ids with
 * or without a namespace. Clicking the block hands back whatever text is already there.
 */
package com.beltevio.enginecore;

import com.beltevio.engineapi.CustomBlock;
import com.beltevio.engineapi.CustomItem;
import com.beltevio.engineapi.MyPlayer;
import com.beltevio.engineapi.PolymerTexturedBlock;

/**
 * Custom engine block that looks like a vanilla plank and carries an engine block entity.
 */
public final class PaintablePlankBlock implements PolymerTexturedBlock, CustomItem, CustomBlock {

    private final String id;
    private final String vanillaPlankBlockId;

    public PaintablePlankBlock(String woodKey, String vanillaPlankBlockId) {
        // For example, a wood key of "oak" gives "squidserversitems:paintable_oak_plank", which
        // isPaintablePlankEngineId accepts.
        this.id = "squidserversitems:paintable_" + woodKey + "_plank";
        this.vanillaPlankBlockId = vanillaPlankBlockId;
    }

    public static boolean isPaintablePlankEngineId(String idOrPath) {
        if (idOrPath == null || idOrPath.isBlank()) {
            return false;
        }
        String path = idOrPath;
        // Only the first colon separates namespace from path, and an id without a colon is treated
        // as a bare path, so "paintable_oak_plank" and "squidserversitems:paintable_oak_plank"
        // both match.
        int colon = idOrPath.indexOf(':');
        if (colon >= 0) {
            path = idOrPath.substring(colon + 1);
        }
        // The match checks only the prefix and suffix, so any wood key passes, including an empty
        // one ("paintable__plank").
        return path.startsWith("paintable_") && path.endsWith("_plank");
    }

    @Override
    public String getVanillaReferenceBlockId() {
        return vanillaPlankBlockId;
    }

    @Override
    public String getCreativeTabId() {
        return "minecraft:building_blocks";
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVanillaReferenceId() {
        return vanillaPlankBlockId;
    }

    @Override
    public String getPolymerModelPath() {
        return null;
    }

    @Override
    public void onInteract(MyPlayer player) {
    }

    public String onBlockClickedAndGetText(MyPlayer player, Object world, Object pos, Object hit, String currentText) {
        // Returns the current text unchanged and maps null to an empty string; the player, world,
        // position and hit arguments are not read.
        return currentText == null ? "" : currentText;
    }
}
