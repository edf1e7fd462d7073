package com.beltevio.engineapi;

/** An engine block, placed as (or drawn over) a vanilla reference block. */
public interface CustomBlock {

    String getVanillaReferenceBlockId();

    default boolean hasBlockEntity() {
        return false;
    }

    /** Use of the placed block. */
    default void onBlockInteract(MyPlayer player) {
    }
}
