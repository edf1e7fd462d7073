package com.beltevio.paper;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Translates a small subset of "real" Bukkit blocks into innocuous vanilla blocks
 * for Bedrock clients.
 */
public final class PaperBedrockProxyBlockMapper {

    /**
     * Owns the namespace for every key built in proxyBlockData.
     */
    private final Plugin plugin;

    public PaperBedrockProxyBlockMapper(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * If the viewer is Bedrock and we have recorded proxy intent for the block, return a decoy {@link BlockData}.
     * Otherwise return null (caller should draw real server {@link Block#getBlockData()}).
     */
    @Nullable
    public BlockData overrideBlockData(Player viewer, Block at) {
        // A null result here means the caller draws the real server block.
        if (viewer == null || at == null) return null;
        if (!PaperBedrockPlayers.isBedrock(viewer)) return null;
        // The Bedrock check lives only here; proxyBlockData itself answers for any viewer.
        return proxyBlockData(at);
    }

    private static String describeBlockDataBrief(BlockData bd) {
        if (bd == null) return "null";
        try {
            return bd.getAsString(false);
        } catch (Throwable t) {
            return bd.getMaterial().name();
        }
    }

    /**
     * Server-truth decoy {@link BlockData} for proxy-marked blocks.
     */
    @Nullable
    public BlockData proxyBlockData(Block at) {
        if (at == null) return null;
        Chunk chunk = at.getChunk();
        int x = at.getX();
        int y = at.getY();
        int z = at.getZ();
        // Coordinates keep their sign, so the block at (10, 64, -3) uses the key "tbl_10_64_-3".
        String tblKeyStr = "tbl_" + x + "_" + y + "_" + z;
        NamespacedKey tblKey = new NamespacedKey(plugin, tblKeyStr);
        String tblPayload = chunk.getPersistentDataContainer().get(tblKey, PersistentDataType.STRING);
        if (tblPayload == null) tblPayload = lookupAnyNamespace(chunk, tblKeyStr);
        if (tblPayload != null) {
            TableData td = decodeTableData(tblPayload);
            // decodeTableData rejects only a blank payload, so a present but blank record still
            // gets a decoy, the "squid" one facing NORTH.
            if (td != null) return noteBlockForCraftingTable(td.variant, td.facing);
            warnDecodeOncePerSecond("tbl", x, y, z, tblPayload);
            return noteBlockForCraftingTable("squid", BlockFace.NORTH);
        }
        String furKeyStr = "fur_" + x + "_" + y + "_" + z;
        NamespacedKey furKey = new NamespacedKey(plugin, furKeyStr);
        String furPayload = chunk.getPersistentDataContainer().get(furKey, PersistentDataType.STRING);
        if (furPayload == null) furPayload = lookupAnyNamespace(chunk, furKeyStr);
        if (furPayload != null) {
            FurnaceViewData fd = decodeFurnaceViewData(furPayload);
            // Decoding fails when the payload does not split into 10 or 11 pipe-separated fields
            // or when field 3 is not an integer; the fallback is then an unlit "squid" furnace
            // facing NORTH.
            if (fd != null) return noteBlockForFurnace(fd.variantKey, fd.facing, fd.lit);
            warnDecodeOncePerSecond("fur", x, y, z, furPayload);
            return noteBlockForFurnace("squid", BlockFace.NORTH, false);
        }
        // Neither record exists, so the real block is shown.
        return null;
    }

    @Nullable
    private String lookupAnyNamespace(Chunk chunk, String rawKey) {
        try {
            // The first key whose path matches and holds a string wins, in whatever order getKeys
            // yields them; any exception during the scan ends it with null.
            for (NamespacedKey nk : chunk.getPersistentDataContainer().getKeys()) {
                if (nk == null) continue;
                if (!rawKey.equals(nk.getKey())) continue;
                String s = chunk.getPersistentDataContainer().get(nk, PersistentDataType.STRING);
                if (s != null) return s;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private void maybeProbeOncePerSecond(
        Player viewer,
        Block at,
        Chunk chunk,
        String tblKeyStr,
        String furKeyStr
    ) {
        // no-op
    }

    private void warnDecodeOncePerSecond(String kind, int x, int y, int z, String payload) {
        // no-op
    }

    private record TableData(String variant, BlockFace facing) {}

    @Nullable
    private static TableData decodeTableData(String payload) {
        if (payload == null || payload.isBlank()) return null;
        // A payload without a pipe is only a variant: " Royal " becomes "royal" facing NORTH.
        if (!payload.contains("|")) {
            String v = payload.trim().toLowerCase(Locale.ROOT);
            return new TableData(v, BlockFace.NORTH);
        }
        // The -1 limit keeps empty trailing fields, so "paper|" yields an empty facing; valueOf
        // then throws and NORTH is kept.
        String[] parts = payload.split("\\|", -1);
        String v = parts[0].trim().toLowerCase(Locale.ROOT);
        BlockFace facing = BlockFace.NORTH;
        if (parts.length > 1) {
            try {
                BlockFace pf = BlockFace.valueOf(parts[1].trim().toUpperCase(Locale.ROOT));
                // Only horizontal faces are accepted; a parsed "UP" or "DOWN" leaves NORTH.
                if (pf == BlockFace.NORTH || pf == BlockFace.EAST || pf == BlockFace.SOUTH || pf == BlockFace.WEST) {
                    facing = pf;
                }
            } catch (IllegalArgumentException ignored) {
                // keep default
            }
        }
        return new TableData(v, facing);
    }

    private record FurnaceViewData(String variantKey, BlockFace facing, boolean lit) {}

    @Nullable
    private static FurnaceViewData decodeFurnaceViewData(String payload) {
        if (payload == null || payload.isBlank()) return null;
        String[] p = payload.split("\\|", -1);
        if (p.length != 10 && p.length != 11) return null;
        try {
            String variant = p[0] == null ? "" : p[0].trim().toLowerCase(Locale.ROOT);
            BlockFace facing = BlockFace.NORTH;
            try {
                BlockFace pf = BlockFace.valueOf(p[1].trim().toUpperCase(Locale.ROOT));
                if (pf == BlockFace.NORTH || pf == BlockFace.EAST || pf == BlockFace.SOUTH || pf == BlockFace.WEST) {
                    facing = pf;
                }
            } catch (Throwable ignored) {
                // keep default
            }
            // Only fields 0, 1 and 3 are read; a burn time above zero marks the furnace lit, so
            // "squid|EAST|a|200|…" with 10 fields decodes as lit.
            int burnTime = Integer.parseInt(p[3]);
            boolean lit = burnTime > 0;
            return new FurnaceViewData(variant, facing, lit);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static BlockData noteBlockForCraftingTable(String variantKey, BlockFace facing) {
        // "royal" and "paper" each map to one fixed state regardless of facing; any other variant,
        // unknown ones included, uses the facing-dependent "squid" states.
        String v = variantKey == null ? "squid" : variantKey.trim().toLowerCase(Locale.ROOT);
        if ("royal".equals(v)) {
            return safeCreateNoteBlockData(
                "minecraft:note_block[" + PaperBedrockProxyNoteStates.craftingTableRoyal() + "]"
            );
        }
        if ("paper".equals(v)) {
            return safeCreateNoteBlockData(
                "minecraft:note_block[" + PaperBedrockProxyNoteStates.craftingTablePaper() + "]"
            );
        }
        return safeCreateNoteBlockData(
            "minecraft:note_block[" + PaperBedrockProxyNoteStates.craftingTableSquidFacing(facing) + "]"
        );
    }

    private static BlockData noteBlockForFurnace(String variantKey, BlockFace facing, boolean lit) {
        // Example: variant "paper", EAST, lit gives index 2*8 + 1 + 4 = 21, which becomes note 13
        // with powered=true.
        return safeCreateNoteBlockData(
            "minecraft:note_block[" + PaperBedrockProxyNoteStates.furnaceState(variantKey, facing, lit) + "]"
        );
    }

    private static BlockData safeCreateNoteBlockData(String state) {
        try {
            // If the state string fails to parse, a plain harp note 0 block is tried, and if that
            // also fails, the material's default BlockData is returned, so the result is never
            // null.
            return Bukkit.createBlockData(state);
        } catch (Throwable t) {
            tryWarnBadBlockData(state, t);
            try {
                return Bukkit.createBlockData(
                    "minecraft:note_block[instrument=harp,note=0,powered=false]"
                );
            } catch (Throwable ignored) {
                return Material.NOTE_BLOCK.createBlockData();
            }
        }
    }

    private static void tryWarnBadBlockData(String state, Throwable t) {
        // no-op
    }
}
