// Stand-in for the Paper server API, written for this project.
package org.bukkit;

/** A note-block pitch, 0 to 24. */
public final class Note {
    private final byte id;

    public Note(int id) {
        if (id < 0 || id > 24) throw new IllegalArgumentException("note " + id);
        this.id = (byte) id;
    }

    public byte getId() { return id; }

    @Override
    public boolean equals(Object o) { return o instanceof Note n && n.id == id; }

    @Override
    public int hashCode() { return id; }
}
