/*
 * Persists per-block plank state in the persistent data container of the chunk holding the block.
 * It uses four string entries keyed by the block's coordinates: the engine item id, six
 * comma-separated paint map ids, the hitbox entity UUID, and six comma-separated frame entity
 * UUIDs. Each setter and getter rebuilds its key from the block, so reads only find what was
 * written for the same coordinates. Getters treat malformed stored values as absent rather than
 * throwing, while the array setters reject wrong-length input.
 */
package com.beltevio.paper;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Chunk PDC for plank blocks.
 *
 * <p>Stores: custom item id, six paint map ids, per-face frame entity UUIDs, and the hitbox entity UUID.
 */
public final class PaperPlankChunkData {

    private PaperPlankChunkData() {}

    /**
     * Keys embed the absolute block coordinates, so a block at 10, 64, -3 gives plank_10_64_-3.
     * The four prefixes keep the entries of one block apart.
     */
    private static NamespacedKey blockKey(final Plugin plugin, final int x, final int y, final int z) {
        return new NamespacedKey(plugin, "plank_" + x + "_" + y + "_" + z);
    }

    private static NamespacedKey mapsKey(final Plugin plugin, final int x, final int y, final int z) {
        return new NamespacedKey(plugin, "plankmaps_" + x + "_" + y + "_" + z);
    }

    private static NamespacedKey hitboxKey(final Plugin plugin, final int x, final int y, final int z) {
        return new NamespacedKey(plugin, "plankhit_" + x + "_" + y + "_" + z);
    }

    private static NamespacedKey framesKey(final Plugin plugin, final int x, final int y, final int z) {
        return new NamespacedKey(plugin, "plankfrm_" + x + "_" + y + "_" + z);
    }

    public static void setEngineBlockId(
            final Plugin plugin, final Block block, final String engineItemId) {
        final Chunk chunk = block.getChunk();
        final NamespacedKey key = blockKey(plugin, block.getX(), block.getY(), block.getZ());
        chunk.getPersistentDataContainer().set(key, PersistentDataType.STRING, engineItemId);
    }

    /**
     * Removes all four entries for the block, so later reads return null or the empty defaults.
     */
    public static void clearIfPresent(final Plugin plugin, final Block block) {
        final Chunk chunk = block.getChunk();
        final int x = block.getX();
        final int y = block.getY();
        final int z = block.getZ();
        chunk.getPersistentDataContainer().remove(blockKey(plugin, x, y, z));
        chunk.getPersistentDataContainer().remove(mapsKey(plugin, x, y, z));
        chunk.getPersistentDataContainer().remove(hitboxKey(plugin, x, y, z));
        chunk.getPersistentDataContainer().remove(framesKey(plugin, x, y, z));
    }

