/*
 * Loads an English key-to-text table from a JSON resource in the plugin jar into a static map,
 * then serves lookups from it and builds item names as Adventure components. The table starts
 * empty and only load replaces it, so translate returns the key itself until load has succeeded.
 * Sword and crafting-table display names are translatable components with nested arguments. The
 * plain-literal builders produce fixed English text from switch tables and never consult the map.
 * Variant strings are trimmed and lower-cased before matching, and unknown variants fall back to a
 * default word.
 */
package com.beltevio.paper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyArmorTier;
import com.beltevio.enginecore.SquiddyAxeTier;
import com.beltevio.enginecore.SquiddyPickaxeTier;
import com.beltevio.enginecore.SquiddySwordTier;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * English lookups from the bundled {@code assets/squidserversitems/lang/en_us.json}, plus plain
 * English names for items, crafting tables and furnaces.
 */
public final class PaperBeltevioLang {
  /**
   * Shared parser reused by every load call.
   */
  private static final Gson GSON = new Gson();
  /**
   * Captured generic type so Gson decodes the JSON object as a Map<String, String> rather than raw
   * maps.
   */
  private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
  /**
   * Current lookup table; it starts empty and load swaps it out whole rather than mutating it.
   */
  private static Map<String, String> en = Collections.emptyMap();

  private PaperBeltevioLang() {}

