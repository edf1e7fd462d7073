package com.beltevio.enginecore;

/** Plain promo text; the Paper side appends the shop link. */
public final class BeltevioPromoCopy {

    private BeltevioPromoCopy() {
    }

    /** Text before the shop link after a player's first squiddy craft. */
    public static String firstCraftChangeLookPrefix(boolean blockWord) {
        return "You crafted your first Squiddy " + (blockWord ? "block" : "item") + "! Change its look at ";
    }
}
