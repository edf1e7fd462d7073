// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.block.data.type.NoteBlock;

/** A block's material and state properties (note blocks: instrument, note, powered; light: level). */
public class BlockData implements Cloneable {
    private final Material material;
    private LinkedHashMap<String, String> properties = new LinkedHashMap<>();

    protected BlockData(Material material) {
        this.material = material;
    }

    /** Host side: the default data of a block material. */
    public static BlockData of(Material m) {
        if (!m.isBlock()) throw new IllegalArgumentException(m + " is not a block");
        BlockData d;
        if (m == Material.NOTE_BLOCK) {
            d = new NoteBlock(m);
            d.properties.put("instrument", "harp");
            d.properties.put("note", "0");
            d.properties.put("powered", "false");
        } else if (m == Material.LIGHT || m == Material.WATER || m == Material.LAVA) {
            d = new Levelled(m);
            d.properties.put("level", m == Material.LIGHT ? "15" : "0");
        } else {
            d = new BlockData(m);
        }
        return d;
    }

    /** Host side: parses "minecraft:note_block[instrument=chime,note=1,powered=false]". */
    public static BlockData parse(String s) {
        int open = s.indexOf('[');
        Material m = Material.matchMaterial(open < 0 ? s : s.substring(0, open));
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + s);
        BlockData d = of(m);
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + s);
            String body = s.substring(open + 1, s.length() - 1);
            for (String kv : body.isEmpty() ? new String[0] : body.split(",")) {
                String[] p = kv.split("=", 2);
                if (p.length != 2) throw new IllegalArgumentException("Could not parse data: " + s);
                d.set(p[0].trim(), p[1].trim());
            }
        }
        return d;
    }

    /** Sets a property, checked against its kind. */
    protected void set(String key, String value) {
        String v = value.toLowerCase(Locale.ROOT);
        boolean ok = switch (key) {
            case "instrument" -> { org.bukkit.Instrument.fromState(v); yield true; }
            case "note" -> v.matches("\\d+") && Integer.parseInt(v) <= 24;
            case "level" -> v.matches("\\d+") && Integer.parseInt(v) <= 15;
            case "powered" -> v.equals("true") || v.equals("false");
            default -> false;
        };
        if (!ok || !properties.containsKey(key)) throw new IllegalArgumentException("Invalid property " + key + "=" + value + " for " + material);
        properties.put(key, v);
    }

    protected String get(String key) { return properties.get(key); }

    public Material getMaterial() { return material; }
    public SoundGroup getSoundGroup() { return SoundGroup.of(material); }

    public String getAsString() { return getAsString(false); }

    /**
     * The flag is ignored and every property is always written, unlike Bukkit, which with true
     * leaves out properties that were not given explicitly when the data was parsed.
     */
    public String getAsString(boolean hideUnspecified) {
        StringBuilder b = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            b.append('[');
            properties.forEach((k, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            b.append(']');
        }
        return b.toString();
    }

    @Override
    public BlockData clone() {
        try {
            BlockData c = (BlockData) super.clone();
            c.properties = new LinkedHashMap<>(properties);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof BlockData d && d.material == material && d.properties.equals(properties); }

    @Override
    public int hashCode() { return material.hashCode() * 31 + properties.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
