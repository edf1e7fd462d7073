/*
 * Keeps paintable planks working on a Paper server: each tracked plank block gets six map ids, one
 * per face. Each id is backed by a 16384-byte pixel buffer held in memory, loaded lazily from
 * paintmaps/<id>.bin and written back by saveAllMaps. Each plank also gets invisible fixed item
 * frames holding those maps in the six neighbouring cells, plus an Interaction hitbox, all linked
 * to the block through chunk persistent data (PaperPlankChunkData). A per-tick task and the
 * right-click handlers sample where a dye-holding player looks into the shared
 * PaintSessionManager. startDrawing flushes the recorded PaintCommands, which drawLineAcrossBlocks
 * rasterises into the buffers before map packets go to nearby players; the nested renderer copies
 * a buffer onto the map canvas. Chunk loads and full scans rebuild each plank's runtime, or turn
 * it back into a vanilla block when shouldDisablePaintablePlanks() is true, and the break, burn
 * and explosion handlers remove its entities and chunk data.
 */
package com.beltevio.paper;

import com.beltevio.engineapi.CustomBlock;
import com.beltevio.engineapi.math.BlockPos3i;
import com.beltevio.engineapi.math.Face;
import com.beltevio.engineapi.paint.DyeMapPalette;
import com.beltevio.engineapi.paint.PaintCommand;
import com.beltevio.engineapi.paint.PaintablePlankRayHit;
import com.beltevio.enginecore.BlockRegistry;
import com.beltevio.enginecore.PaintablePlankBlock;
import com.beltevio.enginecore.map.MapRaster;
import com.beltevio.enginecore.painttablet.PaintSessionManager;
import com.beltevio.enginecore.painttablet.PaintTabletStrokeRouting;
import com.beltevio.enginecore.painttablet.PaintablePlankRecording;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.SoundGroup;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Paper implementation of paint plank logic (item frames + entities + chunk PDC + map buffers).
 */
public final class PaperPaintablePlankManager implements Listener {

    /**
     * One session store for all instances, shared by the tick task, startDrawing and both record
     * methods; it holds per-player paint-input ticks and stroke state.
     */
    private static final PaintSessionManager SESSIONS = new PaintSessionManager(8);
    /**
     * Player id to the world game time of the last hitbox right-click that was acted on;
     * shouldProcessVirtualInteract reads and updates it to drop repeats within one tick.
     */
    private static final Map<UUID, Long> LAST_VIRTUAL_INTERACT_TICK = new HashMap<>();

    private final Plugin plugin;
    private final File paintMapDir;

    /**
     * Block key to the server tick of the last ensurePlankRuntime pass for that block; a repeat
     * call within 20 ticks of this stamp returns early unless the throttle is bypassed.
     */
    private final ConcurrentHashMap<Long, Integer> lastEnsureRuntimeTickByBlock = new ConcurrentHashMap<>();
    /**
     * Map id to its live 128x128 pixel buffer (16384 bytes, row-major). Drawing mutates these
     * arrays in place and the renderer reads the same arrays, so a change shows on the next render
     * without copying.
     */
    private final ConcurrentHashMap<Integer, byte[]> paintMapBuffers = new ConcurrentHashMap<>();
    /**
     * Ids whose buffers changed since they were last written; saveAllMaps drains it per id on a
     * successful write.
     */
    private final Set<Integer> dirtyPaintMaps = ConcurrentHashMap.newKeySet();

    /**
     * Delay before the single retry made whenever Bukkit.getMap has no view for an id yet; a view
     * still missing after this delay is not retried again.
     */
    private static final int MAP_VIEW_LOAD_RETRY_INTERVAL_TICKS = 5;
    /** Extra blocks added to the view distance when choosing which players receive map packets. */
    private static final int MAP_PACKET_EXTRA_BLOCKS = 64;

    public PaperPaintablePlankManager(Plugin plugin) {
        this.plugin = plugin;
        // The directory is not created here; saveAllMaps and paintBufferForMap create it on first
        // use.
        this.paintMapDir = new File(plugin.getDataFolder(), "paintmaps");
    }