    public static @Nullable String getEngineBlockId(final Plugin plugin, final Block block) {
        final Chunk chunk = block.getChunk();
        final NamespacedKey key = blockKey(plugin, block.getX(), block.getY(), block.getZ());
        return chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    public static boolean isTrackedPaintablePlank(final Plugin plugin, final Block block) {
        final String id = getEngineBlockId(plugin, block);
        // Uses the same naming filter as the item conversion: the stored id must contain
        // paintable_ and end with _plank.
        return id != null && id.contains("paintable_") && id.endsWith("_plank");
    }

    public static void setPaintMapIds(
            final Plugin plugin, final Block block, final int[] mapIds) {
        // Exactly six ids are required, one per face index of PaperPaintablePlankFaces.ORDER. For
        // example, {3,4,5,6,7,8} is stored as the text 3,4,5,6,7,8.
        if (mapIds == null || mapIds.length != 6) {
            throw new IllegalArgumentException("expected 6 map ids");
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(mapIds[i]);
        }
        final Chunk chunk = block.getChunk();
        chunk.getPersistentDataContainer().set(mapsKey(plugin, block.getX(), block.getY(), block.getZ()),
                PersistentDataType.STRING,
                sb.toString());
    }

    public static int @Nullable [] getPaintMapIds(final Plugin plugin, final Block block) {
        final Chunk chunk = block.getChunk();
        final String s = chunk.getPersistentDataContainer().get(
                mapsKey(plugin, block.getX(), block.getY(), block.getZ()),
                PersistentDataType.STRING);
        if (s == null || s.isBlank()) {
            return null;
        }
        // The -1 limit keeps trailing empty fields. So 1,2,3,4,5, splits into six parts, then
        // fails parsing on the empty last one and yields null instead of a shifted array.
        final String[] parts = s.split(",", -1);
        if (parts.length != 6) {
            return null;
        }
        final int[] out = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Surrounding whitespace is tolerated, but any non-numeric part makes the whole
                // result null.
                out[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    public static void setHitboxEntityUuid(
            final Plugin plugin, final Block block, final UUID uuid) {
        final Chunk chunk = block.getChunk();
        chunk.getPersistentDataContainer().set(hitboxKey(plugin, block.getX(), block.getY(), block.getZ()),
                PersistentDataType.STRING, uuid.toString().toLowerCase(Locale.ROOT));
    }

    public static @Nullable UUID getHitboxEntityUuid(final Plugin plugin, final Block block) {
        final Chunk chunk = block.getChunk();
        final String s = chunk.getPersistentDataContainer().get(
                hitboxKey(plugin, block.getX(), block.getY(), block.getZ()),
                PersistentDataType.STRING);
        if (s == null || s.isBlank()) {
            return null;
        }
        // A stored string that is not a valid UUID is reported as absent instead of throwing.
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void removeHitboxEntityUuid(final Plugin plugin, final Block block) {
        final Chunk chunk = block.getChunk();
        chunk.getPersistentDataContainer().remove(hitboxKey(plugin, block.getX(), block.getY(), block.getZ()));
    }

    /**
     * Persists the frame entity UUID for one face.
     *
     * @param faceIndex 0..5 matching {@link PaperPaintablePlankFaces#ORDER}
     * @param uuid      frame entity UUID, or null to clear the face
     */
    public static void setFrameUuid(
            final Plugin plugin, final Block block, final int faceIndex, final UUID uuid) {
        if (faceIndex < 0 || faceIndex >= 6) {
            throw new IllegalArgumentException("faceIndex");
        }
        // This is a read-modify-write of the shared frames entry: the other five faces keep their
        // stored values. If the stored string was missing or did not split into six parts, those
        // faces are reset to empty.
        final String[] arr = getFrameUuidStrings(plugin, block);
        arr[faceIndex] = uuid == null ? "" : uuid.toString().toLowerCase(Locale.ROOT);
        setFrameUuidStrings(plugin, block, arr);
    }

    public static @Nullable UUID getFrameUuid(final Plugin plugin, final Block block, final int faceIndex) {
        if (faceIndex < 0 || faceIndex >= 6) {
            // Unlike setFrameUuid, an out-of-range index here returns null instead of throwing.
            return null;
        }
        final String[] arr = getFrameUuidStrings(plugin, block);
        final String s = arr[faceIndex];
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void clearFrameUuids(final Plugin plugin, final Block block) {
        final Chunk chunk = block.getChunk();
        chunk.getPersistentDataContainer().remove(framesKey(plugin, block.getX(), block.getY(), block.getZ()));
    }

    private static String[] getFrameUuidStrings(final Plugin plugin, final Block block) {
        final Chunk chunk = block.getChunk();
        final String s = chunk.getPersistentDataContainer().get(
                framesKey(plugin, block.getX(), block.getY(), block.getZ()),
                PersistentDataType.STRING);
        // Empty strings mark faces without a frame; this default is returned whenever nothing
        // usable is stored.
        final String[] arr = {"", "", "", "", "", ""};
        if (s == null || s.isBlank()) {
            return arr;
        }
        final String[] parts = s.split(",", -1);
        if (parts.length != 6) {
            return arr;
        }
        for (int i = 0; i < 6; i++) {
            // Values are trimmed and lowercased, matching the form setFrameUuidStrings writes.
            arr[i] = parts[i] == null ? "" : parts[i].trim().toLowerCase(Locale.ROOT);
        }
        return arr;
    }

    private static void setFrameUuidStrings(
            final Plugin plugin, final Block block, final String[] arr) {
        if (arr == null || arr.length != 6) {
            throw new IllegalArgumentException("expected 6 frame uuids");
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Null slots are written as empty fields, so the stored value always has six fields. A
            // single frame on face 2 gives two leading commas, the UUID, then three trailing
            // commas.
            sb.append(arr[i] == null ? "" : arr[i].trim().toLowerCase(Locale.ROOT));
        }
        final Chunk chunk = block.getChunk();
        chunk.getPersistentDataContainer().set(
                framesKey(plugin, block.getX(), block.getY(), block.getZ()), PersistentDataType.STRING, sb.toString());
    }
}
