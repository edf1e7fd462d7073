// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import com.beltevio.standin.Sent;
import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;

/**
 * A connected player. What the server sends the player is kept in {@link #received()}; the
 * stand-in has no client, so nothing else happens with it.
 */
public class Player extends HumanEntity {
    private final String name;
    private final List<Sent> received = new ArrayList<>();
    private boolean online = true, sneaking;
    private int totalExperience;
    private final ItemStack[] wornLastTick = new ItemStack[4];
    private final net.minecraft.server.level.ServerPlayer handle = new net.minecraft.server.level.ServerPlayer();

    /** Host side: a player joining with an offline-mode id derived from the name. */
    public Player(String name, Location at) {
        super(at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }

    /** The server's own side of this player, with its network connection. */
    public net.minecraft.server.level.ServerPlayer getHandle() { return handle; }

    /** Host side: marks the player gone after quitting. */
    public void setOnline(boolean online) { this.online = online; }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }
    public void giveExp(int amount) { totalExperience += amount; }

    /** Host side, once a tick: fires PlayerArmorChangeEvent for each armor slot whose stack changed. */
    public void detectArmorChanges() {
        PlayerInventory inv = getInventory();
        ItemStack[] now = {inv.getHelmet(), inv.getChestplate(), inv.getLeggings(), inv.getBoots()};
        for (int i = 0; i < now.length; i++) {
            if (Objects.equals(now[i], wornLastTick[i])) continue;
            ItemStack old = wornLastTick[i];
            wornLastTick[i] = now[i] == null ? null : now[i].clone();
            Bukkit.getPluginManager().callEvent(new PlayerArmorChangeEvent(this, PlayerArmorChangeEvent.SlotType.values()[i], old, now[i]));
        }
    }

    /** Everything sent to this player so far, oldest first. */
    public List<Sent> received() { return received; }

    /** The sends of one kind, oldest first. */
    public List<Sent> received(String kind) { return received.stream().filter(s -> s.kind().equals(kind)).toList(); }

    private void send(String kind, Object... args) { received.add(Sent.of(kind, args)); }

    /**
     * Breaks the block as this player: fires BlockBreakEvent and, unless it is cancelled, clears
     * the block (dropping its item when drops stay on and the player is not in creative).
     */
    public boolean breakBlock(Block block) {
        if (block.getType().isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (event.isDropItems() && getGameMode() != GameMode.CREATIVE) {
            block.breakNaturally(getInventory().getItemInMainHand());
        } else {
            block.setType(Material.AIR);
        }
        return true;
    }

    /** Moving into another world fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        if (!super.teleport(to)) return false;
        if (from != to.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    public void swingMainHand() { send("swingMainHand"); }

    @Override
    public boolean setWindowProperty(InventoryView.Property prop, int value) {
        if (getOpenInventory().getType() != prop.getType()) return false;
        send("setWindowProperty", prop, value);
        return true;
    }

    public void sendBlockChange(Location loc, BlockData data) { send("sendBlockChange", loc.clone(), data.clone()); }
    public void sendBlockDamage(Location loc, float progress) { send("sendBlockDamage", loc.clone(), progress); }

    /** Renders the map for this player and sends the pixels. */
    public void sendMap(MapView map) { send("sendMap", map.getId(), map.render(this)); }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        send("spawnParticle", particle, loc.clone(), count, offsetX, offsetY, offsetZ, extra, data);
    }

    public void playSound(Location loc, Sound sound, SoundCategory category, float volume, float pitch) {
        send("playSound", loc.clone(), sound, category, volume, pitch);
    }

    public void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        send("setResourcePack", url, hash == null ? null : hash.clone(), prompt, force);
    }

    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, net.kyori.adventure.audience.MessageType type) {
        send("sendMessage", message, type);
    }

    /** Disconnects the player with the reason. */
    public void kick(Component reason) {
        send("kick", reason);
        ((com.beltevio.standin.StandinServer) Bukkit.getServer()).quit(this);
    }
}
