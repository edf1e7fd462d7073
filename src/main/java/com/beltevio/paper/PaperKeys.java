package com.beltevio.paper;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * Persistent data keys of the plugin. The names are stored in saved items, entities and players,
 * so they must never change.
 */
public final class PaperKeys {

    private PaperKeys() {}

    /** Item: engine id (STRING), e.g. "squidserversitems:squiddy_iron_sword". */
    public static NamespacedKey itemId(final Plugin plugin) {
        return new NamespacedKey(plugin, "item_id");
    }

    /** Item: variant key (STRING), e.g. "royal". */
    public static NamespacedKey variant(final Plugin plugin) {
        return new NamespacedKey(plugin, "variant");
    }

    /** Player: BYTE 1 once the first-craft intro message was sent. */
    public static NamespacedKey squiddyCraftIntroShown(final Plugin plugin) {
        return new NamespacedKey(plugin, "squiddy_craft_intro_shown");
    }

    /** Interaction entity: BYTE 1 on a paintable plank hitbox. */
    public static NamespacedKey paintPlankHitbox(final Plugin plugin) {
        return new NamespacedKey(plugin, "paint_plank_hitbox");
    }

    /** Interaction entity: LONG block key of the plank the hitbox belongs to. */
    public static NamespacedKey paintPlankBlockKey(final Plugin plugin) {
        return new NamespacedKey(plugin, "paint_plank_block_key");
    }
}