  @SuppressWarnings("unchecked")
  public static void load(JavaPlugin plugin) {
    String path = "assets/squidserversitems/lang/en_us.json";
    // Read or close failures are swallowed by the catch below, leaving the table as it was before
    // the call.
    try (InputStream in = plugin.getResource(path)) {
      // A missing resource leaves the previous table in place, so lookups keep returning keys or
      // earlier text.
      if (in == null) {
        return;
      }
      Map<String, String> map =
          GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), MAP_TYPE);
      // Map.copyOf stores an immutable snapshot, and a JSON body that parses to null resets the
      // table to empty.
      en = map != null ? Map.copyOf(map) : Collections.emptyMap();
    } catch (IOException ignored) {
    }
  }

  private static String t(String key) {
    // Missing keys come back unchanged, e.g. t("foo.bar") with no entry returns "foo.bar".
    return en.getOrDefault(key, key);
  }

  /** English string for a lang key (falls back to the key if missing). */
  public static String translate(String key) {
    return t(key);
  }

  /**
   * Builds a name that the client resolves, with the variant and tier keys as nested arguments;
   * tier must be non-null because its pathSuffix is called, and a null variant gives a variant key
   * with nothing after the final dot.
   */
  public static Component swordDisplayName(SquiddySwordTier tier, String variant) {
    String vk = variant == null ? "" : variant.trim().toLowerCase();
    return Component.translatable(
        "squidserversitems.name.squiddy_sword",
        Component.translatable("squidserversitems.variant." + vk),
        Component.translatable("squidserversitems.tier." + tier.pathSuffix()));
  }

  /**
   * Same scheme as swordDisplayName, with only the variant argument.
   */
  public static Component craftingTableDisplayName(String variant) {
    String vk = variant == null ? "" : variant.trim().toLowerCase();
    return Component.translatable(
        "squidserversitems.name.squiddy_crafting_table",
        Component.translatable("squidserversitems.variant." + vk));
  }

  public static Component craftingTablePlainLiteral(String variant) {
    String vk = variant == null ? "" : variant.trim().toLowerCase();
    // Only squid, royal and paper are recognised, and anything else, null included, reads "Squid";
    // for example " ROYAL " gives "Royal Crafting Table".
    String v =
        switch (vk) {
          case "squid" -> "Squid";
          case "royal" -> "Royal";
          case "paper" -> "Paper";
          default -> "Squid";
        };
    return Component.text(v + " Crafting Table");
  }

  public static Component swordPlainLiteral(SquiddySwordTier tier, String variant) {
    String vk = variant == null ? "" : variant.trim().toLowerCase(Locale.ROOT);
    String v =
        switch (vk) {
          case "squid" -> "Squid";
          case "royal" -> "Royal";
          case "paper" -> "Paper";
          default -> "Squid";
        };
    // Exhaustive switch over the tier constants, so a new tier fails compilation until it is named
    // here, and a null tier throws NullPointerException; IRON with "paper" gives "Paper Iron
    // Sword".
    String tWord =
        switch (tier) {
          case WOODEN -> "Wooden";
          case STONE -> "Stone";
          case COPPER -> "Copper";
          case IRON -> "Iron";
          case GOLD -> "Gold";
          case DIAMOND -> "Diamond";
          case NETHERITE -> "Netherite";
        };
    return Component.text(v + " " + tWord + " Sword");
  }

  public static Component axePlainLiteral(SquiddyAxeTier tier, String variant) {
    String vk = variant == null ? "" : variant.trim().toLowerCase(Locale.ROOT);
    String v =
        switch (vk) {
          case "squid" -> "Squid";
          case "royal" -> "Royal";
          case "paper" -> "Paper";
          default -> "Squid";
        };
    // Same word table as the sword builder; NETHERITE with "royal" gives "Royal Netherite Axe".
    String w =
        switch (tier) {
          case WOODEN -> "Wooden";
          case STONE -> "Stone";
          case COPPER -> "Copper";
          case IRON -> "Iron";
          case GOLD -> "Gold";
          case DIAMOND -> "Diamond";
          case NETHERITE -> "Netherite";
        };
    return Component.text(v + " " + w + " Axe");
  }

  public static Component pickaxePlainLiteral(SquiddyPickaxeTier tier, String variant) {
    String vk = variant == null ? "" : variant.trim().toLowerCase(Locale.ROOT);
    String v =
        switch (vk) {
          case "squid" -> "Squid";
          case "royal" -> "Royal";
          case "paper" -> "Paper";
          default -> "Squid";
        };
    // Example: GOLD with a null variant gives "Squid Gold Pickaxe".
    String w =
        switch (tier) {
          case WOODEN -> "Wooden";
          case STONE -> "Stone";
          case COPPER -> "Copper";
          case IRON -> "Iron";
          case GOLD -> "Gold";
          case DIAMOND -> "Diamond";
          case NETHERITE -> "Netherite";
        };
    return Component.text(v + " " + w + " Pickaxe");
  }

  /**
   * Returns exactly the same text as armorPlainLiteral, since both delegate to armorPlainEnglish.
   */
  public static Component armorDisplayName(
      SquiddyArmorTier tier, SquiddyArmorSlot slot, String variant) {
    return Component.text(armorPlainEnglish(tier, slot, variant));
  }

  public static Component armorPlainLiteral(SquiddyArmorTier tier, SquiddyArmorSlot slot, String variant) {
    return Component.text(armorPlainEnglish(tier, slot, variant));
  }

  private static String armorPlainEnglish(SquiddyArmorTier tier, SquiddyArmorSlot slot, String variant) {
    // Armor uses its own variant set: only "ice" maps to Ice and every other value, null included,
    // maps to Paper, so "squid" gives a Paper name.
    String vk = variant == null ? "paper" : variant.trim().toLowerCase(Locale.ROOT);
    String v = "ice".equals(vk) ? "Ice" : "Paper";
    String m =
        switch (tier) {
          case LEATHER -> "Leather";
          // The CHAIN tier is spelled out as "Chainmail".
          case CHAIN -> "Chainmail";
          case IRON -> "Iron";
          case GOLD -> "Gold";
          case DIAMOND -> "Diamond";
          case NETHERITE -> "Netherite";
          case COPPER -> "Copper";
        };
    String g =
        switch (slot) {
          case HELMET -> "Helmet";
          case CHESTPLATE -> "Chestplate";
          case LEGGINGS -> "Leggings";
          case BOOTS -> "Boots";
        };
    // Example: DIAMOND, BOOTS and " Ice " give "Ice Diamond Boots".
    return v + " " + m + " " + g;
  }

  public static Component furnacePlainLiteral(String variant) {
    String vk = variant == null ? "" : variant.trim().toLowerCase(Locale.ROOT);
    // Recognises royal, paper and ice, and anything else yields "Squid Furnace".
    return switch (vk) {
      case "royal" -> Component.text("Royal Furnace");
      case "paper" -> Component.text("Paper Furnace");
      case "ice" -> Component.text("Ice Furnace");
      default -> Component.text("Squid Furnace");
    };
  }

  /** Translatable name of a paintable plank block. */
  public static Component paintablePlankDisplayName(String path) {
    // The path is appended as given, without trimming or lower-casing.
    return Component.translatable("block.squidserversitems." + path);
  }

  /**
   * Plain-string form of the premium paint notice;
   * PaperSquiddyPromoMessages.premiumColoringRequiresPremium builds the coloured version with a
   * clickable link.
   */
  public static String premiumPaintRequiredMessage() {
    return "Colors other than black requires ExampleNet Premium examplenet.example/item-shop";
  }
}
