/*
 * Computes how much break progress a survival player makes per tick on the plugin's two custom
 * blocks, following the vanilla formula. calculateDamagePerTick gathers the inputs from the player
 * and tool (hardness, tool speed, potion levels, attributes, water and ground state) and passes
 * them to calculateDamage, which does the arithmetic and rounds. Tool speed and drop correctness
 * come from the material name's suffix and tier prefix. Potions, enchantments and attributes are
 * looked up by name or reflection, with neutral values used when a lookup fails.
 */
package com.beltevio.paper;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Vanilla-style mining speed for squidserversitems logical crafting table / furnace blocks.
 *
 * <p>Per-tick damage is derived from block hardness, tool speed, mining efficiency, haste, mining
 * fatigue, submersion (cancelled by Aqua Affinity) and whether the player is on the ground.
 */
final class PaperSquiddyNovaMining {

  private PaperSquiddyNovaMining() {}

  /** Hardness of the logical crafting table. */
  static final double HARDNESS_CRAFTING_TABLE = 2.5;

  /**
   * Furnace hardness is higher than the crafting table's, so the same speed yields less progress
   * per tick.
   */
  static final double HARDNESS_FURNACE = 3.5;

  /** Final multiplier applied to the per-tick damage. */
  static final double MINING_DAMAGE_MULTIPLIER = 1.0;

  /** Whether the player's block break speed attribute is taken into account. */
  static final boolean APPLY_BLOCK_BREAK_SPEED_ATTRIBUTE = false;

  /**
   * Selects the hardness, the tool class and the drop rule for the two custom blocks.
   */
  static enum LogicalBlockKind {
    CRAFTING_TABLE,
    FURNACE
  }

  /**
   * Returns the per-tick mining damage fraction for survival mining.
   *
   * @param player player performing the break
   * @param tool item used to mine the block
   */
  static double calculateDamagePerTick(
      Player player, ItemStack tool, LogicalBlockKind kind) {
    // Applies mining fatigue by default.
    return calculateDamagePerTick(player, tool, kind, false);
  }

  /**
   * @param ignoreMiningFatigue when {@code true}, a mining fatigue effect is not applied
   */
  static double calculateDamagePerTick(
      Player player, ItemStack tool, LogicalBlockKind kind, boolean ignoreMiningFatigue) {
    // Creative returns a full unit of progress, so the block breaks in one tick.
    if (player.getGameMode() == GameMode.CREATIVE) {
      return 1.0;
    }
    final double hardness =
        (kind == LogicalBlockKind.CRAFTING_TABLE)
            ? HARDNESS_CRAFTING_TABLE
            : HARDNESS_FURNACE;
    final boolean correctForDrops = isCorrectToolForDrops(kind, tool);
    final double speed = getDestroySpeed(kind, tool);
    final double miningEfficiency = miningEfficiency(player);
    final int hasteLevel;
    // The haste level is amplifier plus one, so Haste II (amplifier 1) counts as level 2; no
    // effect counts as 0.
    PotionEffectType haste = potionTypeByName("HASTE", "FAST_DIGGING");
    if (haste != null) {
      PotionEffect e = player.getPotionEffect(haste);
      hasteLevel = (e != null) ? (e.getAmplifier() + 1) : 0;
    } else {
      hasteLevel = 0;
    }
    final int fatigue;
    // When fatigue is ignored the level is forced to 0, which fatigueMultiplier maps to 1.0.
    if (!ignoreMiningFatigue) {
      PotionEffectType mf = potionTypeByName("MINING_FATIGUE", "SLOW_DIGGING");
      if (mf != null) {
        PotionEffect e = player.getPotionEffect(mf);
        fatigue = (e != null) ? (e.getAmplifier() + 1) : 0;
      } else {
        fatigue = 0;
      }
    } else {
      fatigue = 0;
    }
    // With the flag false the attribute is never read and the multiplier stays 1.0.
    final double blockBreakSpeed = APPLY_BLOCK_BREAK_SPEED_ATTRIBUTE
            ? attributeByName(player, "BLOCK_BREAK_SPEED", 1.0)
            : 1.0;
    // 0.2 is used when the attribute cannot be read, and it only matters when isUnderWater is
    // true.
    final double submergedMiningSpeed = attributeByName(player, "SUBMERGED_MINING_SPEED", 0.2);
    final boolean isUnderWater =
        player.isInWater() && !hasAquaAffinity(player); // eye submersion approximation
    final boolean isOnGround = player.isOnGround();

    double damage =
        calculateDamage(
            hardness,
            correctForDrops,
            speed,
            miningEfficiency,
            hasteLevel,
            fatigue,
            blockBreakSpeed,
            submergedMiningSpeed,
            isOnGround,
            isUnderWater);
    // Rounding in calculateDamage can turn tiny progress into 0: a bare hand on the furnace under
    // fatigue level 3 gives 1 × 0.0027 / 3.5 / 100 ≈ 0.0000077, which rounds to 0, and this floor
    // keeps breaking possible at 0.001 per tick.
    if (damage <= 0.0) {
      damage = 0.001;
    }
    return damage * MINING_DAMAGE_MULTIPLIER;
  }