    public void startTickTask() {
        // Runs every tick, starting one tick after scheduling, for as long as the plugin is
        // enabled.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            int tick = Bukkit.getCurrentTick();
            // Pruning happens before the disabled check, so old sessions still expire while
            // painting is turned off.
            SESSIONS.pruneInactive(tick);
            if (PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
                return;
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Actively using a dye refreshes the player's input tick; sampling then continues
                // while that input is under 20 ticks old or a stroke continuation is active, which
                // lets a stroke last through short gaps in item use.
                boolean using = isUsingMainHandDye(p);
                if (using) {
                    SESSIONS.markPaintInput(p.getUniqueId(), tick);
                }
                boolean recent = SESSIONS.isRecentPaintInput(p.getUniqueId(), tick, 20);
                boolean continuation = SESSIONS.isPaperStrokeContinuationActive(p.getUniqueId());
                if (using || recent || continuation) {
                    recordViewRaycastTick(p);
                } else {
                    // A player with none of the three conditions loses any half-built stroke, so
                    // the next paint input starts a fresh one.
                    SESSIONS.abandonStroke(p.getUniqueId());
                }
            }
        }, 1L, 1L);
    }

    /**
     * Writes each dirty buffer to paintmaps/<id>.bin. Buffers shorter than 16384 bytes are
     * skipped. An id leaves the dirty set once its file is written; one whose write fails stays
     * dirty for the next save, and the others are still written.
     */
    public void saveAllMaps() {
        // If the directory cannot be created, nothing is written and every id stays dirty for the
        // next call.
        if (!paintMapDir.exists() && !paintMapDir.mkdirs()) {
            return;
        }
        // The key set is concurrent, so removing the current id during the loop is allowed and the
        // loop sees a consistent enough view.
        for (int mapId : dirtyPaintMaps) {
            byte[] buf = paintMapBuffers.get(mapId);
            // 16384 is 128 * 128, one byte per map pixel; a shorter buffer cannot fill a canvas.
            if (buf == null || buf.length < 16384) {
                continue;
            }
            try {
                Files.write(new File(paintMapDir, mapId + ".bin").toPath(), buf);
                dirtyPaintMaps.remove(mapId);
            } catch (Throwable ignored) {
            }
        }
    }

    private void markPaintMapDirty(int mapId) {
        dirtyPaintMaps.add(mapId);
    }

    /**
     * Returns the live buffer for an id, creating it at most once per id through computeIfAbsent:
     * the saved file is used when it holds at least 16384 bytes, otherwise a zero-filled array is
     * used. A read error also gives a zero-filled array. The new buffer is not marked dirty, so a
     * blank one is not written until something draws on it.
     */
    private byte[] paintBufferForMap(int mapId) {
        return paintMapBuffers.computeIfAbsent(mapId, id -> {
            try {
                if (!paintMapDir.exists() && !paintMapDir.mkdirs()) {
                    return new byte[16384];
                }
                File f = new File(paintMapDir, id + ".bin");
                if (f.isFile()) {
                    byte[] b = Files.readAllBytes(f.toPath());
                    // A longer file is kept whole; the renderer and the remap snapshot read only
                    // the first 16384 bytes.
                    if (b != null && b.length >= 16384) {
                        return b;
                    }
                }
            } catch (Throwable ignored) {
            }
            return new byte[16384];
        });
    }

    /**
     * Sends every map of the tracked planks around a player. Chunks within view+4 of the player's
     * chunk are scanned as a square, and only planks whose centre lies within the packet radius
     * qualify. Example: view distance 10 gives a 14-chunk radius, so 29 x 29 chunk positions are
     * checked against a radius of 10*16+64 = 224 blocks.
     */
    public void resendNearbyMapBuffers(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            return;
        }
        World world = player.getWorld();
        int view = world.getViewDistance();
        int pcx = player.getLocation().getBlockX() >> 4;
        int pcz = player.getLocation().getBlockZ() >> 4;
        int radiusChunks = Math.max(1, view + 4);
        Location pLoc = player.getLocation();
        double r2 = mapPacketRadiusSq(world);
        for (int dcx = -radiusChunks; dcx <= radiusChunks; dcx++) {
            for (int dcz = -radiusChunks; dcz <= radiusChunks; dcz++) {
                int cx = pcx + dcx;
                int cz = pcz + dcz;
                // Unloaded chunks are skipped, so this scan never loads a chunk.
                if (!world.isChunkLoaded(cx, cz)) {
                    continue;
                }
                Chunk chunk = world.getChunkAt(cx, cz);
                for (NamespacedKey nk : chunk.getPersistentDataContainer().getKeys()) {
                    if (!nk.getNamespace().equalsIgnoreCase(plugin.getName())) {
                        continue;
                    }
                    String k = nk.getKey();
                    // Only keys of the form plank_<x>_<y>_<z> in this plugin's namespace pass.
                    // Example: "plank_-5_64_-3" leaves "-5_64_-3", which splits into three
                    // parsable parts.
                    if (!k.startsWith("plank_") || k.startsWith("plankmaps_") || k.startsWith("plankhit_")) {
                        continue;
                    }
                    String rest = k.substring("plank_".length());
                    // The -1 limit keeps trailing empty parts, so "plank_1_2_" yields three parts
                    // whose empty third fails parsing rather than two parts.
                    String[] parts = rest.split("_", -1);
                    if (parts.length != 3) {
                        continue;
                    }
                    int x;
                    int y;
                    int z;
                    try {
                        x = Integer.parseInt(parts[0]);
                        y = Integer.parseInt(parts[1]);
                        z = Integer.parseInt(parts[2]);
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    Block b = world.getBlockAt(x, y, z);
                    // A key alone is not enough; the block must still be a tracked plank.
                    if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
                        continue;
                    }
                    Location center = b.getLocation().add(0.5, 0.5, 0.5);
                    if (center.distanceSquared(pLoc) > r2) {
                        continue;
                    }
                    int[] ids = PaperPlankChunkData.getPaintMapIds(plugin, b);
                    // Exactly six ids, one per face, are required before any map is sent.
                    if (ids == null || ids.length != 6) {
                        continue;
                    }
                    for (int mapId : ids) {
                        MapView mv = Bukkit.getMap(mapId);
                        if (mv != null) {
                            player.sendMap(mv);
                        } else {
                            // A view not loaded yet gets one delayed resend, skipped if the player
                            // has left by then.
                            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                if (!player.isOnline()) {
                                    return;
                                }
                                MapView later = Bukkit.getMap(mapId);
                                if (later != null) {
                                    player.sendMap(later);
                                }
                            }, MAP_VIEW_LOAD_RETRY_INTERVAL_TICKS);
                        }
                    }
                }
            }
        }
    }

    public void ensurePlankRuntime(Block block) {
        // Default entry point, with the 20-tick per-block throttle applied.
        ensurePlankRuntime(block, false);
    }

    /**
     * Repair map canvas, frames, and hitbox if something removed them.
     *
     * @param bypassThrottle when true, rebuild even if called again within 20 ticks.
     */
    public void ensurePlankRuntime(Block block, boolean bypassThrottle) {
        // The throttle applies only while planks are enabled. Example: a pass at tick 100 makes a
        // call at tick 115 return (15 < 20), while a call at tick 120 proceeds. A bypassing call
        // still stamps the current tick, which throttles later normal calls.
        if (!PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            int now = Bukkit.getCurrentTick();
            long bkey = block.getBlockKey();
            if (!bypassThrottle) {
                Integer last = lastEnsureRuntimeTickByBlock.get(bkey);
                if (last != null && now - last < 20) {
                    return;
                }
            }
            lastEnsureRuntimeTickByBlock.put(bkey, now);
        }
        // While planks are disabled, a tracked plank is converted back to its vanilla block
        // instead of being repaired.
        if (PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            if (PaperPlankChunkData.isTrackedPaintablePlank(plugin, block)) {
                migratePaintablePlankToVanilla(block);
            }
            return;
        }
        if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, block)) {
            return;
        }
        World world = block.getWorld();
        Location mapPacketCenter = block.getLocation().clone().add(0.5, 0.5, 0.5);
        int[] mapIds = PaperPlankChunkData.getPaintMapIds(plugin, block);
        // If any face's view is missing or in another world, all six ids are replaced first and
        // then re-read, because the remap rewrites the stored ids.
        if (mapIds != null && mapIds.length == 6 && paintMapsNeedRemap(world, mapIds)) {
            performRemapStalePaintMaps(block);
            mapIds = PaperPlankChunkData.getPaintMapIds(plugin, block);
        }
        // Missing or malformed ids get six fresh blank maps, stored before the frames are built so
        // ensureFrame and cleanupEntities see them.
        if (mapIds == null || mapIds.length != 6) {
            mapIds = createMapsForBlock(world, block);
            PaperPlankChunkData.setPaintMapIds(plugin, block, mapIds);
        }
        for (int i = 0; i < mapIds.length; i++) {
            // Each existing view is re-centred on this block and gets the buffer renderer once.
            ensureMapViewPaintRenderer(world, block, mapIds[i]);
        }
        // Push buffer contents to nearby clients right away.
        broadcastMapBuffersToPlayers(world, mapPacketCenter, mapIds);
        // PaperPaintablePlankFaces.indexOf maps each face to its slot in mapIds, so the frame on a
        // face always carries the id drawn for that face.
        for (BlockFace face : PaperPaintablePlankFaces.ORDER) {
            int idx = PaperPaintablePlankFaces.indexOf(face);
            ensureFrame(world, block, face, mapIds[idx]);
        }
        ensureInteractionHitbox(block);
        // Packets are sent again now that the frames exist, then on the next tick and five ticks
        // later through scheduleMapBufferRefresh, so the same maps go out four times in all.
        broadcastMapBuffersToPlayers(world, mapPacketCenter, mapIds);
        scheduleMapBufferRefresh(world, mapPacketCenter, mapIds);
    }

    /**
     * Copies the world id, the centre and the ids so the queued tasks work on fixed values. The
     * world is looked up again by UID, so a world unloaded in the meantime is skipped.
     */
    private void scheduleMapBufferRefresh(World world, Location mapPacketCenter, int[] mapIds) {
        UUID worldUid = world.getUID();
        Location centerCopy = mapPacketCenter.clone();
        int[] idsCopy = Arrays.copyOf(mapIds, mapIds.length);
        Bukkit.getScheduler().runTask(plugin, () -> {
            World w = Bukkit.getWorld(worldUid);
            if (w == null) {
                return;
            }
            broadcastMapBuffersToPlayers(w, centerCopy, idsCopy);
        });
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World w = Bukkit.getWorld(worldUid);
            if (w == null) {
                return;
            }
            broadcastMapBuffersToPlayers(w, centerCopy, idsCopy);
        }, MAP_VIEW_LOAD_RETRY_INTERVAL_TICKS);
    }

    /**
     * When a face's map is missing or belongs to another world, replace each face's map id with
     * a fresh {@link MapView} in the current world, preserving pixel data in memory (and on disk via new ids).
     */
    private void performRemapStalePaintMaps(Block block) {
        World world = block.getWorld();
        int[] oldIds = PaperPlankChunkData.getPaintMapIds(plugin, block);
        if (oldIds == null || oldIds.length != 6) {
            return;
        }
        // Repeats the staleness check, so a call when every view is current changes nothing.
        if (!paintMapsNeedRemap(world, oldIds)) {
            return;
        }
        // Old frames and the hitbox hold the old ids, so they are removed; the caller's later
        // ensureFrame and ensureInteractionHitbox create replacements.
        cleanupEntities(block);
        byte[][] snapshots = new byte[6][];
        for (int i = 0; i < 6; i++) {
            byte[] colors = paintBufferForMap(oldIds[i]);
            // Arrays.copyOf pads a short buffer with zeros and cuts a long one, so each snapshot
            // is exactly 16384 bytes.
            snapshots[i] = Arrays.copyOf(colors, 16384);
        }
        int[] newIds = new int[6];
        // All six faces get new ids even when only one was stale, which keeps the six ids created
        // together in one world.
        for (int i = 0; i < 6; i++) {
            MapView mv = Bukkit.createMap(world);
            mv.setScale(MapView.Scale.CLOSEST);
            mv.setWorld(world);
            mv.setCenterX(block.getX());
            mv.setCenterZ(block.getZ());
            mv.setTrackingPosition(false);
            mv.setUnlimitedTracking(false);
            int id = mv.getId();
            newIds[i] = id;
            // The new buffer is marked dirty so saveAllMaps writes the copied pixels under the new
            // id; the old id's buffer and file are left as they are.
            paintMapBuffers.put(id, Arrays.copyOf(snapshots[i], 16384));
            markPaintMapDirty(id);
        }
        PaperPlankChunkData.setPaintMapIds(plugin, block, newIds);
    }

    /**
     * True when any id has no loaded view, or its view names a different world; a view whose world
     * is null counts as current.
     */
    private static boolean paintMapsNeedRemap(World world, int[] ids) {
        for (int id : ids) {
            MapView mv = Bukkit.getMap(id);
            if (mv == null) {
                return true;
            }
            World mw = mv.getWorld();
            if (mw != null && !mw.getUID().equals(world.getUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing view is left alone. An existing one is re-pointed at this block with tracking off,
     * and the renderer is added only when no PaintablePlankSavedDataRenderer is present, so
     * repeated calls do not stack renderers.
     */
    private void ensureMapViewPaintRenderer(World world, Block block, int mapId) {
        MapView mv = Bukkit.getMap(mapId);
        if (mv == null) {
            return;
        }
        mv.setScale(MapView.Scale.CLOSEST);
        mv.setWorld(world);
        mv.setCenterX(block.getX());
        mv.setCenterZ(block.getZ());
        mv.setTrackingPosition(false);
        mv.setUnlimitedTracking(false);
        boolean hasOurRenderer = false;
        for (MapRenderer r : mv.getRenderers()) {
            if (r instanceof PaintablePlankSavedDataRenderer) {
                hasOurRenderer = true;
                break;
            }
        }
        if (!hasOurRenderer) {
            mv.addRenderer(new PaintablePlankSavedDataRenderer());
        }
    }

    private static double mapPacketRadiusSq(World world) {
        // Example: view distance 10 gives r = 10*16 + 64 = 224 blocks and returns 50176. Comparing
        // squared distances avoids a square root per player.
        int r = world.getViewDistance() * 16 + MAP_PACKET_EXTRA_BLOCKS;
        return (double) r * r;
    }

    private void broadcastMapBuffersToPlayers(World world, Location center, int[] mapIds) {
        // A centre in another world, or in no world, sends nothing.
        if (center.getWorld() == null || !center.getWorld().equals(world)) {
            return;
        }
        double r2 = mapPacketRadiusSq(world);
        for (int mapId : mapIds) {
            MapView mv = Bukkit.getMap(mapId);
            if (mv == null) {
                // The retry recomputes the radius for the centre's world and sends only if the
                // view has appeared by then.
                Location centerCopy = center.clone();
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    MapView later = Bukkit.getMap(mapId);
                    World w = centerCopy.getWorld();
                    if (later == null || w == null) {
                        return;
                    }
                    double r2Later = mapPacketRadiusSq(w);
                    for (Player p : w.getPlayers()) {
                        if (p.getLocation().distanceSquared(centerCopy) <= r2Later) {
                            p.sendMap(later);
                        }
                    }
                }, MAP_VIEW_LOAD_RETRY_INTERVAL_TICKS);
                continue;
            }
            for (Player p : world.getPlayers()) {
                if (p.getLocation().distanceSquared(center) <= r2) {
                    p.sendMap(mv);
                }
            }
        }
    }

    /**
     * Covers every loaded chunk of every world. When planks are disabled, each tracked plank is
     * migrated to vanilla; otherwise each tracked plank gets the throttled runtime check.
     */
    public void scanAllLoadedChunks() {
        if (PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            for (World w : Bukkit.getWorlds()) {
                for (Chunk c : w.getLoadedChunks()) {
                    processGeyserChunkMigration(c);
                }
            }
            return;
        }
        for (World w : Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) {
                scanChunkForPlanks(c);
            }
        }
    }

    /**
     * Parses plank_<x>_<y>_<z> keys as resendNearbyMapBuffers does and repairs each tracked plank
     * found. The throttle keeps a chunk scanned twice within 20 ticks from rebuilding its planks
     * twice.
     */
    private void scanChunkForPlanks(Chunk chunk) {
        for (NamespacedKey nk : chunk.getPersistentDataContainer().getKeys()) {
            if (!nk.getNamespace().equalsIgnoreCase(plugin.getName())) {
                continue;
            }
            String k = nk.getKey();
            if (!k.startsWith("plank_") || k.startsWith("plankmaps_") || k.startsWith("plankhit_")) {
                continue;
            }
            String rest = k.substring("plank_".length());
            String[] parts = rest.split("_", -1);
            if (parts.length != 3) {
                continue;
            }
            try {
                int x = Integer.parseInt(parts[0]);
                int y = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                Block b = chunk.getWorld().getBlockAt(x, y, z);
                if (PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
                    ensurePlankRuntime(b);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Turns a tracked plank back into a plain block. The engine id is read before anything is
     * cleared, because clearIfPresent at the end erases it.
     */
    public void migratePaintablePlankToVanilla(Block block) {
        if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, block)) {
            return;
        }
        String id = PaperPlankChunkData.getEngineBlockId(plugin, block);
        cleanupEntities(block);
        removeMapBuffersForBlock(block);
        // If the registry has no plank block for the id, or the vanilla id maps to no Material,
        // the block keeps its current type, but its tracking data is still cleared.
        CustomBlock cb = id != null ? BlockRegistry.get(id) : null;
        if (cb instanceof PaintablePlankBlock ppb) {
            Material mat = PaperMaterials.fromMinecraftId(ppb.getVanillaReferenceBlockId());
            if (mat != null) {
                // Physics is off, so neighbours are not updated by this change.
                block.setType(mat, false);
            }
        }
        PaperPlankChunkData.clearIfPresent(plugin, block);
    }

    /**
     * Does nothing unless planks are disabled; with the same key parsing as scanChunkForPlanks, it
     * migrates each tracked plank in the chunk.
     */
    public void processGeyserChunkMigration(Chunk chunk) {
        if (!PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            return;
        }
        World world = chunk.getWorld();
        for (NamespacedKey nk : chunk.getPersistentDataContainer().getKeys()) {
            if (!nk.getNamespace().equalsIgnoreCase(plugin.getName())) {
                continue;
            }
            String k = nk.getKey();
            if (!k.startsWith("plank_") || k.startsWith("plankmaps_") || k.startsWith("plankhit_")) {
                continue;
            }
            String rest = k.substring("plank_".length());
            String[] parts = rest.split("_", -1);
            if (parts.length != 3) {
                continue;
            }
            try {
                int x = Integer.parseInt(parts[0]);
                int y = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                Block b = world.getBlockAt(x, y, z);
                if (PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
                    migratePaintablePlankToVanilla(b);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Removes the hitbox, then handles each face twice: first the frame whose UUID is stored for
     * that face, which is removed and its UUID cleared, then a sweep of the neighbour cell for
     * matching frames. Chunk data other than the frame and hitbox UUIDs is left for the caller to
     * clear.
     */
    public void cleanupEntities(Block plank) {
        World world = plank.getWorld();
        removeInteraction(plank);
        // Besides the stored frame UUIDs, remove any ItemFrame in the six neighbor cells that carries
        // this block's paint-map id for that face (or, without a known id, faces the same direction).
        int[] mapIds = PaperPlankChunkData.getPaintMapIds(plugin, plank);
        for (BlockFace face : PaperPaintablePlankFaces.ORDER) {
            int idx = PaperPaintablePlankFaces.indexOf(face);
            if (idx >= 0) {
                UUID uuid = PaperPlankChunkData.getFrameUuid(plugin, plank, idx);
                if (uuid != null) {
                    Entity e = Bukkit.getEntity(uuid);
                    if (e instanceof ItemFrame frame) {
                        removePaintPlankItemFrameWithoutDrops(frame);
                    }
                    PaperPlankChunkData.setFrameUuid(plugin, plank, idx, null);
                }
            }
            Block neighbor = plank.getRelative(face);
            Location c = neighbor.getLocation().add(0.5, 0.5, 0.5);
            // -1 marks an unknown id, which switches shouldRemovePaintPlankFrame to matching by
            // facing.
            int expectedMapId = -1;
            if (mapIds != null && idx >= 0 && idx < mapIds.length) {
                expectedMapId = mapIds[idx];
            }
            // A half-size of 0.45 keeps the search box inside the single neighbour cell.
            for (Entity e : world.getNearbyEntities(c, 0.45, 0.45, 0.45)) {
                if (e instanceof ItemFrame frame) {
                    if (shouldRemovePaintPlankFrame(frame, face, expectedMapId)) {
                        removePaintPlankItemFrameWithoutDrops(frame);
                    }
                }
            }
        }
    }

    // Clears the held map before removing the frame so nothing drops.
    private static void removePaintPlankItemFrameWithoutDrops(ItemFrame frame) {
        // A failed item clear does not stop the frame from being removed.
        try {
            frame.setItem(new ItemStack(Material.AIR));
        } catch (Throwable ignored) {
        }
        frame.remove();
    }

    /**
     * With a known id, a frame matches only if it holds a filled map of that id, whatever its
     * facing. Without one, any frame facing the given direction matches. Example: face UP with no
     * stored ids removes every upward-facing frame in the cell above the plank.
     */
    private static boolean shouldRemovePaintPlankFrame(ItemFrame frame, BlockFace face, int expectedMapId) {
        if (expectedMapId >= 0) {
            ItemStack held = frame.getItem();
            if (held.getType() == Material.FILLED_MAP && held.hasItemMeta()) {
                MapMeta mm = (MapMeta) held.getItemMeta();
                if (mm.hasMapId() && mm.getMapId() == expectedMapId) {
                    return true;
                }
            }
            return false;
        }
        return frame.getFacing() == face;
    }

    private void removeInteraction(Block plank) {
        // The entity is removed only if it is currently loaded, but the stored UUID is cleared in
        // every case.
        UUID uuid = PaperPlankChunkData.getHitboxEntityUuid(plugin, plank);
        if (uuid != null) {
            Entity e = Bukkit.getEntity(uuid);
            if (e != null) {
                e.remove();
            }
        }
        PaperPlankChunkData.removeHitboxEntityUuid(plugin, plank);
    }

    /**
     * Creates six views centred on the block, at the closest scale with position tracking off.
     * Each gets a blank buffer marked dirty, so all six are written on the next save even before
     * any paint.
     */
    private int[] createMapsForBlock(World world, Block block) {
        int[] ids = new int[6];
        for (int i = 0; i < 6; i++) {
            MapView mv = Bukkit.createMap(world);
            mv.setScale(MapView.Scale.CLOSEST);
            mv.setWorld(world);
            mv.setCenterX(block.getX());
            mv.setCenterZ(block.getZ());
            mv.setTrackingPosition(false);
            mv.setUnlimitedTracking(false);
            int id = mv.getId();
            ids[i] = id;
            paintMapBuffers.put(id, new byte[16384]);
            markPaintMapDirty(id);
        }
        return ids;
    }

    /**
     * Three stages, each returning when it succeeds: reuse the frame whose UUID is stored for this
     * face if it still holds this map; otherwise adopt any frame in the neighbour cell holding the
     * map and store its UUID; otherwise spawn a new one.
     */
    private void ensureFrame(World world, Block plank, BlockFace face, int mapId) {
        Block cell = plank.getRelative(face);
        Location center = cell.getLocation().add(0.5, 0.5, 0.5);
        int idx = PaperPaintablePlankFaces.indexOf(face);
        if (idx >= 0) {
            UUID existingUuid = PaperPlankChunkData.getFrameUuid(plugin, plank, idx);
            if (existingUuid != null) {
                Entity e = Bukkit.getEntity(existingUuid);
                // A stored frame that is gone, invalid, or holds a different map falls through to
                // the search and may be replaced.
                if (e instanceof ItemFrame frame && frame.isValid()) {
                    ItemStack held = frame.getItem();
                    if (held.getType() == Material.FILLED_MAP && held.hasItemMeta()) {
                        MapMeta mm = (MapMeta) held.getItemMeta();
                        if (mm.hasMapId() && mm.getMapId() == mapId) {
                            frame.setPersistent(true);
                            frame.setFacingDirection(face, true);
                            frame.setFixed(true);
                            frame.setInvulnerable(true);
                            frame.setVisible(false);
                            scheduleItemFrameVisibilityRefresh(frame.getUniqueId());
                            return;
                        }
                    }
                }
            }
        }
        // An adopted frame is not made invulnerable here; the scheduled refresh makes it fixed and
        // keeps it invisible.
        for (Entity e : world.getNearbyEntities(center, 0.45, 0.45, 0.45)) {
            if (e instanceof ItemFrame frame) {
                ItemStack held = frame.getItem();
                if (held.getType() == Material.FILLED_MAP && held.hasItemMeta()) {
                    MapMeta mm = (MapMeta) held.getItemMeta();
                    if (mm.hasMapId() && mm.getMapId() == mapId) {
                        frame.setPersistent(true);
                        frame.setFacingDirection(face, true);
                        frame.setVisible(false);
                        scheduleItemFrameVisibilityRefresh(frame.getUniqueId());
                        if (idx >= 0) {
                            PaperPlankChunkData.setFrameUuid(plugin, plank, idx, frame.getUniqueId());
                        }
                        return;
                    }
                }
            }
        }
        // The consumer configures the frame before it enters the world. setItem(map, false) plays
        // no placing sound.
        world.spawn(center, ItemFrame.class, frame -> {
            frame.setPersistent(true);
            frame.setFacingDirection(face, true);
            frame.setFixed(true);
            frame.setInvulnerable(true);
            frame.setVisible(false);
            ItemStack map = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) map.getItemMeta();
            meta.setMapId(mapId);
            map.setItemMeta(meta);
            frame.setItem(map, false);
            scheduleItemFrameVisibilityRefresh(frame.getUniqueId());
            if (idx >= 0) {
                PaperPlankChunkData.setFrameUuid(plugin, plank, idx, frame.getUniqueId());
            }
        });
    }

    /**
     * Re-applies invisibility and the fixed state to the item frame after short delays.
     */
    private void scheduleItemFrameVisibilityRefresh(UUID frameUuid) {
        // Invisibility and the fixed state are reapplied 1, 5 and 20 ticks later; any run that
        // finds the frame gone or invalid does nothing.
        for (long delay : new long[]{1L, 5L, 20L}) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Entity e = Bukkit.getEntity(frameUuid);
                if (e instanceof ItemFrame f && f.isValid()) {
                    f.setVisible(false);
                    f.setFixed(true);
                }
            }, delay);
        }
    }

    /**
     * Keeps the existing hitbox if it is loaded, valid and carries the hitbox tag. Otherwise any
     * stale one is removed, and a new 1.2 x 1.2 one is spawned carrying the tag and the plank's
     * packed block key, which resolvePlankFromInteraction reads back.
     */
    private void ensureInteractionHitbox(Block plank) {
        UUID existing = PaperPlankChunkData.getHitboxEntityUuid(plugin, plank);
        if (existing != null) {
            Entity e = Bukkit.getEntity(existing);
            if (e instanceof Interaction i && i.isValid()
                    && i.getPersistentDataContainer().has(PaperKeys.paintPlankHitbox(plugin), PersistentDataType.BYTE)) {
                i.setResponsive(false);
                return;
            }
        }
        removeInteraction(plank);
        World world = plank.getWorld();
        // Shifted down so the 1.2-tall hitbox is centered vertically on the plank.
        Location loc = plank.getLocation().add(0.5, 0.5 - 0.6, 0.5);
        world.spawn(loc, Interaction.class, interaction -> {
            interaction.setInteractionWidth(1.2f);
            interaction.setInteractionHeight(1.2f);
            interaction.setResponsive(false);
            interaction.setPersistent(true);
            interaction.setInvulnerable(true);
            interaction.getPersistentDataContainer().set(PaperKeys.paintPlankHitbox(plugin), PersistentDataType.BYTE, (byte) 1);
            interaction.getPersistentDataContainer().set(PaperKeys.paintPlankBlockKey(plugin), PersistentDataType.LONG, plank.getBlockKey());
            PaperPlankChunkData.setHitboxEntityUuid(plugin, plank, interaction.getUniqueId());
        });
    }

    private static boolean shouldProcessVirtualInteract(Player player, World world) {
        // World game time is used as the tick. Example: the first call at time 500 stores 500 and
        // returns true; a second call at 500 returns false; a call at 501 returns true.
        long tick = world.getGameTime();
        UUID id = player.getUniqueId();
        Long last = LAST_VIRTUAL_INTERACT_TICK.get(id);
        if (last != null && last == tick) {
            return false;
        }
        LAST_VIRTUAL_INTERACT_TICK.put(id, tick);
        return true;
    }

    /**
     * PaintTabletStrokeRouting splits a stroke from pos1 to pos2 across the planks in the face's
     * plane and hands each one its own start and end pixels; segments landing on blocks that are
     * not tracked planks are dropped.
     */
    public void drawLineAcrossBlocks(World world, BlockPos3i pos1, BlockPos3i pos2, BlockFace face,
                                     int x1, int y1, int x2, int y2, int radius, byte colorId) {
        Face ef = PaperPaintablePlankFaces.toEngineFace(face);
        PaintTabletStrokeRouting.forEachTabletInStrokePlane(ef, pos1, pos2, x1, y1, x2, y2, (tabletPos, start, end) -> {
            Block b = world.getBlockAt(tabletPos.x, tabletPos.y, tabletPos.z);
            if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
                return;
            }
            drawLineOnBlock(world, b, face, start.x, start.y, end.x, end.y, radius, colorId);
        });
    }

    /**
     * Draws one segment on a single face's buffer with a square brush on a 128 x 128 grid. Only a
     * draw that changed pixels marks the map dirty and sends it to players within the packet
     * radius; a missing view gets one retry after the usual delay.
     */
    private void drawLineOnBlock(World world, Block block, BlockFace face,
                                 int x0, int y0, int x1, int y1, int radius, byte colorId) {
        int[] mapIds = PaperPlankChunkData.getPaintMapIds(plugin, block);
        if (mapIds == null) {
            return;
        }
        int idx = PaperPaintablePlankFaces.indexOf(face);
        // A face outside the six known faces has no slot and draws nothing.
        if (idx < 0) {
            return;
        }
        int mapId = mapIds[idx];
        byte[] colors = paintBufferForMap(mapId);
        MapRaster.Result r = MapRaster.drawLineSquareBrush(colors, 128,
                128, x0, y0, x1, y1, radius, colorId);
        if (!r.updated) {
            return;
        }
        markPaintMapDirty(mapId);
        Location mapCenter = block.getLocation().clone().add(0.5, 0.5, 0.5);
        double r2 = mapPacketRadiusSq(world);
        MapView mv = Bukkit.getMap(mapId);
        if (mv != null) {
            for (Player p : world.getPlayers()) {
                if (p.getLocation().distanceSquared(mapCenter) <= r2) {
                    p.sendMap(mv);
                }
            }
        } else {
            Location mapCenterCopy = mapCenter.clone();
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                MapView later = Bukkit.getMap(mapId);
                if (later == null) {
                    return;
                }
                double r2Later = mapPacketRadiusSq(world);
                for (Player p : world.getPlayers()) {
                    if (p.getLocation().distanceSquared(mapCenterCopy) <= r2Later) {
                        p.sendMap(later);
                    }
                }
            }, MAP_VIEW_LOAD_RETRY_INTERVAL_TICKS);
        }
    }

    private void executePaintCommands(Player player, List<PaintCommand> commands) {
        for (PaintCommand cmd : commands) {
            // The gate may drop a command for this player's colour; the remaining commands still
            // run.
            if (PaperPaintPremiumGate.shouldSkipFlushedStroke(player, cmd.colorId)) {
                continue;
            }
            World world = player.getWorld();
            BlockPos3i fromPos = cmd.fromPos;
            BlockPos3i toPos = cmd.toPos;
            // The switch expression must name every Face constant, so a new constant would stop
            // this from compiling until it is mapped.
            BlockFace face = switch (cmd.face) {
                case NORTH -> BlockFace.NORTH;
                case SOUTH -> BlockFace.SOUTH;
                case WEST -> BlockFace.WEST;
                case EAST -> BlockFace.EAST;
                case UP -> BlockFace.UP;
                case DOWN -> BlockFace.DOWN;
            };
            // The player's current world is used for every command.
            drawLineAcrossBlocks(world, fromPos, toPos, face, cmd.x0, cmd.y0, cmd.x1, cmd.y1, cmd.radius, cmd.colorId);
        }
    }

    /**
     * Marks paint input for this tick, then lets PaintablePlankRecording start a stroke. The
     * callback takes one view sample through recordViewRaycastTick, and the commands it returns
     * are drawn right away.
     */
    public void startDrawing(Player player) {
        int tick = Bukkit.getCurrentTick();
        UUID pid = player.getUniqueId();
        SESSIONS.markPaintInput(pid, tick);
        List<PaintCommand> commands = PaintablePlankRecording.startDrawingAndFlush(
                SESSIONS, pid, tick, () -> recordViewRaycastTick(player));
        executePaintCommands(player, commands);
    }

    /**
     * Same as {@link #startDrawing(Player)} but records the hit from the clicked block face
     * instead of running {@link #recordViewRaycastTick}.
     */
    private void startDrawingFromExplicitHit(Player player, PaintablePlankRayHit explicitHit) {
        int tick = Bukkit.getCurrentTick();
        UUID pid = player.getUniqueId();
        SESSIONS.markPaintInput(pid, tick);
        List<PaintCommand> commands = PaintablePlankRecording.startDrawingAndFlush(
                SESSIONS, pid, tick, () -> recordExplicitRaycastTick(player, explicitHit));
        executePaintCommands(player, commands);
    }

    /**
     * Records the given hit in place of a raycast. Brush count is the stack size for a dye or ink
     * sac and 5 otherwise. Example: 12 dye items give 12, and a stick gives colour -1 and count 5.
     * The premium check runs for any dye, since a hit is always present here.
     */
    private void recordExplicitRaycastTick(Player player, PaintablePlankRayHit hit) {
        int tick = Bukkit.getCurrentTick();
        UUID pid = player.getUniqueId();
        boolean usingMainDye = isUsingMainHandDye(player);
        ItemStack hand = player.getInventory().getItemInMainHand();
        byte colorId = getColorFromDye(hand);
        boolean stackSizesAffectBrush = colorId != -1 || hand.getType() == Material.INK_SAC;
        int count = stackSizesAffectBrush ? hand.getAmount() : 5;
        boolean premiumBlocked = false;
        if (colorId != -1) {
            premiumBlocked = PaperPaintPremiumGate.isColoredPaintBlockedWithoutPremium(player, hand);
        }
        PaintablePlankRecording.recordViewRaycastTick(SESSIONS, pid, tick, usingMainDye, hit, count, colorId,
                premiumBlocked, true, PaperBedrockPlayers.isBedrock(player));
    }

    /**
     * First tracked paintable plank along the view ray (handles targeting a block behind a tablet).
     */
    private PaintablePlankRayHit rayMarchFindTrackedPaintablePlank(Player player) {
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        double max = 64.0d;
        int lastBx = Integer.MIN_VALUE;
        int lastBy = Integer.MIN_VALUE;
        int lastBz = Integer.MIN_VALUE;
        for (double d = 0; d <= max; d += 0.05d) {
            Location loc = eye.clone().add(dir.clone().multiply(d));
            int bx = loc.getBlockX();
            int by = loc.getBlockY();
            int bz = loc.getBlockZ();
            if (bx == lastBx && by == lastBy && bz == lastBz) {
                continue;
            }
            lastBx = bx;
            lastBy = by;
            lastBz = bz;
            Block b = player.getWorld().getBlockAt(bx, by, bz);
            if (PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
                double hx = loc.getX() - bx;
                double hy = loc.getY() - by;
                double hz = loc.getZ() - bz;
                BlockFace face = dominantFaceFromEyeToBlock(player, b);
                return new PaintablePlankRayHit(
                        BlockPos3i.of(bx, by, bz),
                        PaperPaintablePlankFaces.toEngineFace(face),
                        hx, hy, hz);
            }
        }
        return null;
    }

    /**
     * Picks the axis where the eye is farthest from the block centre; ties go to X, then Y.
     * Example: eye at (10.5, 65, 5) and a block at (10, 64, 10) give t = (0, 0.5, -5.5), so Z wins
     * and the result is NORTH.
     */
    private static BlockFace dominantFaceFromEyeToBlock(Player player, Block block) {
        Vector eye = player.getEyeLocation().toVector();
        Vector center = block.getLocation().add(0.5, 0.5, 0.5).toVector();
        Vector t = eye.clone().subtract(center);
        double ax = Math.abs(t.getX());
        double ay = Math.abs(t.getY());
        double az = Math.abs(t.getZ());
        if (ax >= ay && ax >= az) {
            return t.getX() > 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        if (ay >= az) {
            return t.getY() > 0 ? BlockFace.UP : BlockFace.DOWN;
        }
        return t.getZ() > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /**
     * Which cube face to paint: clip outline raytrace first, then world raytrace,
     * then ray-march to the first tracked plank.
     */
    public void recordViewRaycastTick(Player player) {
        int tick = Bukkit.getCurrentTick();
        UUID pid = player.getUniqueId();
        boolean usingMainDye = isUsingMainHandDye(player);
        PaintablePlankRayHit hit = null;
        // Outline hits are tried first; they are used only if the block hit is a tracked plank.
        PaperClipOutlineRaytrace.OutlineHit outlineHit = PaperClipOutlineRaytrace.traceOutline(player, 64.0d);
        if (outlineHit != null) {
            Block block = outlineHit.block();
            BlockFace drawFace = outlineHit.face();
            if (PaperPlankChunkData.isTrackedPaintablePlank(plugin, block)) {
                Vector hp = outlineHit.hitPosition();
                // Offsets are measured from the block's minimum corner, so they are local to the
                // plank.
                double hx = hp.getX() - block.getX();
                double hy = hp.getY() - block.getY();
                double hz = hp.getZ() - block.getZ();
                hit = new PaintablePlankRayHit(
                        BlockPos3i.of(block.getX(), block.getY(), block.getZ()),
                        PaperPaintablePlankFaces.toEngineFace(drawFace),
                        hx, hy, hz);
            }
        }
        if (hit == null) {
            Location eye = player.getEyeLocation();
            Vector dir = eye.getDirection().normalize();
            // Fluids are ignored and passable blocks are skipped.
            RayTraceResult rt = player.getWorld().rayTraceBlocks(
                    eye, dir, 64.0d, FluidCollisionMode.NEVER, true);
            if (rt != null && rt.getHitBlock() != null && rt.getHitBlockFace() != null
                    && rt.getHitPosition() != null
                    && PaperPlankChunkData.isTrackedPaintablePlank(plugin, rt.getHitBlock())) {
                Block block = rt.getHitBlock();
                BlockFace drawFace = rt.getHitBlockFace();
                Vector hp = rt.getHitPosition();
                double hx = hp.getX() - block.getX();
                double hy = hp.getY() - block.getY();
                double hz = hp.getZ() - block.getZ();
                hit = new PaintablePlankRayHit(
                        BlockPos3i.of(block.getX(), block.getY(), block.getZ()),
                        PaperPaintablePlankFaces.toEngineFace(drawFace),
                        hx, hy, hz);
            }
        }
        if (hit == null) {
            hit = rayMarchFindTrackedPaintablePlank(player);
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        byte colorId = getColorFromDye(hand);
        boolean stackSizesAffectBrush = colorId != -1 || hand.getType() == Material.INK_SAC;
        int count = stackSizesAffectBrush ? hand.getAmount() : 5;
        boolean premiumBlocked = false;
        // The premium check runs only when a coloured dye is held and a plank was found; a sample
        // with a null hit is still recorded.
        if (colorId != -1 && hit != null) {
            premiumBlocked = PaperPaintPremiumGate.isColoredPaintBlockedWithoutPremium(player, hand);
        }
        PaintablePlankRecording.recordViewRaycastTick(SESSIONS, pid, tick, usingMainDye, hit, count, colorId,
                premiumBlocked, true, PaperBedrockPlayers.isBedrock(player));
    }

    /** Whether the player is actively using a dye held in the main hand. */
    private static boolean isUsingMainHandDye(Player player) {
        // A stack without a paint colour is never counted as in use. The NMS checks are tried
        // first, then Bukkit's item-in-use, and finally a raised hand.
        ItemStack main = player.getInventory().getItemInMainHand();
        if (getColorFromDye(main) == -1) {
            return false;
        }
        if (tryNmsIsUsingMainHandDye(player)) {
            return true;
        }
        if (tryNmsTicksUsingMainHandDye(player)) {
            return true;
        }
        if (tryItemInUseIsMainHandDye(player, main)) {
            return true;
        }
        return player.isHandRaised();
    }

    /** Bukkit: the item in use is a dye of the same type as the main-hand stack. */
    private static boolean tryItemInUseIsMainHandDye(Player player, ItemStack main) {
        // Requires a dye in use of the same Material as the main-hand stack; null or air means no.
        ItemStack inUse = player.getItemInUse();
        if (inUse == null || inUse.getType().isAir()) {
            return false;
        }
        if (getColorFromDye(inUse) == -1) {
            return false;
        }
        return inUse.getType() == main.getType();
    }

    /** NMS: a positive use-item tick counter with the main hand as the used hand. */
    private static boolean tryNmsTicksUsingMainHandDye(Player player) {
        // Reads the first of the two tick methods that returns an Integer. Starting from
        // Integer.MIN_VALUE makes the result false when neither method exists, and any reflection
        // failure also gives false.
        try {
            Object sp = player.getClass().getMethod("getHandle").invoke(player);
            Class<?> spClass = sp.getClass();
            int ticks = Integer.MIN_VALUE;
            for (String name : new String[] { "getTicksUsingItem", "getUseItemRemainingTicks" }) {
                try {
                    Method m = spClass.getMethod(name);
                    Object v = m.invoke(sp);
                    if (v instanceof Integer ti) {
                        ticks = ti;
                        break;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (ticks <= 0) {
                return false;
            }
            return nmsUsedItemHandIsMainHand(sp, spClass);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean tryNmsIsUsingMainHandDye(Player player) {
        try {
            Object sp = player.getClass().getMethod("getHandle").invoke(player);
            Class<?> spClass = sp.getClass();
            // A missing method or a non-Boolean result fails the check instead of throwing.
            Object using = spClass.getMethod("isUsingItem").invoke(sp);
            if (!(using instanceof Boolean b) || !b) {
                return false;
            }
            return nmsUsedItemHandIsMainHand(sp, spClass);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries getActiveHand, then getUsedItemHand, and compares the result with the MAIN_HAND
     * constant of that hand's own enum class. If neither method exists, or the hand is null, it
     * throws, and both callers turn that into false.
     */
    private static boolean nmsUsedItemHandIsMainHand(Object serverPlayer, Class<?> spClass) throws Exception {
        Object hand;
        try {
            hand = spClass.getMethod("getActiveHand").invoke(serverPlayer);
        } catch (NoSuchMethodException e) {
            hand = spClass.getMethod("getUsedItemHand").invoke(serverPlayer);
        }
        Object mainHand = Enum.valueOf((Class<Enum>) hand.getClass(), "MAIN_HAND");
        return mainHand.equals(hand);
    }


    public static byte getColorFromDye(ItemStack stack) {
        // Null or air gives -1. Otherwise the namespaced item key, e.g. "minecraft:red_dye", is
        // looked up in the palette; callers treat -1 as no paint colour.
        if (stack == null || stack.getType().isAir()) {
            return -1;
        }
        return DyeMapPalette.fromItemId(stack.getType().getKey().toString());
    }

    private Block resolvePlankFromInteraction(Interaction interaction) {
        // The hitbox stores its plank as a packed long block key; null means the tag is absent.
        Long key = interaction.getPersistentDataContainer().get(PaperKeys.paintPlankBlockKey(plugin), PersistentDataType.LONG);
        if (key == null) {
            return null;
        }
        World w = interaction.getWorld();
        return w.getBlockAt(Block.getBlockKeyX(key), Block.getBlockKeyY(key), Block.getBlockKeyZ(key));
    }

    private Block resolvePlankBehindFrame(ItemFrame frame) {
        BlockFace tf = trueFacingForItemFrame(frame);
        // The plank is the cell behind the frame. Example: a floor frame (facing UP) in the cell
        // at y=65 resolves to the block at y=64.
        return frame.getLocation().getBlock().getRelative(tf.getOppositeFace());
    }

    /** Pitch &lt; -45° floor (UP); pitch &gt; 45° ceiling (DOWN); else horizontal from NMS. */
    private static BlockFace trueFacingForItemFrame(ItemFrame frame) {
        float pitch = frame.getPitch();
        if (pitch < -45.0f) {
            return BlockFace.UP;
        }
        if (pitch > 45.0f) {
            return BlockFace.DOWN;
        }
        return nmsItemFrameHorizontalFacingOrFallback(frame);
    }

    private static BlockFace nmsItemFrameHorizontalFacingOrFallback(ItemFrame frame) {
        // Reads the horizontal facing through the handle and maps the enum name to BlockFace; any
        // failure falls back to Bukkit's getFacing.
        try {
            Method getHandle = frame.getClass().getMethod("getHandle");
            Object nms = getHandle.invoke(frame);
            Method gh = nms.getClass().getMethod("getHorizontalFacing");
            Object dir = gh.invoke(nms);
            return BlockFace.valueOf(((Enum<?>) dir).name());
        } catch (Throwable ignored) {
            return frame.getFacing();
        }
    }

    /**
     * Forward right-click with item-in-hand via NMS so vanilla/other plugins run.
     *
     * @return whether NMS consumed the interaction
     */
    private boolean delegateFabricStyleNonDyePlankInteractFromFrame(Player player, Block plank, ItemFrame frame) {
        // The hit point is the frame's own position, not where the player clicked.
        BlockFace hitFace = trueFacingForItemFrame(frame);
        Vector hitPos = frame.getLocation().toVector();
        // The stack is copied before the interaction because the interaction can use it up; the
        // sound check needs what was held.
        ItemStack stackBefore = player.getInventory().getItemInMainHand().clone();
        boolean consumed = PaperNmsPlayerInteract.tryInteractBlock(player, plank, hitFace, hitPos);
        playBlockPlaceSoundIfDelegatedPlacement(stackBefore, player, plank, hitFace, consumed);
        swingMainHandAfterSuccessfulBlockUse(player, consumed);
        return consumed;
    }

    /**
     * Plank interact routed through NMS, with the hit face taken from the outline ray, the world ray,
     * or the look direction.
     *
     * @return whether the interaction was consumed
     */
    private boolean delegateFabricStyleNonDyePlankInteract(Player player, Block plank) {
        BlockFace hitFace;
        Vector hitPos;
        // The outline hit is used only when it lands on this plank.
        PaperClipOutlineRaytrace.OutlineHit close = PaperClipOutlineRaytrace.traceOutline(player, 64.0d);
        if (close != null && close.block().equals(plank)) {
            hitFace = close.face();
            hitPos = close.hitPosition();
        } else {
            Location eye = player.getEyeLocation();
            Vector dir = eye.getDirection().normalize();
            RayTraceResult hit = player.getWorld().rayTraceBlocks(
                    eye, dir, 64.0d, FluidCollisionMode.NEVER, true);
            if (hit != null && plank.equals(hit.getHitBlock()) && hit.getHitBlockFace() != null
                    && hit.getHitPosition() != null) {
                hitFace = hit.getHitBlockFace();
                hitPos = hit.getHitPosition();
            } else {
                // Last resort: the eye position as the hit point and a face derived from the look
                // direction.
                hitPos = eye.toVector();
                hitFace = plankHitFaceFromLook(player);
            }
        }
        ItemStack stackBefore = player.getInventory().getItemInMainHand().clone();
        boolean consumed = PaperNmsPlayerInteract.tryInteractBlock(player, plank, hitFace, hitPos);
        playBlockPlaceSoundIfDelegatedPlacement(stackBefore, player, plank, hitFace, consumed);
        swingMainHandAfterSuccessfulBlockUse(player, consumed);
        return consumed;
    }

    /**
     * After a consumed NMS interaction with a block item, play that block's place sound
     * (from {@link BlockData#getSoundGroup()}) at the neighbor cell.
     */
    private static void playBlockPlaceSoundIfDelegatedPlacement(
            ItemStack stackBefore,
            Player player,
            Block plank,
            BlockFace hitFace,
            boolean consumed
    ) {
        // Needs both a consumed interaction and a block-placing item before the interaction.
        if (!consumed || !PaperPlayerInteractSuppress.isPlacingBlockItem(stackBefore)) {
            return;
        }
        Material mat = stackBefore.getType();
        if (!mat.isBlock()) {
            return;
        }
        BlockData data = mat.createBlockData();
        SoundGroup sg = data.getSoundGroup();
        // The sound plays at the centre of the cell next to the hit face, where a placed block
        // would go.
        Block atNeighbor = plank.getRelative(hitFace);
        Location c = atNeighbor.getLocation().add(0.5, 0.5, 0.5);
        player.getWorld().playSound(c, sg.getPlaceSound(), SoundCategory.BLOCKS, sg.getVolume(), sg.getPitch());
    }

    /**
     * Swing the main hand after a consumed interaction when the held item places blocks.
     */
    private static void swingMainHandAfterSuccessfulBlockUse(Player player, boolean nmsUseConsumed) {
        if (!nmsUseConsumed) {
            return;
        }
        // Checks the stack as it is after the interaction, so using up the last block item means
        // no swing.
        if (PaperPlayerInteractSuppress.isPlacingBlockItem(player.getInventory().getItemInMainHand())) {
            player.swingMainHand();
        }
    }

    private static Vector hitPositionOnBlockFace(Block block, BlockFace face) {
        Location l = block.getLocation();
        // Centre of the face. Example: block (3, 64, 7) with EAST (modX 1) gives (4.0, 64.5, 7.5).
        double x = l.getX() + 0.5 + face.getModX() * 0.5;
        double y = l.getY() + 0.5 + face.getModY() * 0.5;
        double z = l.getZ() + 0.5 + face.getModZ() * 0.5;
        return new Vector(x, y, z);
    }

    /**
     * Hit face from the look direction: nearest direction, then its opposite.
     */
    private static BlockFace plankHitFaceFromLook(Player player) {
        // Tries the server's Direction.getNearest and its opposite by reflection; if that fails,
        // the same choice is made locally from the largest look component.
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        try {
            Class<?> dirClass = Class.forName("net.minecraft.core.Direction");
            Method getNearest = dirClass.getMethod("getNearest", double.class, double.class, double.class);
            Object dir = getNearest.invoke(null, look.getX(), look.getY(), look.getZ());
            Method getOpposite = dirClass.getMethod("getOpposite");
            Object opp = getOpposite.invoke(dir);
            return BlockFace.valueOf(((Enum<?>) opp).name());
        } catch (Throwable ignored) {
            return dominantBlockFaceOpposite(look);
        }
    }

    /**
     * Returns the face opposite the dominant look axis; ties favour X, then Y, then Z. Example:
     * look (0.2, -0.9, 0.1) has Y dominant and negative, so UP, the top face of a block below the
     * player.
     */
    private static BlockFace dominantBlockFaceOpposite(Vector look) {
        double x = look.getX();
        double y = look.getY();
        double z = look.getZ();
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x > 0 ? BlockFace.WEST : BlockFace.EAST;
        }
        if (ay >= ax && ay >= az) {
            return y > 0 ? BlockFace.DOWN : BlockFace.UP;
        }
        return z > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
    }

    private static void suppressPreAttackSwing(PrePlayerAttackEntityEvent event) {
        try {
            // Finds a public setShouldSwing(boolean) by reflection and calls it once with false;
            // if the event has no such method, the swing is left as it is.
            for (Method m : event.getClass().getMethods()) {
                if (!"setShouldSwing".equals(m.getName()) || m.getParameterCount() != 1
                        || m.getParameterTypes()[0] != boolean.class) {
                    continue;
                }
                m.invoke(event, false);
                return;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs even for events that are already cancelled. A main-hand right-click in the air with a
     * dye or an ink sac starts a stroke, unless the gate blocks the colour and messages the
     * player.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onInteractAir(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR) {
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        byte colorId = getColorFromDye(hand);
        boolean allowFar = colorId != -1
                || hand.getType() == Material.INK_SAC;
        if (!allowFar) {
            return;
        }
        if (colorId != -1
                && PaperPaintPremiumGate.blockColoredPaintWithMessageIfNeeded(player, hand)) {
            return;
        }
        PaperPlayerInteractSuppress.suppressUseItemInHand(event);
        startDrawing(player);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onInteractBlock(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null || !PaperPlankChunkData.isTrackedPaintablePlank(plugin, block)) {
            return;
        }
        // Returns early while PaperNmsPlayerInteract reports a use-on call in progress, so this
        // handler does not act on events raised during such a call.
        if (PaperNmsPlayerInteract.isNmsUseItemOnInProgress()) {
            return;
        }
        Player player = event.getPlayer();
        BlockFace face = event.getBlockFace();
        if (face == null) {
            return;
        }
        // The hit point is where the click met the block; without one, the center of the clicked face.
        Location clickedAt = event.getInteractionPoint();
        Vector hitPos = clickedAt != null ? clickedAt.toVector() : hitPositionOnBlockFace(block, face);
        // Held item and neighbour type are captured before the interaction so its effect can be
        // measured afterwards.
        ItemStack stackBeforeInteract = player.getInventory().getItemInMainHand().clone();
        Block atNeighborBefore = block.getRelative(face);
        Material neighborTypeBefore = atNeighborBefore.getType();
        boolean consumed = PaperNmsPlayerInteract.tryInteractBlock(player, block, face, hitPos);
        ItemStack stackAfterInteract = player.getInventory().getItemInMainHand();
        Material neighborTypeAfter = block.getRelative(face).getType();
        boolean neighborChanged = neighborTypeAfter != neighborTypeBefore;
        boolean stackChanged;
        // A null stack afterwards counts as a change only if something other than air was held
        // before.
        if (stackAfterInteract == null) {
            stackChanged = !stackBeforeInteract.getType().isAir();
        } else {
            stackChanged = stackAfterInteract.getType() != stackBeforeInteract.getType()
                    || stackAfterInteract.getAmount() != stackBeforeInteract.getAmount()
                    || !Objects.equals(stackAfterInteract.getItemMeta(), stackBeforeInteract.getItemMeta());
        }
        boolean actualEffect = neighborChanged || stackChanged;
        // A consumed call with no visible change falls through to painting.
        if (consumed && actualEffect) {
            playBlockPlaceSoundIfDelegatedPlacement(stackBeforeInteract, player, block, face, consumed);
            PaperPlayerInteractSuppress.suppressUseItemInHand(event);
            event.setCancelled(true);
            swingMainHandAfterSuccessfulBlockUse(player, true);
            return;
        }
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (getColorFromDye(mainHand) != -1
                && PaperPaintPremiumGate.blockColoredPaintWithMessageIfNeeded(player, mainHand)) {
            PaperPlayerInteractSuppress.suppressUseItemInHand(event);
            event.setCancelled(true);
            return;
        }
        PaperPlayerInteractSuppress.suppressUseItemInHand(event);
        // Offsets are relative to the block's minimum corner, matching the raycast paths.
        PaintablePlankRayHit explicitHit = new PaintablePlankRayHit(
                BlockPos3i.of(block.getX(), block.getY(), block.getZ()),
                PaperPaintablePlankFaces.toEngineFace(face),
                hitPos.getX() - block.getX(),
                hitPos.getY() - block.getY(),
                hitPos.getZ() - block.getZ());
        startDrawingFromExplicitHit(player, explicitHit);
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Entity clicked = event.getRightClicked();
        if (clicked instanceof Interaction interaction) {
            if (!interaction.getPersistentDataContainer().has(PaperKeys.paintPlankHitbox(plugin), PersistentDataType.BYTE)) {
                return;
            }
            Block plank = resolvePlankFromInteraction(interaction);
            if (plank == null || !PaperPlankChunkData.isTrackedPaintablePlank(plugin, plank)) {
                return;
            }
            ItemStack stack = player.getInventory().getItemInMainHand();
            // A repeat click in the same tick is cancelled without delegating or painting.
            if (!shouldProcessVirtualInteract(player, player.getWorld())) {
                // Item use is suppressed unless the item places blocks, so a block item can still
                // reach the delegated interaction.
                PaperPlayerInteractSuppress.suppressUseItemInHandUnlessPlacingBlock(event, stack);
                event.setCancelled(true);
                return;
            }
            PaperPlayerInteractSuppress.suppressUseItemInHandUnlessPlacingBlock(event, stack);
            if (delegateFabricStyleNonDyePlankInteract(player, plank)) {
                event.setCancelled(true);
                return;
            }
            if (getColorFromDye(stack) != -1
                    && PaperPaintPremiumGate.blockColoredPaintWithMessageIfNeeded(player, stack)) {
                PaperPlayerInteractSuppress.suppressUseItemInHand(event);
                event.setCancelled(true);
                return;
            }
            PaperPlayerInteractSuppress.suppressUseItemInHand(event);
            startDrawing(player);
            event.setCancelled(true);
            return;
        }
        if (clicked instanceof ItemFrame frame) {
            Block plank = resolvePlankBehindFrame(frame);
            if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, plank)) {
                return;
            }
            ItemStack stack = player.getInventory().getItemInMainHand();
            // Frame clicks are not deduplicated per tick, unlike hitbox clicks.
            PaperPlayerInteractSuppress.suppressUseItemInHandUnlessPlacingBlock(event, stack);
            if (delegateFabricStyleNonDyePlankInteractFromFrame(player, plank, frame)) {
                event.setCancelled(true);
                return;
            }
            if (getColorFromDye(stack) != -1
                    && PaperPaintPremiumGate.blockColoredPaintWithMessageIfNeeded(player, stack)) {
                PaperPlayerInteractSuppress.suppressUseItemInHand(event);
                event.setCancelled(true);
                return;
            }
            PaperPlayerInteractSuppress.suppressUseItemInHand(event);
            startDrawing(player);
            event.setCancelled(true);
        }
    }

    /**
     * A left-click on a plank's hitbox or frame is turned into breaking the plank. The attack and
     * its swing are cancelled, the block is broken as the player, and the plank's entities are
     * removed only if that break went through.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onPreAttackPaintPlankEntity(PrePlayerAttackEntityEvent event) {
        Entity attacked = event.getAttacked();
        Player player = event.getPlayer();
        Block plank;
        if (attacked instanceof Interaction interaction) {
            if (!interaction.getPersistentDataContainer().has(PaperKeys.paintPlankHitbox(plugin), PersistentDataType.BYTE)) {
                return;
            }
            plank = resolvePlankFromInteraction(interaction);
        } else if (attacked instanceof ItemFrame frame) {
            plank = resolvePlankBehindFrame(frame);
        } else {
            return;
        }
        // A hitbox without a stored block key resolves to null and is left to normal handling.
        if (plank == null || !PaperPlankChunkData.isTrackedPaintablePlank(plugin, plank)) {
            return;
        }
        suppressPreAttackSwing(event);
        event.setCancelled(true);
        // A break another plug-in cancels keeps the plank, so its frames and hitbox stay too.
        if (player.breakBlock(plank)) {
            cleanupEntities(plank);
        }
    }

    /**
     * Burn destroys blocks without {@link BlockBreakEvent}; without this, map item frames and chunk PDC
     * linger on neighbor cells while the plank is gone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlankBurn(BlockBurnEvent event) {
        Block block = event.getBlock();
        if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, block)) {
            return;
        }
        // The sound is taken from the block's current data before anything is cleared. No item
        // drops on burn.
        playPlankBreakSound(block);
        cleanupEntities(block);
        PaperPlankChunkData.clearIfPresent(plugin, block);
    }

    /**
     * Vanilla drops and experience are turned off and replaced by the engine's plank item. Map
     * buffers are kept. MONITOR: nothing is removed or dropped for a break another plug-in cancels.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlankBreak(BlockBreakEvent event) {
        // Runs after other plugins at MONITOR and only for breaks still in effect.
        Block block = event.getBlock();
        if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, block)) {
            return;
        }
        // Entities are removed before the drop is made; the engine id is still readable because
        // chunk data is not cleared here.
        cleanupEntities(block);
        playPlankBreakSound(block);
        event.setDropItems(false);
        event.setExpToDrop(0);
        Player player = event.getPlayer();
        String id = PaperPlankChunkData.getEngineBlockId(plugin, block);
        CustomBlock cb = id != null ? BlockRegistry.get(id) : null;
        if (cb instanceof PaintablePlankBlock plankItem) {
            ItemStack drop = PaperItemStacks.create(plugin, plankItem, player);
            // The engine's plank item drops near the bottom centre of the block, 0.2 above its
            // base.
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.2, 0.5), drop);
        }
        removeMapBuffersForBlock(block);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Tracked planks are taken out of the explosion's block list so vanilla does not break
        // them, then each is destroyed here with its own drop.
        Iterator<Block> it = event.blockList().iterator();
        while (it.hasNext()) {
            Block b = it.next();
            if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
                continue;
            }
            it.remove();
            destroyPaintablePlankFromExplosion(b);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Same handling as onEntityExplode for block-caused explosions.
        Iterator<Block> it = event.blockList().iterator();
        while (it.hasNext()) {
            Block b = it.next();
            if (!PaperPlankChunkData.isTrackedPaintablePlank(plugin, b)) {
                continue;
            }
            it.remove();
            destroyPaintablePlankFromExplosion(b);
        }
    }

    /**
     * The engine id is read before clearIfPresent erases it, and the sound plays before the block
     * becomes air so the plank's own sound group is used. The drop is made without a player, and
     * physics is off when the block is set to air.
     */
    private void destroyPaintablePlankFromExplosion(Block block) {
        String id = PaperPlankChunkData.getEngineBlockId(plugin, block);
        cleanupEntities(block);
        playPlankBreakSound(block);
        PaperPlankChunkData.clearIfPresent(plugin, block);
        CustomBlock cb = id != null ? BlockRegistry.get(id) : null;
        if (cb instanceof PaintablePlankBlock plankItem) {
            ItemStack drop = PaperItemStacks.create(plugin, plankItem, null);
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.2, 0.5), drop);
        }
        block.setType(Material.AIR, false);
    }

    /** Map buffers are kept; nothing is removed here. */
    private void removeMapBuffersForBlock(Block block) {
    }

    private static void playPlankBreakSound(Block block) {
        // Plays at the block centre with the group's volume and pitch, in the block sound
        // category.
        SoundGroup sg = block.getBlockData().getSoundGroup();
        Location c = block.getLocation().add(0.5, 0.5, 0.5);
        block.getWorld().playSound(c, sg.getBreakSound(), SoundCategory.BLOCKS, sg.getVolume(), sg.getPitch());
    }

    @EventHandler
    public void onChunkLoadEvent(ChunkLoadEvent event) {
        // New chunks are migrated while planks are disabled and repaired otherwise; the repair is
        // throttled per block.
        if (PaperGeyserIntegration.shouldDisablePaintablePlanks()) {
            processGeyserChunkMigration(event.getChunk());
            return;
        }
        scanChunkForPlanks(event.getChunk());
    }

    /** Nothing to do on world save. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldSave(WorldSaveEvent event) {
    }

    /**
     * Renders the map's paint buffer onto the map canvas.
     */
    private static final class PaintablePlankSavedDataRenderer extends MapRenderer {
        private PaintablePlankSavedDataRenderer() {
            // Non-contextual, so one canvas is drawn for all players rather than one per player.
            super(false);
        }

        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            if (map == null || canvas == null) {
                return;
            }
            PaperPaintablePlankManager mgr = null;
            try {
                // The manager is found through the plugin registered under this name; if it is not
                // found, the canvas is left unchanged.
                if (Bukkit.getPluginManager().getPlugin("squidserversitems") instanceof squidserversitemsPaperPlugin p) {
                    mgr = p.getPaintablePlankManager();
                }
            } catch (Throwable ignored) {
            }
            if (mgr == null) {
                return;
            }
            // Reading through paintBufferForMap may load the buffer from disk the first time a map
            // renders.
            byte[] colors = mgr.paintBufferForMap(map.getId());
            if (colors == null || colors.length < 16384) {
                return;
            }
            int idx = 0;
            // Row-major copy: pixel (x, y) is byte y*128 + x, e.g. (5, 2) is byte 261.
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) {
                    canvas.setPixel(x, y, colors[idx++]);
                }
            }
        }
    }
}
