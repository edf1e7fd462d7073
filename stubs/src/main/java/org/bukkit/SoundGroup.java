// Stand-in for the Paper server API, written for this project.
package org.bukkit;

/** The sounds a block makes: wood for wooden blocks, stone for the rest. */
public final class SoundGroup {
    private static final SoundGroup WOOD = new SoundGroup(Sound.BLOCK_WOOD_BREAK, Sound.BLOCK_WOOD_PLACE);
    private static final SoundGroup STONE = new SoundGroup(Sound.BLOCK_STONE_BREAK, Sound.BLOCK_STONE_PLACE);
    private final Sound breakSound, placeSound;

    private SoundGroup(Sound breakSound, Sound placeSound) {
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    public static SoundGroup of(Material m) { return m.wooden() ? WOOD : STONE; }

    public Sound getBreakSound() { return breakSound; }
    public Sound getPlaceSound() { return placeSound; }
    public float getVolume() { return 1.0f; }
    public float getPitch() { return this == WOOD ? 0.8f : 1.0f; }
}
