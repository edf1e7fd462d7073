/*
 * Turns placed squiddy furnace items into working furnaces, each made of a BARRIER block with an
 * item display model. Each furnace's slots, timers and variant are kept as an encoded string in
 * its chunk's persistent data under a per-position key. Placement, chunk loads and interaction
 * bring records into the in-memory loaded map. A one-tick repeating task merges each entry with
 * its chunk record, pulls edits from any open window and runs one smelting step, then writes back
 * and refreshes the model, the adjacent LIGHT block and the window progress. Open windows are
 * tracked per player so that closes, breaks and the tick loop can find a position's viewers, and
 * Bedrock players get substitute block data from the proxy mapper after visual changes.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.SquiddyFurnace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class PaperSquiddyFurnaceVisual implements Listener {
    /**
     * Item id prefix that marks a squiddy furnace item; the text after it serves as the variant
     * when the item carries no variant entry.
     */
    private static final String ENGINE_FURNACE_ID_PREFIX = "squidserversitems:squiddy_furnace_";
    /**
     * A period of one means the tick task runs every server tick, so burn and cook counters count
     * game ticks.
     */
    private static final int TICK_PERIOD = 1;

    private final squidserversitemsPaperPlugin plugin;
    /**
     * Tag for the item display entities that draw each furnace; the same key is used to spawn them
     * and to remove them on break.
     */
    private final NamespacedKey legacyVisualEntityKey;
    private final PaperSquiddySoundPacketFilter soundPacketFilter;
    private final PaperBedrockProxyBlockMapper bedrockProxyMapper;

    /**
     * Live state per furnace position, stepped by the tick task; the chunk record is the saved
     * copy and is merged into this entry on each tick.
     */
    private final Map<BlockPosKey, FurnaceData> loaded = new ConcurrentHashMap<>();
    /**
     * Game tick at which a physics restore was last scheduled for each position, so several
     * physics events in one tick schedule only one task.
     */
    private final Map<BlockPosKey, Long> lastPhysicsRestoreGameTime = new ConcurrentHashMap<>();
    /** At most one Furnace window per player — opening another replaces this mapping. */
    private final Map<UUID, BlockPosKey> openSquiddyFurnaceByPlayer = new ConcurrentHashMap<>();

    /** Light level of the synthetic LIGHT block placed next to a lit squiddy furnace. */
    private static final int FURNACE_AUX_LIGHT_LEVEL = 13;
    /**
     * Neighbour offsets tried in order for the aux light: above, below, east, west, south, north;
     * the first plain-air block wins.
     */
    private static final int[][] AUX_LIGHT_OFFSETS = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Builds the entity tag key and the Bedrock proxy mapper, then starts the repeating tick task
     * at once.
     */
    public PaperSquiddyFurnaceVisual(squidserversitemsPaperPlugin plugin, PaperSquiddySoundPacketFilter soundPacketFilter) {
        this.plugin = plugin;
        this.legacyVisualEntityKey = new NamespacedKey(plugin, "squiddy_furnace_display");
        this.soundPacketFilter = soundPacketFilter;
        this.bedrockProxyMapper = new PaperBedrockProxyBlockMapper(plugin);
        startTickTask();
    }

    private NamespacedKey furnaceKey(int x, int y, int z) {
        // One key per block position, e.g. a furnace at (-5, 64, 12) is stored under
        // "fur_-5_64_12"; onChunkLoad parses this form back into coordinates.
        return new NamespacedKey(plugin, "fur_" + x + "_" + y + "_" + z);
    }

    /** Chunk PDC key holding the "dx,dy,dz" offset of the aux LIGHT block. */
    private NamespacedKey furAuxKey(int x, int y, int z) {
        // The "furaux_" prefix does not begin with "fur_", so onChunkLoad skips these entries when
        // it looks for furnace records.
        return new NamespacedKey(plugin, "furaux_" + x + "_" + y + "_" + z);
    }

    // ─── Placement ────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Runs at MONITOR with cancelled events ignored, so a record is written only for a
        // placement that went through; items whose id lacks the furnace prefix are left alone.
        ItemStack hand = event.getItemInHand();
        if (hand == null || hand.getType().isAir()) return;
        ItemMeta meta = hand.getItemMeta();
        if (meta == null) return;
        String id = meta.getPersistentDataContainer().get(PaperKeys.itemId(plugin), PersistentDataType.STRING);
        if (id == null || !id.startsWith(ENGINE_FURNACE_ID_PREFIX)) return;

        String variantPdc = meta.getPersistentDataContainer().get(PaperKeys.variant(plugin), PersistentDataType.STRING);
        // A non-blank variant entry wins, otherwise the id suffix is used; either is normalized,
        // so an unknown value falls back to the first known variant.
        String variant = variantPdc != null && !variantPdc.isBlank()
                ? normalizeVariant(variantPdc)
                : normalizeVariant(id.substring(ENGINE_FURNACE_ID_PREFIX.length()));

        Block block = event.getBlockPlaced();
        FurnaceData data = FurnaceData.fresh(variant, facingFromPlayer(event.getPlayer()));
        // The record goes to the chunk first, then applyState swaps the placed block for a BARRIER
        // and spawns the model, and loaded gets the same object so the tick task starts stepping
        // it.
        putChunkData(block, data);
        applyState(block, data);
        soundPacketFilter.trackSquiddyBlock(block.getWorld(), block.getX(), block.getY(), block.getZ());
        loaded.put(BlockPosKey.of(block), data);
        resendBedrockOverride(block);

        // Re-apply our stored state on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The task fetches the block again and rereads the chunk record, so a furnace broken
            // before the next tick has no record and is left alone.
            Block b = block.getWorld().getBlockAt(block.getX(), block.getY(), block.getZ());
            FurnaceData d = peekChunkData(b);
            if (d != null) {
                applyState(b, d);
                resendBedrockOverride(b);
            }
        });
    }

    /**
     * Re-applies BARRIER + display on the next tick when block physics fires for a tracked
     * block position (at most once per game tick per position).
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTrackedPhysics(BlockPhysicsEvent event) {
        Block b = event.getBlock();
        if (b == null) return;
        // Only positions holding a furnace record react; every other block returns null here.
        FurnaceData d = peekChunkData(b);
        if (d == null) return;
        BlockPosKey key = BlockPosKey.of(b);
        long now = b.getWorld().getGameTime();
        // put returns the previous time. For example, three physics events in game tick 5000 each
        // store 5000, but only the first sees a different previous value and schedules a task.
        Long prev = lastPhysicsRestoreGameTime.put(key, now);
        if (prev != null && prev == now) return;

        Bukkit.getScheduler().runTask(plugin, () -> {
            Block bb = b.getWorld().getBlockAt(b.getX(), b.getY(), b.getZ());
            FurnaceData dd = peekChunkData(bb);
            if (dd == null) return;
            // A tracked position that is no longer a BARRIER is turned back into one by applyState
            // along with its model; if it still is one, only the display entity is respawned or
            // updated.
            if (bb.getType() != Material.BARRIER) {
                applyState(bb, dd);
                return;
            }
            // Furnace display is entity-driven; if display was shed, rebuild it from source data.
            spawnOrUpdateDisplay(bb, dd);
        });
    }

    // ─── Interaction: open UI on right-click ──────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only right clicks on a block continue, and only where a furnace record exists.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND && event.getHand() != EquipmentSlot.OFF_HAND) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        FurnaceData disk = peekChunkData(block);
        if (disk == null) return;

        // Returning before the event is cancelled leaves the held item to be used as on any other
        // block.
        if (event.getPlayer().isSneaking()) {
            // Let player place blocks (like on vanilla furnace) by not opening GUI.
            return;
        }

        // Cancelling the event and suppressing item use means the click only opens this window.
        PaperPlayerInteractSuppress.suppressUseItemInHand(event);
        event.setCancelled(true);
        BlockPosKey key = BlockPosKey.of(block);
        // The live entry holds the running timers. Merging the disk record copies slots and
        // variant in and keeps the larger timer values, so the window opens on current contents
        // without resetting progress.
        FurnaceData live = loaded.get(key);
        if (live == null) {
            loaded.put(key, disk);
            live = disk;
        } else {
            live.mergeFrom(disk);
        }
        openFurnaceUi(event.getPlayer(), block, live);
    }

    // ─── Breaking ─────────────────────────────────────────────────────────────

    // MONITOR: the record is removed and the item dropped only once no other plug-in can cancel the break.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block == null) return;
        // Blocks without a furnace record are left to normal breaking.
        FurnaceData data = peekChunkData(block);
        if (data == null) return;

        // Tell packet filter to suppress the client-side break sound.
        soundPacketFilter.markPendingBreak(block.getWorld(), block.getX(), block.getY(), block.getZ());
        soundPacketFilter.untrackSquiddyBlock(block.getWorld(), block.getX(), block.getY(), block.getZ());

        // Vanilla drops are turned off because the block is a BARRIER; the furnace's own items are
        // dropped by hand below.
        event.setDropItems(false);
        event.setExpToDrop(0);
        // The aux light is cleared while its offset key is still in the chunk container.
        removeAuxLightBlock(block);

        World world = block.getWorld();
        // Drops spawn over the block centre, 0.2 above its floor.
        Location dropAt = block.getLocation().clone().add(0.5, 0.2, 0.5);
        // An open window holds the latest slots; they are dropped, and the window closed below.
        BlockPosKey key = BlockPosKey.of(block);
        OpenUi openUi = findOpenFurnaceUi(key);
        if (openUi != null) data.setInventoryFrom(openUi.top());

        // Always drop inventory contents.
        for (ItemStack it : data.inventoryContents()) {
            if (it == null || it.getType().isAir() || it.getAmount() <= 0) continue;
            world.dropItemNaturally(dropAt, it);
        }

        // If broken with a pickaxe: drop the furnace item (preset variant). Otherwise drop nothing else.
        ItemStack hand = event.getPlayer() != null ? event.getPlayer().getInventory().getItemInMainHand() : null;
        // isPickaxe accepts any material whose name ends in _PICKAXE; any other tool or an empty
        // hand drops only the contents.
        if (isPickaxe(hand)) {
            ItemStack drop = PaperItemStacks.squiddyFurnaceWithVariant(plugin, data.variantKey);
            world.dropItemNaturally(dropAt, drop);
        }

        // Clear persistent state.
        takeChunkData(block);
        // loaded loses the position as well, so the tick task stops stepping it.
        loaded.remove(key);
        // With the record gone, closing saves nothing, and the dropped items can't be taken again.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (key.equals(openSquiddyFurnaceByPlayer.get(viewer.getUniqueId()))) viewer.closeInventory();
        }
        // Removes the model entities found at this position by their tag.
        PaperEntityBackedBlockVisual.removeTaggedItemDisplays(world, block.getX(), block.getY(), block.getZ(), legacyVisualEntityKey);

        Location center = block.getLocation().clone().add(0.5, 0.5, 0.5);
        ItemStack furnaceItem = PaperItemStacks.squiddyFurnaceWithVariant(plugin, data.variantKey);
        // A break particle cloud is shown at the block centre using the variant's furnace item.
        PaperSquiddyBlockParticleEffects.emitEntityBackedSquiddyBreakCloud(world, center, furnaceItem, Material.FURNACE, 70, 0.30, 0.30, 0.30, 0.0);
    }

    // ─── Chunk persistence ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        // Every key in the chunk container is checked; only keys in this plugin's namespace that
        // start with "fur_" name a furnace record.
        for (NamespacedKey nk : pdc.getKeys()) {
            if (!nk.getNamespace().equalsIgnoreCase(plugin.getName())) continue;
            String k = nk.getKey();
            if (!k.startsWith("fur_")) continue;
            // fur_x_y_z
            String rest = k.substring("fur_".length());
            // The -1 limit keeps empty parts, so "fur_1_2_" gives three parts with an empty one,
            // which fails parsing and is skipped. Negative coordinates work: "fur_-5_64_-10"
            // splits to -5, 64 and -10.
            String[] parts = rest.split("_", -1);
            if (parts.length != 3) continue;
            try {
                int x = Integer.parseInt(parts[0]);
                int y = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                String payload = pdc.get(nk, PersistentDataType.STRING);
                if (payload == null) continue;
                // decode returns null for a corrupt or wrongly sized payload, and such a record is
                // skipped but stays in the chunk.
                FurnaceData data = FurnaceData.decode(payload);
                if (data == null) continue;

                World world = chunk.getWorld();
                // Only a BARRIER or FURNACE block at the position is restored; any other block
                // leaves the record stored but untracked.
                Block b = world.getBlockAt(x, y, z);
                // Ensure tracked block exists (barrier) and apply visuals once.
                if (b.getType() == Material.BARRIER || b.getType() == Material.FURNACE) {
                    applyState(b, data);
                    loaded.put(BlockPosKey.of(b), data);
                    soundPacketFilter.trackSquiddyBlock(world, x, y, z);
                    // lit comes from burnTime in the decoded record, so a furnace saved mid-burn
                    // gets its light back as soon as its chunk loads.
                    if (data.lit) {
                        placeOrRefreshAuxLight(b);
                    }
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Feeds every already loaded chunk through onChunkLoad as a synthetic load that is not new, so
     * furnaces in chunks loaded before this call are also tracked and drawn.
     */
    public void scanAllLoadedChunks() {
        for (World w : Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) {
                onChunkLoad(new ChunkLoadEvent(c, false));
            }
        }
    }

    // ─── Furnace UI interactions (click/close/etc) ────────────────────────────

    @EventHandler(ignoreCancelled = true)
    public void onUiClick(InventoryClickEvent event) {
        // Only windows created by openFurnaceUi carry this holder; clicks outside the window are
        // ignored.
        Inventory inv = event.getInventory();
        if (!(inv.getHolder() instanceof SquiddyFurnaceHolder)) return;
        if (event.getSlotType() == InventoryType.SlotType.OUTSIDE) return;
        // Do not let barrier items be placed from the cursor.
        ItemStack cursor = event.getCursor();
        // Only the cursor item is checked: a click that carries a barrier is cancelled, and any
        // other click goes ahead.
        if (cursor != null && cursor.getType() == Material.BARRIER) event.setCancelled(true);
    }

    /**
     * Saves a closing window's slots to the furnace record. This class's own windows are found
     * through the holder's block, and other furnace views through the player's open-furnace
     * mapping.
     */
    @EventHandler
    public void onUiClose(InventoryCloseEvent event) {
        try {
            HumanEntity player = event.getPlayer();
            Inventory inv = event.getInventory();

            if (inv.getHolder() instanceof SquiddyFurnaceHolder holder) {
                Block block = holder.block();
                FurnaceData data = peekChunkData(block);
                // A missing record means the furnace is gone, and the close then saves nothing.
                if (data == null) return;
                data.setInventoryFrom(inv);
                putChunkData(block, data);
                // loaded is pointed at this updated record, so the next tick works from the slots
                // just saved.
                loaded.put(BlockPosKey.of(block), data);
                return;
            }
            // Other furnace views: persist to the squiddy furnace this player has open.
            if (event.getView().getType() == InventoryType.FURNACE) {
                // The mapping was set when openFurnaceUi opened the window.
                BlockPosKey pos = openSquiddyFurnaceByPlayer.get(player.getUniqueId());
                if (pos == null) return;
                World w = Bukkit.getWorld(pos.world());
                if (w == null) return;
                Block block = w.getBlockAt(pos.x(), pos.y(), pos.z());
                FurnaceData data = peekChunkData(block);
                if (data == null) return;
                data.setInventoryFrom(inv);
                putChunkData(block, data);
                loaded.put(pos, data);
            }
        } finally {
            // Do not leak stale mapping after any furnace UI closes.
            if (event.getView().getType() == InventoryType.FURNACE) {
                // The finally block runs on every path, including the early returns, so the
                // mapping is cleared even when nothing was saved.
                openSquiddyFurnaceByPlayer.remove(event.getPlayer().getUniqueId());
            }
        }
    }

    // ─── Internals ────────────────────────────────────────────────────────────

    private void openFurnaceUi(Player player, Block block, FurnaceData data) {
        // A translatable title lets each client show the furnace title in its own language.
        Component title = Component.translatable("container.furnace");
        // A furnace already open for another player is opened on that same window, so the slots
        // are not copied into a second one.
        OpenUi shared = findOpenFurnaceUi(BlockPosKey.of(block));
        // A new window takes its slots and progress from data. A shared window is opened as it is,
        // so all viewers edit the same inventory.
        Inventory inv = shared != null ? shared.top() : Bukkit.createInventory(new SquiddyFurnaceHolder(block), InventoryType.FURNACE, title);
        if (shared == null) data.applyTo(inv);
        // Bedrock proxy safety: force a real vanilla furnace signal for the viewer at this spot.
        if (PaperBedrockPlayers.isBedrock(player)) {
            try {
                // The Bedrock client is shown a real furnace block at this spot before the window
                // opens, and two ticks later the proxy override is sent again.
                player.sendBlockChange(block.getLocation(), Material.FURNACE.createBlockData());
                // Re-apply the proxy override shortly after opening.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    try { resendBedrockOverride(block); } catch (Throwable ignored) {}
                }, 2L);
            } catch (Throwable ignored) {}
        }
        player.openInventory(inv);
        // The mapping is stored after openInventory because opening closes any current view, and
        // closing a furnace view clears this player's mapping in onUiClose's finally block.
        openSquiddyFurnaceByPlayer.put(player.getUniqueId(), BlockPosKey.of(block));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the entry stops findOpenFurnaceUi and progress sync from matching a player who
        // has left.
        openSquiddyFurnaceByPlayer.remove(event.getPlayer().getUniqueId());
    }

    private void startTickTask() {
        // Delay and period are both TICK_PERIOD, so the first run comes one tick after
        // construction.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickAllLoaded, TICK_PERIOD, TICK_PERIOD);
    }

    private void tickAllLoaded() {
        // The map is a ConcurrentHashMap, so removing entries while iterating it does not throw.
        for (Map.Entry<BlockPosKey, FurnaceData> entry : loaded.entrySet()) {
            BlockPosKey key = entry.getKey();
            FurnaceData data = entry.getValue();
            World world = Bukkit.getWorld(key.world());
            // Entries whose world is not loaded stay in the map and are skipped.
            if (world == null) continue;
            // A furnace whose chunk has unloaded is dropped here, so reading its record does not
            // load the chunk again; onChunkLoad tracks it anew.
            if (!world.isChunkLoaded(key.x() >> 4, key.z() >> 4)) {
                loaded.remove(key);
                continue;
            }
            Block block = world.getBlockAt(key.x(), key.y(), key.z());
            FurnaceData persisted = peekChunkData(block);
            // A position whose chunk record is gone is skipped but stays in loaded.
            if (persisted == null) continue;
            // Merging copies slots and variant from the record and keeps the larger timers, so
            // slots saved by the close handler reach the live state.
            data.mergeFrom(persisted);

            OpenUi openUi = findOpenFurnaceUi(key);
            // Every viewer of the same position shares one window (see openFurnaceUi), so the
            // first matching viewer's slots are the ones all of them see.
            UiPullResult ui = openUi != null ? pullOpenFurnaceUiContents(openUi, data) : UiPullResult.noChange();
            boolean uiChanged = ui.changed;
            // The lit state is captured before the step so that a change in burning can be seen
            // after it.
            boolean wasLit = data.lit;

            ItemStack beforeInput = data.input;
            ItemStack beforeFuel = data.fuel;
            ItemStack beforeOutput = data.output;
            // Window contents are pulled before tickSmelt, so a player's edit is smelted in the
            // same step. changed is true whenever a counter moves, so a burning furnace is saved
            // on every tick.
            boolean changed = data.tickSmelt(plugin) || uiChanged;
            // A change in lit state swaps the model between its lit and unlit items through
            // applyState.
            if (wasLit != data.lit) {
                changed = true;
                // Saved first: applyState's Bedrock resend reads the record from the chunk.
                putChunkData(block, data);
                applyState(block, data);
            }
            // Stored experience is paid out only on a tick when output was taken from the window,
            // e.g. 2.6 stored gives 2 or 3 points, and pendingXp is then zero.
            if (ui.outputTaken && data.pendingXp > 0f) {
                dropStoredFurnaceExperience(world, block.getLocation(), data);
                changed = true;
            }
            // Slots are pushed to the window only when the smelting step changed them, so an
            // untouched window is not rewritten on every tick.
            if (openUi != null && inventoryChanged(beforeInput, beforeFuel, beforeOutput, data)) {
                pushInventoryToOpenUi(openUi, data);
            }
            if (data.lit) {
                emitAmbience(world, block.getLocation(), data.facing);
            }
            // Runs each tick; placeOrRefreshAuxLight returns early when its light is already in
            // place, and removeAuxLightBlock returns early when no offset is stored.
            if (data.lit) {
                placeOrRefreshAuxLight(block);
            } else {
                removeAuxLightBlock(block);
            }
            // Keep the progress bars of any open UI in sync.
            syncOpenFurnaceUiProgress(key, data);
            if (changed) {
                // Saves only when something moved, whether from the window, the smelting step or
                // the experience payout.
                putChunkData(block, data);
            }
        }
    }

    /**
     * Returns the first online player mapped to this position who still has a furnace view open,
     * together with that view's top inventory, or null when there is none.
     */
    private OpenUi findOpenFurnaceUi(BlockPosKey key) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p == null || !p.isOnline()) continue;
            if (!key.equals(openSquiddyFurnaceByPlayer.get(p.getUniqueId()))) continue;
            InventoryView view = p.getOpenInventory();
            if (view.getType() != InventoryType.FURNACE) continue;
            var top = view.getTopInventory();
            if (top == null) continue;
            return new OpenUi(p, top);
        }
        return null;
    }

    private UiPullResult pullOpenFurnaceUiContents(OpenUi openUi, FurnaceData data) {
        if (data == null || openUi == null || openUi.top == null) return UiPullResult.noChange();
        var top = openUi.top;
        // Slots 0, 1 and 2 are input, fuel and result, the same order used by applyTo and
        // setInventoryFrom.
        ItemStack in0 = top.getItem(0);
        ItemStack in1 = top.getItem(1);
        ItemStack in2 = top.getItem(2);

        ItemStack beforeOut = data.output;
        ItemStack afterOut = FurnaceData.sanitize(in2);
        // Taken is judged against the output stored before this pull, e.g. 5 ingots stored and 3
        // in the slot counts as taken.
        boolean outputTaken = outputDecreased(beforeOut, afterOut);

        // Compared before setInventoryFrom overwrites the stored slots, which is why the stored
        // values are read first.
        boolean changed = !sameStack(data.input, in0)
                || !sameStack(data.fuel, in1)
                || !sameStack(data.output, in2);

        // The stored slots become copies of the window's slots, with empty ones stored as null.
        data.setInventoryFrom(top);
        return new UiPullResult(changed, outputTaken);
    }

    private static boolean sameStack(ItemStack a, ItemStack b) {
        // Null, air and non-positive amounts all count as empty, and two empties are equal;
        // otherwise type, amount and isSimilar must all match.
        if (a == null || a.getType().isAir() || a.getAmount() <= 0) return b == null || b.getType().isAir() || b.getAmount() <= 0;
        if (b == null || b.getType().isAir() || b.getAmount() <= 0) return false;
        if (a.getType() != b.getType() || a.getAmount() != b.getAmount()) return false;
        return a.isSimilar(b);
    }

    private static boolean outputDecreased(ItemStack before, ItemStack after) {
        // Nothing stored means nothing can be taken. After a non-empty output, an empty slot, a
        // different type or a smaller amount counts as taken.
        if (before == null || before.getType().isAir() || before.getAmount() <= 0) return false;
        if (after == null || after.getType().isAir() || after.getAmount() <= 0) return true;
        if (before.getType() != after.getType()) return true;
        return after.getAmount() < before.getAmount();
    }

    private static boolean inventoryChanged(ItemStack beforeInput, ItemStack beforeFuel, ItemStack beforeOutput, FurnaceData after) {
        if (after == null) return false;
        // Compares the slots saved before tickSmelt with those after it, using the same empty
        // rules as sameStack.
        return !sameStack(beforeInput, after.input)
                || !sameStack(beforeFuel, after.fuel)
                || !sameStack(beforeOutput, after.output);
    }

    private static void pushInventoryToOpenUi(OpenUi openUi, FurnaceData data) {
        if (openUi == null || openUi.top == null || data == null) return;
        // Any exception from the window is swallowed, so the tick loop goes on to the remaining
        // furnaces.
        try {
            openUi.top.setItem(0, data.input);
            openUi.top.setItem(1, data.fuel);
            openUi.top.setItem(2, data.output);
        } catch (Throwable ignored) {}
    }

    private void dropStoredFurnaceExperience(World world, Location furnaceBlockLoc, FurnaceData data) {
        if (world == null || furnaceBlockLoc == null || data == null) return;
        float stored = data.pendingXp;
        if (stored <= 0f) return;
        // pendingXp is reset before any orb is spawned, so a failed spawn cannot pay the same
        // experience twice.
        data.pendingXp = 0f;
        // The fractional part rounds up with a probability equal to the fraction.
        int toDrop = furnaceXpToInteger(stored);
        if (toDrop <= 0) return;
        Location at = furnaceBlockLoc.clone().add(0.5, 0.5, 0.5);
        try {
            // Each orb carries at most 50 points, e.g. 120 points spawn as 50, 50 and 20.
            while (toDrop > 0) {
                int give = Math.min(toDrop, 50);
                world.spawn(at, ExperienceOrb.class, orb -> orb.setExperience(give));
                toDrop -= give;
            }
        } catch (Throwable ignored) {
            // If spawning throws, the points not yet spawned go to the first online player within
            // 6 blocks (36 squared) of the block centre, or to nobody.
            for (Player p : world.getPlayers()) {
                if (p == null || !p.isOnline()) continue;
                if (p.getLocation().distanceSquared(at) <= 36d) {
                    p.giveExp(toDrop);
                    break;
                }
            }
        }
    }

    private static int furnaceXpToInteger(float xp) {
        if (xp <= 0f) return 0;
        // For example, 2.3 gives 2, raised to 3 on a 30 percent draw; whole numbers come back
        // unchanged.
        int whole = (int) Math.floor(xp);
        float frac = xp - whole;
        if (frac > 0f && Math.random() < frac) whole++;
        return whole;
    }

    private void syncOpenFurnaceUiProgress(BlockPosKey key, FurnaceData data) {
        if (data == null) return;
        // Every online player is passed on; the per-player method keeps only those mapped to this
        // position with a furnace view open.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p == null || !p.isOnline()) continue;
            syncFurnaceMenuForPlayer(p, key, data);
        }
    }

    private void syncFurnaceMenuForPlayer(Player player, BlockPosKey key, FurnaceData data) {
        if (player == null || !player.isOnline() || data == null) return;
        if (!key.equals(openSquiddyFurnaceByPlayer.get(player.getUniqueId()))) return;
        InventoryView view = player.getOpenInventory();
        if (view.getType() != InventoryType.FURNACE) return;
        var top = view.getTopInventory();
        if (top == null) return;

        // Values are clamped to 0..32767 before being sent to the window.
        int burn = clampToContainerShort(data.burnTime);
        int burnMax = clampToContainerShort(data.burnDuration);
        // The maximum is raised to at least the remaining burn, e.g. burn 300 with a stored
        // duration of 200 sends 300 for both, so the flame never shows more than full.
        if (burn > 0 && burnMax < burn) burnMax = burn;
        int cook = clampToContainerShort(data.cookTime);
        // A non-positive cookTimeTotal falls back to 200, and the total is at least 1, e.g. a
        // total of 0 sends 200.
        int cookTotal = clampToContainerShort(Math.max(1, data.cookTimeTotal > 0 ? data.cookTimeTotal : 200));

        PaperFurnaceGuiDataSync.apply(player, burn, burnMax, cook, cookTotal);

        // Also update the inventory's own progress values where the API allows it.
        if (top instanceof FurnaceInventory fi) {
            // Unclamped values are passed here; setFurnaceProgress clamps them where it uses a
            // short setter.
            setFurnaceProgress(fi, data.burnTime, data.cookTime, data.cookTimeTotal);
        }
    }

    private static int clampToContainerShort(int v) {
        return Math.max(0, Math.min(Short.MAX_VALUE, v));
    }

    private void placeOrRefreshAuxLight(Block furnaceBlock) {
        World world = furnaceBlock.getWorld();
        Chunk chunk = furnaceBlock.getChunk();
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        NamespacedKey nk = furAuxKey(furnaceBlock.getX(), furnaceBlock.getY(), furnaceBlock.getZ());
        // An offset stored for a block that is still LIGHT at level 13 means nothing is done,
        // which keeps this call cheap when it runs every tick for a lit furnace.
        String stored = pdc.get(nk, PersistentDataType.STRING);
        if (stored != null && !stored.isBlank()) {
            Block aux = auxBlockFromStoredOffset(furnaceBlock, stored);
            if (aux != null && aux.getType() == Material.LIGHT) {
                BlockData bd = aux.getBlockData();
                if (bd instanceof Levelled lev && lev.getLevel() == FURNACE_AUX_LIGHT_LEVEL) return;
            }
            // Stale PDC; scrub block if still LIGHT, then try to place again.
            removeAuxLightBlock(furnaceBlock);
        }
        int fx = furnaceBlock.getX();
        int fy = furnaceBlock.getY();
        int fz = furnaceBlock.getZ();
        // When no neighbour is plain air, no light is placed and no offset is stored, so the next
        // call tries again.
        for (int[] o : AUX_LIGHT_OFFSETS) {
            Block rel = world.getBlockAt(fx + o[0], fy + o[1], fz + o[2]);
            if (!isReplaceablePlainAir(rel)) continue;
            BlockData light = Material.LIGHT.createBlockData();
            if (light instanceof Levelled lev) {
                lev.setLevel(FURNACE_AUX_LIGHT_LEVEL);
                // Placed without physics updates, as is the plain LIGHT fallback below.
                rel.setBlockData(lev, false);
            } else {
                rel.setType(Material.LIGHT, false);
            }
            // The offset is stored as "dx,dy,dz", e.g. "0,1,0" for the block above, which
            // auxBlockFromStoredOffset reads back.
            pdc.set(nk, PersistentDataType.STRING, o[0] + "," + o[1] + "," + o[2]);
            return;
        }
    }

    private void removeAuxLightBlock(Block furnaceBlock) {
        Chunk chunk = furnaceBlock.getChunk();
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        NamespacedKey nk = furAuxKey(furnaceBlock.getX(), furnaceBlock.getY(), furnaceBlock.getZ());
        String stored = pdc.get(nk, PersistentDataType.STRING);
        if (stored == null || stored.isBlank()) return;
        Block aux = auxBlockFromStoredOffset(furnaceBlock, stored);
        // The key is removed even when the offset cannot be parsed or the block is no longer
        // LIGHT.
        pdc.remove(nk);
        if (aux == null) return;
        // Only a LIGHT block is cleared, so anything placed in that spot since is left as it is.
        if (aux.getType() == Material.LIGHT) {
            aux.setType(Material.AIR, false);
        }
    }

    private static Block auxBlockFromStoredOffset(Block furnace, String stored) {
        // Needs exactly three comma-separated integers, e.g. "1,0,0" gives the east neighbour; any
        // other form returns null.
        String[] p = stored.split(",", -1);
        if (p.length != 3) return null;
        try {
            int dx = Integer.parseInt(p[0]);
            int dy = Integer.parseInt(p[1]);
            int dz = Integer.parseInt(p[2]);
            return furnace.getWorld().getBlockAt(furnace.getX() + dx, furnace.getY() + dy, furnace.getZ() + dz);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isReplaceablePlainAir(Block block) {
        Material t = block.getType();
        // Only the three air types count, so water, plants and other blocks are never replaced.
        return t == Material.AIR || t == Material.CAVE_AIR || t == Material.VOID_AIR;
    }

    private void emitAmbience(World world, Location loc, BlockFace facing) {
        // Keep it cheap: only emit a puff every few ticks.
        long gameTime = world.getGameTime();
        // The position terms can move different furnaces onto different ticks. Masking with 3 lets
        // one tick in four through, and the random check below halves that to about one puff every
        // eight ticks per furnace.
        long gate = (gameTime + (loc.getBlockX() * 73428767L) + (loc.getBlockY() * 912931L) + (loc.getBlockZ() * 19349663L)) & 3L;
        if (gate != 0L) return;
        if (Math.random() >= 0.50) return;
        double x = loc.getBlockX() + 0.5;
        double y = loc.getBlockY();
        double z = loc.getBlockZ() + 0.5;
        // w puts the puff 0.52 from the centre, just past the face given by facing; h shifts it
        // sideways by up to 0.3, and v raises it by up to 6/16 of a block. For NORTH, oz is -0.52
        // and ox is h.
        double w = 0.52;
        double h = (Math.random() * 0.60) - 0.30;
        double v = (Math.random() * (6.0 / 16.0));
        double ox = (facing == BlockFace.EAST) ? w : (facing == BlockFace.WEST) ? -w : h;
        double oz = (facing == BlockFace.SOUTH) ? w : (facing == BlockFace.NORTH) ? -w : h;
        double px = x + ox;
        double py = y + v;
        double pz = z + oz;

        Particle smoke = resolveSmokeParticle();
        if (smoke != null) {
            world.spawnParticle(smoke, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }
        world.spawnParticle(Particle.FLAME, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
        // The crackle plays on about one puff in ten, from the lower centre of the block.
        if (Math.random() < 0.10) {
            world.playSound(new Location(world, x, y, z), Sound.BLOCK_FURNACE_FIRE_CRACKLE, SoundCategory.BLOCKS, 1.0f, 1.0f);
        }
    }

    private static Particle resolveSmokeParticle() {
        try {
            // Tries three enum names in turn because valueOf throws for a name the running enum
            // lacks; a null result means only flame is emitted.
            return Particle.valueOf("SMOKE");
        } catch (Throwable ignored) {}
        try {
            return Particle.valueOf("SMOKE_NORMAL");
        } catch (Throwable ignored) {}
        try {
            return Particle.valueOf("SMOKE_LARGE");
        } catch (Throwable ignored) {}
        return null;
    }

    private void applyState(Block block, FurnaceData data) {
        if (block == null || data == null) return;
        // The block is replaced only when it is not already a BARRIER, and without physics
        // updates.
        if (block.getType() != Material.BARRIER) {
            block.setType(Material.BARRIER, false);
        }
        spawnOrUpdateDisplay(block, data);
        resendBedrockOverride(block);
    }

    private void spawnOrUpdateDisplay(Block block, FurnaceData data) {
        if (block == null || data == null) return;
        // The model item carries both variant and lit state, so a change in lit is shown by
        // updating the display with a different item.
        ItemStack model = PaperItemStacks.squiddyFurnaceWithVariant(plugin, data.variantKey, data.lit);
        // The yaw turns the model toward data.facing.
        float yaw = yawForFacing(data.facing);
        PaperEntityBackedBlockVisual.spawnTaggedItemDisplay(legacyVisualEntityKey, block.getWorld(), block.getX(), block.getY(), block.getZ(), model, Material.BARRIER, yaw);
    }

    private void resendBedrockOverride(Block block) {
        if (block == null) return;
        try {
            // Only Bedrock players in the block's world get the override, and a player whose
            // mapping returns null is skipped; any exception ends the loop quietly.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p == null || !p.isOnline() || !PaperBedrockPlayers.isBedrock(p)) continue;
                if (p.getWorld() != block.getWorld()) continue;
                BlockData override = bedrockProxyMapper.overrideBlockData(p, block);
                if (override == null) continue;
                p.sendBlockChange(block.getLocation(), override);
            }
        } catch (Throwable ignored) {}
    }

    private static float yawForFacing(BlockFace facing) {
        // SOUTH gives 0, EAST 90, NORTH 180 and WEST 270; null and any other face get 180, the
        // same as NORTH.
        if (facing == null) return 180f;
        return switch (facing) {
            case SOUTH -> 0f;
            case WEST -> 270f;
            case NORTH -> 180f;
            case EAST -> 90f;
            default -> 180f;
        };
    }

    private FurnaceData peekChunkData(Block block) {
        // Each call decodes a new FurnaceData, so the result is never the object held in loaded,
        // and changes to it reach the chunk only through putChunkData.
        if (block == null) return null;
        Chunk chunk = block.getChunk();
        String payload = chunk.getPersistentDataContainer().get(furnaceKey(block.getX(), block.getY(), block.getZ()), PersistentDataType.STRING);
        return payload == null ? null : FurnaceData.decode(payload);
    }

    private void putChunkData(Block block, FurnaceData data) {
        Chunk chunk = block.getChunk();
        // Overwrites any record at this position with the encoded string.
        chunk.getPersistentDataContainer().set(furnaceKey(block.getX(), block.getY(), block.getZ()), PersistentDataType.STRING, data.encode());
    }

    private void takeChunkData(Block block) {
        Chunk chunk = block.getChunk();
        chunk.getPersistentDataContainer().remove(furnaceKey(block.getX(), block.getY(), block.getZ()));
    }

    private static BlockFace facingFromPlayer(Player player) {
        // A null player gives a furnace facing NORTH.
        if (player == null) return BlockFace.NORTH;
        // `getFacing()` is the direction the player is *looking*. We want the furnace to face back
        // toward the player so it matches vanilla furnace behavior.
        BlockFace f = player.getFacing();
        BlockFace back = (f == null) ? BlockFace.NORTH : f.getOppositeFace();
        // Up, down and any non-cardinal face become NORTH, matching the four faces decode accepts.
        return switch (back) {
            case NORTH, EAST, SOUTH, WEST -> back;
            default -> BlockFace.NORTH;
        };
    }

    private static boolean isPickaxe(ItemStack hand) {
        if (hand == null || hand.getType().isAir()) return false;
        String n = hand.getType().name();
        return n.endsWith("_PICKAXE");
    }

    private static String normalizeVariant(String v) {
        // Trims and lower-cases with Locale.ROOT, so "  Foo " matches a listed "foo"; null, blank
        // or unknown input gives the first entry of VARIANT_KEYS.
        String s = (v == null ? "" : v.trim().toLowerCase(Locale.ROOT));
        if (SquiddyFurnace.VARIANT_KEYS.contains(s)) return s;
        return SquiddyFurnace.VARIANT_KEYS.get(0);
    }

    private static void setFurnaceProgress(FurnaceInventory inv, int burnTime, int cookTime, int cookTimeTotal) {
        // Method names differ across API versions; invoke them reflectively.
        tryInvokeShort(inv, "setBurnTime", burnTime);
        tryInvokeShort(inv, "setCookTime", cookTime);
        // The cook total uses the short setter first and the int one only when that call fails.
        if (!tryInvokeShort(inv, "setCookTimeTotal", cookTimeTotal)) {
            tryInvokeInt(inv, "setCookingTotalTime", cookTimeTotal);
        }
    }

    private static FurnaceProgress readFurnaceProgress(FurnaceInventory inv) {
        // Returns null unless burn, cook and some total can all be read, and raises the total to
        // at least 1.
        Integer burn = tryReadShort(inv, "getBurnTime");
        Integer cook = tryReadShort(inv, "getCookTime");
        Integer total = tryReadShort(inv, "getCookTimeTotal");
        if (total == null) total = tryReadInt(inv, "getCookingTotalTime");
        if (burn == null || cook == null || total == null) return null;
        return new FurnaceProgress(burn, cook, Math.max(1, total));
    }

    private static boolean tryInvokeShort(Object target, String method, int value) {
        try {
            // Looks up a public method that takes a short and clamps the value to 0..32767; any
            // failure, including a missing method, returns false.
            target.getClass().getMethod(method, short.class).invoke(target, (short) Math.max(0, Math.min(Short.MAX_VALUE, value)));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean tryInvokeInt(Object target, String method, int value) {
        try {
            // The same lookup for an int parameter; negative values become 0.
            target.getClass().getMethod(method, int.class).invoke(target, Math.max(0, value));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Integer tryReadShort(Object target, String method) {
        try {
            Object v = target.getClass().getMethod(method).invoke(target);
            // Returns null unless the getter yields a boxed Short.
            if (!(v instanceof Short s)) return null;
            return (int) s.shortValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer tryReadInt(Object target, String method) {
        try {
            Object v = target.getClass().getMethod(method).invoke(target);
            if (!(v instanceof Integer i)) return null;
            return i;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static RecipeResult resolveSmelting(ItemStack input) {
        // Empty input has no recipe, so canSmelt fails and cooking does not advance.
        if (input == null || input.getType().isAir() || input.getAmount() <= 0) return null;
        // The full recipe iterator is walked first and the first furnace recipe that accepts the
        // input wins; the getRecipesFor list is checked with the same matcher only when none does.
        RecipeResult fromIterator = resolveSmeltingFromIterator(input);
        if (fromIterator != null) return fromIterator;
        // Fallback: recipes registered for this input.
        try {
            var list = Bukkit.getRecipesFor(input);
            for (var r : list) {
                RecipeResult rr = furnaceRecipeMatch(r, input);
                if (rr != null) return rr;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static RecipeResult resolveSmeltingFromIterator(ItemStack input) {
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            RecipeResult rr = furnaceRecipeMatch(r, input);
            if (rr != null) return rr;
        }
        return null;
    }

    private static RecipeResult furnaceRecipeMatch(Recipe r, ItemStack input) {
        // Only FurnaceRecipe instances are considered; every other recipe type returns null.
        if (!(r instanceof FurnaceRecipe fr)) return null;
        boolean matches;
        RecipeChoice choice = fr.getInputChoice();
        // A RecipeChoice tests the whole stack, while without one only the material type is
        // compared.
        if (choice != null) {
            matches = choice.test(input);
        } else {
            ItemStack in = fr.getInput();
            matches = in != null && !in.getType().isAir() && in.getType() == input.getType();
        }
        if (!matches) {
            return null;
        }
        ItemStack out = fr.getResult();
        if (out == null || out.getType().isAir()) {
            return null;
        }
        // A non-positive cooking time falls back to 200 ticks; experience is clamped at zero, and
        // the result is cloned so the recipe's own stack is never handed out.
        int cook = fr.getCookingTime() > 0 ? fr.getCookingTime() : 200;
        float exp = 0f;
        try {
            exp = fr.getExperience();
        } catch (Throwable ignored) {}
        return new RecipeResult(out.clone(), cook, Math.max(0f, exp));
    }

    private static int fuelBurnTicks(ItemStack fuel) {
        // Returns burn ticks for one item of the stack, and 0 for an empty slot.
        if (fuel == null || fuel.getType().isAir() || fuel.getAmount() <= 0) return 0;
        return switch (fuel.getType()) {
            // One coal burns 1600 ticks, enough for eight items at the default 200-tick cook time.
            case COAL, CHARCOAL -> 1600;
            case COAL_BLOCK -> 16000;
            case LAVA_BUCKET -> 20000;
            case BLAZE_ROD -> 2400;
            case STICK -> 100;
            case BAMBOO -> 50;
            case DRIED_KELP_BLOCK -> 4000;
            // Planks: 300 ticks each.
            case OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS,
                    MANGROVE_PLANKS, CHERRY_PLANKS, BAMBOO_PLANKS, CRIMSON_PLANKS, WARPED_PLANKS -> 300;
            // Logs/wood: 300 ticks.
            case OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG,
                    STRIPPED_OAK_LOG, STRIPPED_SPRUCE_LOG, STRIPPED_BIRCH_LOG, STRIPPED_JUNGLE_LOG,
                    STRIPPED_ACACIA_LOG, STRIPPED_DARK_OAK_LOG, STRIPPED_MANGROVE_LOG, STRIPPED_CHERRY_LOG,
                    OAK_WOOD, SPRUCE_WOOD, BIRCH_WOOD, JUNGLE_WOOD, ACACIA_WOOD, DARK_OAK_WOOD, MANGROVE_WOOD,
                    CHERRY_WOOD, STRIPPED_OAK_WOOD, STRIPPED_SPRUCE_WOOD, STRIPPED_BIRCH_WOOD,
                    STRIPPED_JUNGLE_WOOD, STRIPPED_ACACIA_WOOD, STRIPPED_DARK_OAK_WOOD,
                    STRIPPED_MANGROVE_WOOD, STRIPPED_CHERRY_WOOD -> 300;
            // Any other material that reports isFuel burns 200 ticks, and anything else is not
            // fuel.
            default -> fuel.getType().isFuel() ? 200 : 0;
        };
    }

    private record BlockPosKey(String world, int x, int y, int z) {
        /**
         * Keys hold the world name, so the tick task can find the world again with
         * Bukkit.getWorld, and record equality makes two keys for the same spot match.
         */
        static BlockPosKey of(Block b) {
            return new BlockPosKey(b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
        }
    }

    /**
     * Marks inventories created by openFurnaceUi; the close handler reads the block from it to
     * find the record to save.
     */
    private static final class SquiddyFurnaceHolder implements InventoryHolder {
        private final Block block;

        private SquiddyFurnaceHolder(Block block) {
            this.block = block;
        }

        public Block block() {
            return block;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * All state of one furnace: variant, facing, the three slots, burn and cook counters in ticks,
     * and experience awaiting pickup; encode and decode turn it into and out of the chunk string.
     */
    private static final class FurnaceData {
        private String variantKey;
        private BlockFace facing;
        private boolean lit;
        private ItemStack input;
        private ItemStack fuel;
        private ItemStack output;
        /**
         * Ticks left on the fuel item currently burning; a value above 0 means lit.
         */
        private int burnTime;
        /**
         * Full burn length of that fuel item, used as the maximum for the flame bar.
         */
        private int burnDuration;
        /**
         * Ticks cooked so far on the current input item.
         */
        private int cookTime;
        /**
         * Ticks needed per item, taken from the matched recipe.
         */
        private int cookTimeTotal;
        /**
         * Experience earned by smelting and held until output is taken from a window.
         */
        private float pendingXp;

        static FurnaceData fresh(String variantKey, BlockFace facing) {
            FurnaceData d = new FurnaceData();
            d.variantKey = variantKey;
            d.facing = facing;
            d.lit = false;
            d.input = null;
            d.fuel = null;
            d.output = null;
            d.burnTime = 0;
            d.burnDuration = 0;
            d.cookTime = 0;
            // Default of 200 ticks until a recipe sets the total.
            d.cookTimeTotal = 200;
            d.pendingXp = 0f;
            return d;
        }

        /**
         * Base64 output never contains a pipe, and empty items are written as empty fields, so
         * decode's split finds the same field count.
         */
        String encode() {
            // Keep it tight: variant|facing|lit|burn|burnMax|cook|cookTotal|in|fuel|out|xp
            // ItemStacks are encoded via Bukkit object stream base64.
            return String.join("|",
                    variantKey,
                    facing.name(),
                    lit ? "1" : "0",
                    Integer.toString(burnTime),
                    Integer.toString(burnDuration),
                    Integer.toString(cookTime),
                    Integer.toString(cookTimeTotal),
                    b64Item(input),
                    b64Item(fuel),
                    b64Item(output),
                    Float.toString(pendingXp)
            );
        }

        static FurnaceData decode(String s) {
            if (s == null || s.isBlank()) return null;
            // The -1 limit keeps trailing empty fields, so a record ending in empty items still
            // has 10 or 11 parts; a 10-part record has no experience field and loads with zero.
            String[] p = s.split("\\|", -1);
            if (p.length != 10 && p.length != 11) return null;
            try {
                FurnaceData d = new FurnaceData();
                d.variantKey = PaperSquiddyFurnaceVisual.normalizeVariant(p[0]);
                // valueOf throws on an unknown name, which the catch turns into a null result;
                // non-cardinal faces become NORTH.
                d.facing = BlockFace.valueOf(p[1]);
                if (d.facing != BlockFace.NORTH && d.facing != BlockFace.EAST && d.facing != BlockFace.SOUTH && d.facing != BlockFace.WEST) {
                    d.facing = BlockFace.NORTH;
                }
                d.burnTime = Integer.parseInt(p[3]);
                d.burnDuration = Integer.parseInt(p[4]);
                d.cookTime = Integer.parseInt(p[5]);
                d.cookTimeTotal = Integer.parseInt(p[6]);
                d.input = unb64Item(p[7]);
                d.fuel = unb64Item(p[8]);
                d.output = unb64Item(p[9]);
                d.pendingXp = (p.length == 11 && !p[10].isBlank()) ? Float.parseFloat(p[10]) : 0f;
                // The stored lit field at index 2 is not read; lit is derived from burnTime, e.g.
                // burnTime 0 always loads as unlit.
                d.lit = d.burnTime > 0;
                return d;
            } catch (Exception ignored) {
                return null;
            }
        }

        void applyTo(Inventory inv) {
            inv.setItem(0, input);
            inv.setItem(1, fuel);
            inv.setItem(2, output);
            // Progress is set only on furnace inventories, through the reflective setters.
            if (inv instanceof FurnaceInventory fi) {
                PaperSquiddyFurnaceVisual.setFurnaceProgress(fi, burnTime, cookTime, cookTimeTotal);
            }
        }

        void setInventoryFrom(Inventory inv) {
            // Each slot is copied, and empty slots are stored as null.
            this.input = sanitize(inv.getItem(0));
            this.fuel = sanitize(inv.getItem(1));
            this.output = sanitize(inv.getItem(2));
        }

        ItemStack[] inventoryContents() {
            // Array order matches slot order and holds nulls for empty slots, which onBreak skips.
            return new ItemStack[] {input, fuel, output};
        }

        void mergeFrom(FurnaceData persisted) {
            if (persisted == null) return;
            // Variant, facing and slots always come from the persisted record, so window edits
            // saved to the chunk win over the live copy.
            variantKey = persisted.variantKey;
            facing = persisted.facing;
            input = persisted.input;
            fuel = persisted.fuel;
            output = persisted.output;
            pendingXp = Math.max(pendingXp, persisted.pendingXp);
            // Do not wipe live process by defaulting missing persisted indices to 0.
            burnTime = Math.max(burnTime, persisted.burnTime);
            burnDuration = Math.max(burnDuration, persisted.burnDuration);
            cookTime = Math.max(cookTime, persisted.cookTime);
            // A non-positive persisted total leaves the current total in place.
            cookTimeTotal = persisted.cookTimeTotal > 0 ? persisted.cookTimeTotal : cookTimeTotal;
        }
        boolean tickSmelt(Plugin plugin) {
            boolean changed = false;
            // The recipe is looked up on every step, so swapping the input changes the required
            // cook time at once.
            RecipeResult rr = PaperSquiddyFurnaceVisual.resolveSmelting(input);
            if (rr != null && rr.cookTimeTicks > 0) {
                cookTimeTotal = rr.cookTimeTicks;
            } else if (cookTimeTotal <= 0) {
                cookTimeTotal = 200;
            }

            // Fuel burn timer
            if (burnTime > 0) {
                // The timer counts down before fuel is checked, so the step where it reaches 0 can
                // refuel right away.
                burnTime--;
                changed = true;
            }
            boolean canSmelt = canSmelt(rr);

            // Consume fuel if we can smelt and need burn time.
            if (burnTime == 0 && canSmelt) {
                // Fuel is taken on the same step burnTime reaches 0, so a furnace with fuel and
                // smeltable input stays lit without a gap; fuel is kept while nothing can smelt.
                int dur = fuelBurnTicks(fuel);
                if (dur > 0) {
                    consumeOneFuel();
                    // Both are set to the item's value, e.g. 1600 and 1600 for coal, so the flame
                    // bar starts full.
                    burnTime = dur;
                    burnDuration = dur;
                    changed = true;
                }
            }

            // Cook progress while burning (vanilla does NOT progress input without active burn).
            if (burnTime > 0 && canSmelt) {
                cookTime++;
                changed = true;
                // With a total of 200, the 200th burning step finishes one item and resets
                // cookTime to 0.
                if (cookTime >= cookTimeTotal) {
                    cookTime = 0;
                    if (rr != null) {
                        smeltOnce(rr);
                        changed = true;
                    }
                }
            } else if (cookTime != 0) {
                // Vanilla uses a small cooldown (-2) when it can't smelt.
                cookTime = Math.max(0, cookTime - 2);
                changed = true;
            }

            // lit always follows burnTime after the step, and a flip counts as a change.
            boolean nowLit = burnTime > 0;
            if (lit != nowLit) {
                lit = nowLit;
                changed = true;
            }
            return changed;
        }
        private boolean canSmelt(RecipeResult rr) {
            if (rr == null || rr.result == null || rr.result.getType().isAir()) return false;
            if (input == null || input.getType().isAir() || input.getAmount() <= 0) return false;
            // An empty output slot always accepts the result.
            if (output == null || output.getType().isAir()) return true;
            if (!output.isSimilar(rr.result)) return false;
            // For example, 63 ingots plus 1 fits a 64 stack, while 64 plus 1 does not and stops
            // cooking.
            return output.getAmount() + rr.result.getAmount() <= output.getMaxStackSize();
        }

        private void smeltOnce(RecipeResult rr) {
            if (!canSmelt(rr)) return;
            // One input item is used for each result, whatever the size of the result stack.
            input = decOne(input);
            if (output == null || output.getType().isAir()) {
                // A cloned result is stored, so later setAmount calls never touch the recipe's
                // stack.
                output = rr.result.clone();
            } else {
                output = output.clone();
                output.setAmount(output.getAmount() + rr.result.getAmount());
            }
            if (rr.experience > 0f) {
                // Experience adds up across items until the tick task pays it out when output is
                // taken.
                pendingXp += rr.experience;
            }
        }

        private void consumeOneFuel() {
            fuel = decOne(fuel);
        }

        private static ItemStack decOne(ItemStack s) {
            // For example, 3 coal becomes a copy holding 2; the last lava bucket becomes an empty
            // bucket that stays in the fuel slot, and any other last item leaves null.
            if (s == null || s.getType().isAir()) return null;
            if (s.getAmount() <= 1) {
                // In furnaces, lava buckets become empty buckets; treat similarly.
                if (s.getType() == Material.LAVA_BUCKET) return new ItemStack(Material.BUCKET, 1);
                return null;
            }
            ItemStack c = s.clone();
            c.setAmount(c.getAmount() - 1);
            return c;
        }

        private static ItemStack sanitize(ItemStack it) {
            // Null, air and non-positive amounts become null; anything else is copied so the
            // stored slot does not share the inventory's stack.
            if (it == null || it.getType().isAir() || it.getAmount() <= 0) return null;
            return it.clone();
        }

        private static String b64Item(ItemStack stack) {
            // Empty stacks are written as an empty field, which unb64Item reads back as null.
            if (stack == null || stack.getType().isAir()) return "";
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (BukkitObjectOutputStream oos = new BukkitObjectOutputStream(baos)) {
                    oos.writeObject(stack);
                }
                return Base64.getEncoder().encodeToString(baos.toByteArray());
            } catch (IOException e) {
                return "";
            }
        }

        private static ItemStack unb64Item(String b64) {
            if (b64 == null || b64.isBlank()) return null;
            try {
                // Any failure in decoding or deserializing, or an object that is not an ItemStack,
                // gives null.
                byte[] data = Base64.getDecoder().decode(b64);
                try (BukkitObjectInputStream ois = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
                    Object obj = ois.readObject();
                    if (obj instanceof ItemStack it) {
                        return sanitize(it);
                    }
                }
            } catch (Exception ignored) {}

            return null;
        }
    }

    private record FurnaceProgress(int burnTime, int cookTime, int cookTimeTotal) {}

    /**
     * Matched recipe output, cook time in ticks and experience per item.
     */
    private record RecipeResult(ItemStack result, int cookTimeTicks, float experience) {}

    /**
     * changed means any window slot differed from the stored one; outputTaken means the output
     * slot shrank.
     */
    private record UiPullResult(boolean changed, boolean outputTaken) {
        static UiPullResult noChange() {
            return new UiPullResult(false, false);
        }
    }

    /**
     * A viewer paired with the top inventory of their open furnace view.
     */
    private record OpenUi(Player player, Inventory top) {}
}
