package com.beltevio.paper;

import com.beltevio.account.AccountClient;
import com.beltevio.account.AccountEntitlements;
import com.beltevio.enginecore.SquiddyArmor;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyAxe;
import com.beltevio.enginecore.SquiddyCraftingTable;
import com.beltevio.enginecore.SquiddyFurnace;
import com.beltevio.enginecore.SquiddyPickaxe;
import com.beltevio.enginecore.SquiddySword;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Per-player account variants and colour rights from the network's account service, cached while
 * the player is online. The getters only read the cache, so they are safe on the main thread.
 * <p>
 * Getters return null for "no variant in that category", which is also the answer before the
 * player's entitlements have arrived; once they arrive the player's inventory is refreshed.
 */
public enum PaperAccountVariantService implements Listener {
    INSTANCE;

    private final Map<UUID, AccountEntitlements> cache = new ConcurrentHashMap<>();
    private final AccountClient accounts = new AccountClient();
    private JavaPlugin plugin;

    public void init(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online (a reload) are not seen by join events.
        for (Player p : Bukkit.getOnlinePlayers()) {
            load(p);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        cache.remove(event.getPlayer().getUniqueId());
    }

    private void load(Player player) {
        UUID id = player.getUniqueId();
        String xuid = PaperBedrockPlayers.tryGetBedrockXuid(player).orElse(null);
        accounts.fetchEntitlements(id, player.getName(), xuid)
                .thenAccept(ent -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // A player who left before the answer came gets no cache entry.
                    Player online = Bukkit.getPlayer(id);
                    if (online == null) {
                        return;
                    }
                    cache.put(id, ent);
                    PaperVariantInventoryRefresh.refresh(plugin, online);
                }));
    }

    public boolean hasVariantCache(UUID playerId) {
        return cache.containsKey(playerId);
    }

    /** General key, used for the crafting table: squid, royal or paper. */
    @Nullable
    public String variantKey(UUID playerId, String playerName) {
        return variant(playerId, "crafting_table", SquiddyCraftingTable.SQUIDDY_CRAFTING_TABLE_VARIANT_KEYS);
    }

    @Nullable
    public String squiddySwordVariantKey(UUID playerId, String playerName) {
        return variant(playerId, "sword", SquiddySword.VARIANT_KEYS);
    }

    @Nullable
    public String squiddyAxeVariantKey(UUID playerId, String playerName) {
        return variant(playerId, "axe", SquiddyAxe.VARIANT_KEYS);
    }

    @Nullable
    public String squiddyPickaxeVariantKey(UUID playerId, String playerName) {
        return variant(playerId, "pickaxe", SquiddyPickaxe.VARIANT_KEYS);
    }

    @Nullable
    public String squiddyFurnaceVariantKey(UUID playerId, String playerName) {
        return variant(playerId, "furnace", SquiddyFurnace.VARIANT_KEYS);
    }

    @Nullable
    public String squiddyArmorVariantKey(UUID playerId, String playerName, SquiddyArmorSlot slot) {
        return variant(playerId, slot.pathSuffix(), SquiddyArmor.VARIANT_KEYS);
    }

    /** Right to paint in colours other than black. */
    public boolean canColor(UUID playerId) {
        AccountEntitlements e = cache.get(playerId);
        return e != null && e.canColor();
    }

    /** One lower-case key from {@code allowed}, or null when none is owned or it is not allowed. */
    @Nullable
    private String variant(UUID playerId, String category, List<String> allowed) {
        AccountEntitlements e = cache.get(playerId);
        String v = e == null ? null : e.variants().get(category);
        if (v == null) {
            return null;
        }
        v = v.trim().toLowerCase(Locale.ROOT);
        return allowed.contains(v) ? v : null;
    }
}