  /**
   * Tries the modern registry name, then the legacy name, then a public static field named after
   * the modern name; returns null if all three fail, and callers then treat the level as 0.
   */
  private static PotionEffectType potionTypeByName(String modernName, String legacyName) {
    PotionEffectType t = PotionEffectType.getByName(modernName);
    if (t != null) {
      return t;
    }
    t = PotionEffectType.getByName(legacyName);
    if (t != null) {
      return t;
    }
    try {
      return (PotionEffectType)
          PotionEffectType.class.getField(modernName).get(null);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /** Destroy progress per tick, rounded to three decimals. */
  private static double calculateDamage(
      double hardness,
      boolean correctForDrops,
      double speed,
      double miningEfficiency,
      int hasteLevel,
      int fatigueLevel,
      double blockBreakSpeed,
      double submergedMiningSpeed,
      boolean isOnGround,
      boolean isUnderWater) {
    // Negative hardness yields no progress and zero yields an instant break; neither case arises
    // from the two hardness constants above.
    if (hardness < 0.0) {
      return 0.0;
    }
    if (hardness == 0.0) {
      return 1.0;
    }
    double destroySpeedMultiplier = speed;
    // Mining efficiency is added only when the tool beats the bare-hand speed of 1.0, so it has no
    // effect with a wrong tool.
    if (destroySpeedMultiplier > 1.0) {
      destroySpeedMultiplier += miningEfficiency;
    }
    // Haste adds 20% per level, so level 2 gives ×1.4.
    destroySpeedMultiplier *= 1.0 + (hasteLevel * 0.2);
    destroySpeedMultiplier *= fatigueMultiplier(fatigueLevel);
    destroySpeedMultiplier *= blockBreakSpeed;
    if (isUnderWater) {
      destroySpeedMultiplier *= submergedMiningSpeed;
    }
    // Mining while airborne is five times slower.
    if (!isOnGround) {
      destroySpeedMultiplier /= 5.0;
    }
    // A correct tool divides by 30, otherwise by 100. An iron pickaxe on the furnace gives 6 / 3.5
    // / 30 ≈ 0.0571, rounded to 0.057, and a bare hand gives 1 / 3.5 / 100 ≈ 0.0029, rounded to
    // 0.003.
    final double divisor = correctForDrops ? 30.0 : 100.0;
    return (Math.round(destroySpeedMultiplier / hardness / divisor * 1000.0) / 1000.0);
  }

  /**
   * Levels 0 to 3 follow the table, and any level above 3 uses 8.1E-4.
   */
  private static double fatigueMultiplier(int level) {
    return switch (level) {
      case 0 -> 1.0;
      case 1 -> 0.3;
      case 2 -> 0.09;
      case 3 -> 0.0027;
      default -> 8.1E-4;
    };
  }

  private static boolean hasAquaAffinity(Player player) {
    // No helmet means no Aqua Affinity.
    ItemStack head = player.getInventory().getHelmet();
    if (head == null) {
      return false;
    }
    // Looks up the enchantment by its modern name first, then by its legacy name.
    Enchantment e = Enchantment.getByName("AQUA_AFFINITY");
    if (e == null) {
      e = Enchantment.getByName("WATER_WORKER");
    }
    return e != null && head.getEnchantmentLevel(e) > 0;
  }

  private static double miningEfficiency(Player player) {
    return attributeByName(player, "MINING_EFFICIENCY", 0.0);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static double attributeByName(Player player, String attributeName, double def) {
    try {
      Class<?> cla = Class.forName("org.bukkit.attribute.Attribute");
      Object attr = Enum.valueOf((Class) cla, attributeName);
      final Object inst =
          player.getClass().getMethod("getAttribute", attr.getClass()).invoke(player, attr);
      if (inst == null) {
        return def;
      }
      return (Double) inst.getClass().getMethod("getValue").invoke(inst);
    } catch (Throwable t) {
      return def;
    }
  }

  /**
   * The crafting table accepts any item, an empty hand included, as correct for drops, while the
   * furnace needs a material whose name ends in _PICKAXE.
   */
  static boolean isCorrectToolForDrops(LogicalBlockKind kind, ItemStack tool) {
    return switch (kind) {
      case CRAFTING_TABLE -> true;
      case FURNACE -> tool != null
          && !tool.getType().isAir()
          && tool.getType().name().endsWith("_PICKAXE");
    };
  }

  /**
   * Tool speed against the logical block: axes for the crafting table, pickaxes for the furnace,
   * {@code 1.0} for anything else.
   */
  static double getDestroySpeed(LogicalBlockKind kind, ItemStack tool) {
    if (tool == null || tool.getType().isAir()) {
      return 1.0;
    }
    final Material m = tool.getType();
    final String n = m.name();
    return switch (kind) {
      // The underscore in "_AXE" keeps pickaxes from matching, because in a name like IRON_PICKAXE
      // the letters before AXE are PICK, not an underscore.
      case CRAFTING_TABLE ->
          (n.endsWith("_AXE")) ? woodAxeTierSpeed(m) : 1.0;
      case FURNACE ->
          (n.endsWith("_PICKAXE")) ? stonePickaxeTierSpeed(m) : 1.0;
    };
  }

  /**
   * Speed by material prefix; golden tools are fastest at 12.0, and an axe with an unrecognised
   * prefix gets 1.0, the bare-hand speed.
   */
  private static double woodAxeTierSpeed(Material m) {
    final String n = m.name();
    if (n.startsWith("WOODEN_")) {
      return 2.0;
    }
    if (n.startsWith("STONE_")) {
      return 4.0;
    }
    if (n.startsWith("COPPER_")) {
      return 5.0;
    }
    if (n.startsWith("IRON_")) {
      return 6.0;
    }
    if (n.startsWith("DIAMOND_")) {
      return 8.0;
    }
    if (n.startsWith("NETHERITE_")) {
      return 9.0;
    }
    if (n.startsWith("GOLDEN_")) {
      return 12.0;
    }
    return 1.0;
  }

  /**
   * Same prefix table as woodAxeTierSpeed, except that a pickaxe with an unrecognised prefix gets
   * 6.0 instead of 1.0.
   */
  private static double stonePickaxeTierSpeed(Material m) {
    final String n = m.name();
    if (n.startsWith("WOODEN_")) {
      return 2.0;
    }
    if (n.startsWith("STONE_")) {
      return 4.0;
    }
    if (n.startsWith("COPPER_")) {
      return 5.0;
    }
    if (n.startsWith("IRON_")) {
      return 6.0;
    }
    if (n.startsWith("DIAMOND_")) {
      return 8.0;
    }
    if (n.startsWith("NETHERITE_")) {
      return 9.0;
    }
    if (n.startsWith("GOLDEN_")) {
      return 12.0;
    }
    return 6.0;
  }
}
