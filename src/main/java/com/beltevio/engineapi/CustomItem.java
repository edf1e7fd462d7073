package com.beltevio.engineapi;

/**
 * An engine item: an engine id (e.g. {@code squidserversitems:squiddy_iron_sword}) backed by a
 * vanilla reference item.
 */
public interface CustomItem {

    String getId();

    /** The vanilla item this one is built on, e.g. {@code minecraft:iron_sword}. */
    String getVanillaReferenceId();

    String getCreativeTabId();

    void onInteract(MyPlayer player);
}
