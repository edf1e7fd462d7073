/*
 * Keeps one 16,384-byte paint buffer per map id in a concurrent cache and mirrors it to disk.
 * getOrCreate fills the cache lazily through tryLoadBytes, which tries the canonical file, then
 * the hinted world's legacy file, then the other legacy world folders, and falls back to a zeroed
 * buffer. save, replaceBufferAndSave and saveAllMaps write the canonical file, so data first read
 * from a legacy file is written to the canonical path on its next save. preloadCanonicalFromDisk
 * can seed the cache from canonical files, and evictAndDeleteFile drops the cache entry plus the
 * canonical and legacy copies.
 */
package com.beltevio.paper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Canonical 128×128 paint buffers keyed by map id, persisted under
 * {@code plugin.getDataFolder()/paint_maps/maps/map_&lt;id&gt;.bin}.
 * <p>
 * Legacy files under {@code paint_maps/&lt;worldUuid&gt;/} are read on first access when no canonical file exists,
 * and removed when clearing.
 */
public final class PaperPaintMapBuffers {
    /**
     * One byte per pixel of a 128 by 128 map, so 16,384 bytes; a file of any other length is
     * treated as unusable.
     */
    private static final int MAP_BYTES = 128 * 128;
    /** Folder name under {@code paint_maps/} for maps not tied to a single world folder. */
    private static final String CANON_MAPS_DIR = "maps";
    /**
     * Matches names like map_42.bin and captures the decimal id; names of negative ids contain a
     * minus sign and do not match, so preload skips them.
     */
    private static final Pattern MAP_FILE = Pattern.compile("^map_(\\d+)\\.bin$");

    /**
     * Live buffers; the arrays are handed out and changed in place, so each entry's array identity
     * matters to holders.
     */
    private final ConcurrentHashMap<Integer, byte[]> byMapId = new ConcurrentHashMap<>();
    /**
     * Records the last non-null world passed to getOrCreate for each id.
     */
    private final ConcurrentHashMap<Integer, UUID> mapIdToWorldUid = new ConcurrentHashMap<>();

    /**
     * World hint is used to look up legacy per-world files; may be null.
     */
    public byte[] getOrCreate(Plugin plugin, World world, int mapId) {
        // compute runs per key atomically, so concurrent first calls for the same id load from
        // disk once and share one array.
        byte[] buf = byMapId.compute(mapId, (id, existing) -> {
            if (existing != null) return existing;
            byte[] loaded = tryLoadBytes(plugin, world, id);
            if (loaded != null) return loaded;
            byte[] blank = new byte[MAP_BYTES];
            Arrays.fill(blank, (byte) 0);
            return blank;
        });
        // Updated after compute, so a null world leaves any earlier association for this id in
        // place.
        if (world != null) {
            mapIdToWorldUid.put(mapId, world.getUID());
        }
        return buf;
    }

    /** Persists using canonical layout (world hint ignored). */
    public void save(Plugin plugin, World world, int mapId) {
        save(plugin, mapId);
    }

    public void save(Plugin plugin, int mapId) {
        byte[] buf = byMapId.get(mapId);
        // Ids that were never loaded or were already removed write nothing.
        if (buf == null) return;
        Path file = canonicalMapFile(plugin, mapId);
        try {
            // Creates paint_maps/maps on the first save.
            Files.createDirectories(file.getParent());
            // TRUNCATE_EXISTING keeps an older, longer file from leaving trailing bytes; cached
            // buffers are 16,384 bytes.
            try (FileChannel ch = FileChannel.open(
                    file,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
            )) {
                ch.write(ByteBuffer.wrap(buf));
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Drops only the cache entries; files on disk stay and are reloaded by the next getOrCreate.
     */
    public void remove(int mapId) {
        byMapId.remove(mapId);
        mapIdToWorldUid.remove(mapId);
    }

    /**
     * Returns a copy of the 16k buffer.
     */
    public byte[] cloneBufferSnapshot(Plugin plugin, World world, int mapId) {
        byte[] src = getOrCreate(plugin, world, mapId);
        // A copy, so the caller's snapshot stays fixed while the live buffer keeps changing.
        return Arrays.copyOf(src, MAP_BYTES);
    }

    /**
     * Replaces buffer contents in-place and persists.
     *
     * @throws IllegalArgumentException when {@code snapshot} is null or {@code snapshot.length != 16384}
     */
    public void replaceBufferAndSave(Plugin plugin, World world, int mapId, byte[] snapshot) {
        if (snapshot == null || snapshot.length != MAP_BYTES) {
            throw new IllegalArgumentException("expected " + MAP_BYTES + " bytes");
        }
        // Copies into the existing array instead of replacing the map entry, so anyone holding the
        // array from getOrCreate sees the new pixels.
        byte[] dst = getOrCreate(plugin, world, mapId);
        System.arraycopy(snapshot, 0, dst, 0, MAP_BYTES);
        save(plugin, mapId);
    }

    /** Remove cached bytes + delete saved bytes from disk. */
    public void evictAndDeleteFile(Plugin plugin, World world, int mapId) {
        byMapId.remove(mapId);
        mapIdToWorldUid.remove(mapId);
        try {
            // Deletes the canonical file, then the hinted world's legacy file, then the same name
            // in other legacy folders; the first IOException stops the remaining deletions.
            Files.deleteIfExists(canonicalMapFile(plugin, mapId));
            if (world != null) {
                Files.deleteIfExists(legacyMapFile(plugin, world, mapId));
            }
            deleteLegacyCopiesInAnyWorldFolder(plugin, mapId);
        } catch (IOException ignored) {
        }
    }

    /** Deletes the map's file from every legacy per-world folder. */
    private static void deleteLegacyCopiesInAnyWorldFolder(Plugin plugin, int mapId) throws IOException {
        Path root = plugin.getDataFolder().toPath().resolve("paint_maps");
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> stream = Files.list(root)) {
            for (Path sub : stream.toList()) {
                if (!Files.isDirectory(sub)) continue;
                // Skips the canonical maps folder so only legacy world folders are touched.
                if (CANON_MAPS_DIR.equals(sub.getFileName().toString())) continue;
                Files.deleteIfExists(sub.resolve("map_" + mapId + ".bin"));
            }
        }
    }

    /** Loads all {@code maps/map_*.bin} into memory. */
    public void preloadCanonicalFromDisk(Plugin plugin) {
        Path dir = plugin.getDataFolder().toPath().resolve("paint_maps").resolve(CANON_MAPS_DIR);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path p : stream.toList()) {
                if (!Files.isRegularFile(p)) continue;
                Matcher m = MAP_FILE.matcher(p.getFileName().toString());
                if (!m.matches()) continue;
                int id = Integer.parseInt(m.group(1));
                // computeIfAbsent keeps buffers already in memory, so preloading never overwrites
                // edits; an unreadable or wrong-length file still yields a zeroed entry.
                byMapId.computeIfAbsent(id, k -> {
                    try {
                        byte[] read = Files.readAllBytes(p);
                        if (read.length == MAP_BYTES) return copyBytes(read);
                    } catch (IOException ignored) {
                    }
                    byte[] blank = new byte[MAP_BYTES];
                    Arrays.fill(blank, (byte) 0);
                    return blank;
                });
            }
        } catch (IOException ignored) {
        }
    }

