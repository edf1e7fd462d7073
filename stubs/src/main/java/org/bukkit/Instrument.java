// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Locale;

/** Note-block instruments, with the state names the game uses for them. */
public enum Instrument {
    PIANO("harp"), BASS_DRUM("basedrum"), SNARE_DRUM("snare"), STICKS("hat"), BASS_GUITAR("bass"), FLUTE, BELL,
    GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING;

    private final String state;

    Instrument() { this.state = name().toLowerCase(Locale.ROOT); }
    Instrument(String state) { this.state = state; }

    /** The value of the block state property, e.g. "harp". */
    public String stateName() { return state; }

    public static Instrument fromState(String s) {
        for (Instrument i : values()) if (i.state.equals(s)) return i;
        throw new IllegalArgumentException("instrument " + s);
    }
}
