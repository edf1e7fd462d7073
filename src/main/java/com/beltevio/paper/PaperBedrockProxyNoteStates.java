package com.beltevio.paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.NoteBlock;

/**
 * Whitelisted note_block snapshots for Bedrock proxy blocks.
 * Only instruments/notes Squid actually uses for proxy blocks:
 * - Crafting Tables: instrument=chime, note ∈ {0, 1, 2}, powered ∈ {false, true} (6 states)
 * - Furnaces: instrument=chime, note ∈ {3..18}, powered ∈ {false, true} (32 states)
 */
public final class PaperBedrockProxyNoteStates {

    private PaperBedrockProxyNoteStates() {}

    /** All 38 reserved note_block states: 6 crafting table + 32 furnace. */
    public static List<String> reservedStateKeys() {
        // Order is 6 table states, then furnace notes 3 to 18 in ascending order, unpowered before
        // powered; the result is read-only.
        List<String> out = new ArrayList<>();
        // Crafting Tables: chime, notes 0/1/2, powered false/true = 6 states
        out.add("instrument=chime,note=0,powered=false");
        out.add("instrument=chime,note=0,powered=true");
        out.add("instrument=chime,note=1,powered=false");
        out.add("instrument=chime,note=1,powered=true");
        out.add("instrument=chime,note=2,powered=false");
        out.add("instrument=chime,note=2,powered=true");
        // Furnaces: chime, notes 3-18, powered false/true = 32 states
        for (int note = 3; note <= 18; note++) {
            out.add("instrument=chime,note=" + note + ",powered=false");
            out.add("instrument=chime,note=" + note + ",powered=true");
        }
        return Collections.unmodifiableList(out);
    }

    /** Stable lookup/display key for whitelist maps. */
    public static String key(NoteBlock nb) {
        // Null gives an empty string, which matches no reserved key.
        if (nb == null) return "";
        // A missing instrument is keyed as harp and a missing note as 0.
        String instrument = (nb.getInstrument() != null ? nb.getInstrument().name().toLowerCase(Locale.ROOT) : "harp");
        int note = nb.getNote() != null ? nb.getNote().getId() : 0;
        boolean powered = nb.isPowered();
        return "instrument=" + instrument + ",note=" + note + ",powered=" + (powered ? "true" : "false");
    }

    /** Crafting Tables: whitelisted note_block states (instrument=chime). */
    public static String craftingTableRoyal() {
        return "instrument=chime,note=0,powered=false";
    }

    public static String craftingTablePaper() {
        // Royal and paper share note 0 and differ only in powered, so neither encodes facing.
        return "instrument=chime,note=0,powered=true";
    }

    /**
     * Squid crafting tables: one controlled note_block state per facing:
     * - NORTH: note 1 unpowered, WEST: note 1 powered
     * - SOUTH: note 2 unpowered, EAST: note 2 powered
     */
    public static String craftingTableSquidFacing(BlockFace facing) {
        // Null, UP, DOWN and any other non-horizontal face use the NORTH state.
        BlockFace f = facing == null ? BlockFace.NORTH : facing;
        return switch (f) {
            case EAST -> "instrument=chime,note=2,powered=true";
            case SOUTH -> "instrument=chime,note=2,powered=false";
            case WEST -> "instrument=chime,note=1,powered=true";
            default -> "instrument=chime,note=1,powered=false";
        };
    }

    /** Furnaces: note 3..18 and powered encode the (variant, facing, lit) tuple as one of 32 states. */
    public static String furnaceState(String variantKey, BlockFace facing, boolean lit) {
        String vk = variantKey == null ? "" : variantKey.trim().toLowerCase(Locale.ROOT);
        int variantIndex = switch (vk) {
            case "royal" -> 1;
            case "paper" -> 2;
            case "ice" -> 3;
            // Any unrecognised variant is encoded as squid.
            default -> 0; // squid
        };
        int facingIndex = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // Non-horizontal faces count as NORTH.
            default -> 0; // NORTH
        };
        int litIndex = lit ? 4 : 0;
        // Each variant owns 8 consecutive indices; for example, paper, WEST, lit is 2*8 + 3 + 4 =
        // 23, giving note 14 powered, while squid, NORTH, unlit is 0, giving note 3 unpowered.
        int stateIdx = variantIndex * 8 + (facingIndex + litIndex); // 0..31
        // Two indices share each note and powered splits them, so indices 0 to 31 map onto notes 3
        // to 18.
        int note = 3 + (stateIdx / 2);
        boolean powered = (stateIdx % 2) == 1;
        return "instrument=chime,note=" + note + ",powered=" + (powered ? "true" : "false");
    }
}
