package com.beltevio.engineapi;

/** The player as the engine sees it. */
public interface MyPlayer {

    String getName();

    void giveItem(CustomItem item);

    void openCraftingTable();

    void openFurnace();
}
