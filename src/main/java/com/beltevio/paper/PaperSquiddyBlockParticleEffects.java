/*
 * Sends crack-particle bursts to nearby players, splitting them by client type. Each emitter walks
 * the world's players and skips anyone offline, in another world, or beyond its radius. Players
 * identified by PaperBedrockPlayers.isBedrock get BLOCK_CRACK with vanilla block data, and others
 * get ITEM_CRACK with a cloned item stack. If the item particle throws, the burst falls back to
 * BLOCK_CRACK. particleItemForMine supplies the item for the mine-style burst.
 */
package com.beltevio.paper;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Shared particle helpers for collision squiddy blocks — Java uses {@link Particle#ITEM_CRACK},
 * Bedrock uses {@link Particle#BLOCK_CRACK} with a vanilla block.
 */
public final class PaperSquiddyBlockParticleEffects {

	/** Selects the Java shard item + vanilla Bedrock block couple for break-style bursts. */
	public enum MineKind {
		CRAFTING_TABLE,
		FURNACE,
	}

	private PaperSquiddyBlockParticleEffects() {
	}

	/**
	 * {@link Particle#ITEM_CRACK} for Java, {@link Particle#BLOCK_CRACK} for Bedrock, 32-block radius.
	 * <p>
	 * {@code furnaceBurning} only affects {@link MineKind#FURNACE} shard art (lit vs off); ignored for crafting.
	 */
	public static void emitBreakStyleBurst(
			Plugin plugin,
			World world,
			double cx,
			double cy,
			double cz,
			MineKind kind,
			String variantKey,
			boolean furnaceBurning,
			int particleCount,
			double offsetX,
			double offsetY,
			double offsetZ,
			double extra) {
		// Returns silently on any missing world, plugin or kind, so callers need no checks of
		// their own.
		if (world == null || plugin == null || kind == null) {
			return;
		}
		Location center = new Location(world, cx, cy, cz);
		// The Bedrock block data is built from the kind alone. The variant and burning state only
		// shape the Java shard.
		BlockData vanillaCrack = switch (kind) {
			case CRAFTING_TABLE -> Bukkit.createBlockData(Material.CRAFTING_TABLE);
			case FURNACE -> Bukkit.createBlockData(Material.FURNACE);
		};
		// The shard is built once before the loop and cloned for each viewer, so no player's
		// particle shares the stack itself.
		ItemStack javaShard = particleItemForMine(plugin, kind, variantKey, furnaceBurning);
		// The radius is compared squared to avoid a square root. For example, a player 33 blocks
		// away has 1089 > 1024 and is skipped.
		double r2 = 32.0 * 32.0;
		for (var viewer : world.getPlayers()) {
			if (viewer == null || !viewer.isOnline()) {
				continue;
			}
			Location vl = viewer.getLocation();
			// The world check guards distanceSquared, which compares only locations in the same
			// world.
			if (vl == null || vl.getWorld() != world || vl.distanceSquared(center) > r2) {
				continue;
			}
			if (PaperBedrockPlayers.isBedrock(viewer)) {
				viewer.spawnParticle(Particle.BLOCK_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, vanillaCrack);
			} else {
				// Any Throwable is caught, including a null shard failing at clone(), and the
				// viewer still gets the vanilla block burst.
				try {
					viewer.spawnParticle(Particle.ITEM_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, javaShard.clone());
				} catch (Throwable ignored) {
					viewer.spawnParticle(
							Particle.BLOCK_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, vanillaCrack);
				}
			}
		}
	}

	/**
	 * Same pattern as {@link #emitBreakStyleBurst} but uses a pre-built Java appearance stack, 40-block radius.
	 */
	public static void emitEntityBackedSquiddyBreakCloud(
			World world,
			Location center,
			ItemStack javaAppearance,
			Material bedrockVanillaMaterial,
			int particleCount,
			double offsetX,
			double offsetY,
			double offsetZ,
			double extra) {
		if (world == null || center == null || javaAppearance == null || bedrockVanillaMaterial == null) {
			return;
		}
		// The block data is created once from the given material and reused for every Bedrock
		// viewer.
		BlockData vanilla = bedrockVanillaMaterial.createBlockData();
		// 40 × 40 = 1600, so this cloud reaches a wider circle than the 32-block bursts.
		double r2 = 40.0 * 40.0;
		for (var viewer : world.getPlayers()) {
			if (viewer == null || !viewer.isOnline()) {
				continue;
			}
			Location vl = viewer.getLocation();
			if (vl == null || vl.getWorld() != world || vl.distanceSquared(center) > r2) {
				continue;
			}
			if (PaperBedrockPlayers.isBedrock(viewer)) {
				viewer.spawnParticle(Particle.BLOCK_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, vanilla);
			} else {
				try {
					viewer.spawnParticle(Particle.ITEM_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, javaAppearance.clone());
				} catch (Throwable ignored) {
					viewer.spawnParticle(
							Particle.BLOCK_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, vanilla);
				}
			}
		}
	}

	/**
	 * Collision plank landing burst — Java {@link Particle#ITEM_CRACK} with the given shard item;
	 * Bedrock {@link Particle#BLOCK_CRACK} with the given block facade.
	 */
	public static void emitPaintablePlankLandBurst(
			Plugin plugin,
			World world,
			double cx,
			double cy,
			double cz,
			ItemStack shard,
			BlockData bedrockFacade,
			int particleCount,
			double offsetX,
			double offsetY,
			double offsetZ,
			double extra) {
		// Both visual forms are supplied by the caller here. Nothing is looked up, and a null
		// shard or facade cancels the whole burst.
		if (world == null || plugin == null || shard == null || bedrockFacade == null) {
			return;
		}
		Location center = new Location(world, cx, cy, cz);
		double r2 = 32.0 * 32.0;
		for (var viewer : world.getPlayers()) {
			if (viewer == null || !viewer.isOnline()) {
				continue;
			}
			Location vl = viewer.getLocation();
			if (vl == null || vl.getWorld() != world || vl.distanceSquared(center) > r2) {
				continue;
			}
			if (PaperBedrockPlayers.isBedrock(viewer)) {
				viewer.spawnParticle(
						Particle.BLOCK_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, bedrockFacade);
			} else {
				try {
					viewer.spawnParticle(Particle.ITEM_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, shard.clone());
				} catch (Throwable ignored) {
					viewer.spawnParticle(
							Particle.BLOCK_CRACK, center, particleCount, offsetX, offsetY, offsetZ, extra, bedrockFacade);
				}
			}
		}
	}

	static ItemStack particleItemForMine(Plugin plugin, MineKind type, String variantKey, boolean furnaceBurning) {
		// The variant key is normalized before the item lookup. A null or blank key becomes
		// "squid", and " Red " becomes "red".
		String vk = variantKey == null || variantKey.isBlank() ? "squid" : variantKey.trim().toLowerCase(Locale.ROOT);
		return switch (type) {
			case CRAFTING_TABLE -> PaperItemStacks.squiddyCraftingTableWithVariant(plugin, vk);
			case FURNACE -> PaperItemStacks.squiddyFurnaceWithVariant(plugin, vk, furnaceBurning);
		};
	}
}