    private static Path canonicalMapFile(Plugin plugin, int mapId) {
        return plugin.getDataFolder().toPath().resolve("paint_maps").resolve(CANON_MAPS_DIR)
                .resolve("map_" + mapId + ".bin");
    }

    private static Path legacyMapFile(Plugin plugin, World world, int mapId) {
        return plugin.getDataFolder().toPath().resolve("paint_maps").resolve(world.getUID().toString())
                .resolve("map_" + mapId + ".bin");
    }

    /**
     * Tries the canonical file, then the legacy file under the hinted world's UUID folder, then
     * each non-canonical subfolder of paint_maps in listing order; the first file of exactly
     * 16,384 bytes wins, and null means none was found.
     */
    private static byte[] tryLoadBytes(Plugin plugin, World worldHint, int mapId) {
        try {
            Path primary = canonicalMapFile(plugin, mapId);
            if (Files.isRegularFile(primary)) {
                byte[] from = Files.readAllBytes(primary);
                if (from.length == MAP_BYTES) return copyBytes(from);
            }
        } catch (IOException ignored) {
        }

        if (worldHint != null) {
            try {
                Path leg = legacyMapFile(plugin, worldHint, mapId);
                if (Files.isRegularFile(leg)) {
                    byte[] from = Files.readAllBytes(leg);
                    if (from.length == MAP_BYTES) return copyBytes(from);
                }
            } catch (IOException ignored) {
            }
        }

        Path root = plugin.getDataFolder().toPath().resolve("paint_maps");
        if (!Files.isDirectory(root)) return null;
        try {
            try (Stream<Path> stream = Files.list(root)) {
                for (Path sub : stream.toList()) {
                    if (!Files.isDirectory(sub)) continue;
                    if (CANON_MAPS_DIR.equals(sub.getFileName().toString())) continue;
                    Path candidate = sub.resolve("map_" + mapId + ".bin");
                    try {
                        if (Files.isRegularFile(candidate)) {
                            byte[] from = Files.readAllBytes(candidate);
                            if (from.length == MAP_BYTES) return copyBytes(from);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Callers pass only arrays already checked to be MAP_BYTES long, so the copy is exact.
     */
    private static byte[] copyBytes(byte[] from) {
        byte[] buf = new byte[MAP_BYTES];
        System.arraycopy(from, 0, buf, 0, MAP_BYTES);
        return buf;
    }

    /** Saves all in-memory maps to disk and forces an OS flush. */
    public void saveAllMaps(Plugin plugin) {
        // Iterates a copy of the ids so concurrent additions or removals do not disturb the loop.
        for (Integer id : new HashSet<>(byMapId.keySet())) {
            save(plugin, id);
            try {
                Path p = canonicalMapFile(plugin, id);
                if (Files.isRegularFile(p)) {
                    // Reopens the file after save has closed its channel and calls force(true) to
                    // push content and metadata to the storage device.
                    try (FileChannel ch = FileChannel.open(p, StandardOpenOption.WRITE)) {
                        ch.force(true);
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }
}
