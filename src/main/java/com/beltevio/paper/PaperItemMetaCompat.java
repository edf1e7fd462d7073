package com.beltevio.paper;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item name setters that work across server versions. Both change only the given meta copy; the
 * caller sets it back on the stack.
 */
public final class PaperItemMetaCompat {

    private PaperItemMetaCompat() {}

    /**
     * Sets the engine (usually translatable) name: the item-name component where the server has
     * it (1.20.5+), so the name is not shown as renamed, else a non-italic display name.
     */
    public static void setEngineItemName(ItemMeta meta, Component name) {
        try {
            Method itemName = ItemMeta.class.getMethod("itemName", Component.class);
            itemName.invoke(meta, name);
            return;
        } catch (Throwable ignored) {
        }
        setBedrockPlainItemName(meta, name);
    }

    /**
     * Sets a literal English name as a non-italic display name, which Geyser shows as is and which
     * takes precedence over any item name.
     */
    public static void setBedrockPlainItemName(ItemMeta meta, Component name) {
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
    }
}
