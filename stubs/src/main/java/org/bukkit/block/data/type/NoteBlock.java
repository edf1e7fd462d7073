// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.data.type;

import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.data.BlockData;

/** Note block state: instrument, note and powered. */
public class NoteBlock extends BlockData {
    public NoteBlock(Material material) {
        super(material);
    }

    public Instrument getInstrument() { return Instrument.fromState(get("instrument")); }
    public void setInstrument(Instrument instrument) { set("instrument", instrument.stateName()); }
    public Note getNote() { return new Note(Integer.parseInt(get("note"))); }
    public void setNote(Note note) { set("note", Integer.toString(note.getId())); }
    public boolean isPowered() { return Boolean.parseBoolean(get("powered")); }
    public void setPowered(boolean powered) { set("powered", Boolean.toString(powered)); }
}
