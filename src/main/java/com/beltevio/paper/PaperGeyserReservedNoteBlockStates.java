package com.beltevio.paper;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Note;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * With Geyser or Floodgate on the server, Bedrock players see squiddy tables and furnaces as chime
 * note blocks in the reserved states. A player-built note block that is placed, tuned or powered
 * into one of those states is moved up to the next free note. Tracked squiddy cells are exempt.
 */
public final class PaperGeyserReservedNoteBlockStates implements Listener {

    private static final Set<String> RESERVED = Set.copyOf(PaperBedrockProxyNoteStates.reservedStateKeys());

    private final squidserversitemsPaperPlugin plugin;

    public PaperGeyserReservedNoteBlockStates(squidserversitemsPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        guard(event.getBlockPlaced());
    }

    /** Tuning happens after the event, so the check runs a tick later. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null && block.getType() == Material.NOTE_BLOCK) {
            Bukkit.getScheduler().runTask(plugin, () -> guard(block));
        }
    }

    /** Power and instrument changes follow the physics update, so the check runs a tick later. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        Block block = event.getBlock();
        if (block.getType() == Material.NOTE_BLOCK) {
            Bukkit.getScheduler().runTask(plugin, () -> guard(block));
        }
    }

    private void guard(Block block) {
        if (!PaperBedrockPlayers.isFloodgateOrGeyserPresent() || !(block.getBlockData() instanceof NoteBlock nb)) {
            return;
        }
        if (!RESERVED.contains(PaperBedrockProxyNoteStates.key(nb)) || isTrackedSquiddyBlock(block)) {
            return;
        }
        int note = nb.getNote().getId();
        for (int step = 1; step < 25 && RESERVED.contains(PaperBedrockProxyNoteStates.key(nb)); step++) {
            nb.setNote(new Note((note + step) % 25));
        }
        block.setBlockData(nb, false);
    }

    private boolean isTrackedSquiddyBlock(Block b) {
        PersistentDataContainer pdc = b.getChunk().getPersistentDataContainer();
        String cell = b.getX() + "_" + b.getY() + "_" + b.getZ();
        return pdc.has(new NamespacedKey(plugin, "tbl_" + cell), PersistentDataType.STRING)
                || pdc.has(new NamespacedKey(plugin, "fur_" + cell), PersistentDataType.STRING);
    }
}
