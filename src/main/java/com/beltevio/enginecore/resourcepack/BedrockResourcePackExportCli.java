/*
 * Builds a Bedrock resource pack zip and two Geyser mapping JSON files from a Java-style assets
 * folder. main parses the flags, loads the classpath config, picks a min engine version and hands
 * everything to writeZip. Inside the open zip, writeZip writes the manifest, optional item-frame
 * extras, the lang file, copied and synthesized textures, armor attachables and then the texture
 * atlases. Every texture step appends its zip path to one shared exported list that later steps
 * read. Once the zip is closed, Geyser item mappings are derived from item texture file names by
 * regex, and block mappings are written as fixed note-block state overrides that point at terrain
 * atlas keys.
 */
package com.beltevio.enginecore.resourcepack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.beltevio.enginecore.SquiddyArmor;
import com.beltevio.enginecore.SquiddyArmorSlot;
import com.beltevio.enginecore.SquiddyArmorTier;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Assembles a Bedrock .mcpack-style zip (manifest + copied textures + layout JSON) for Geyser custom
 * items and other Bedrock import flows.
 * <p>UUIDs, version numbers, descriptions, and min-engine resolution come from
 * {@code META-INF/squidserversitems/bedrock-resource-pack.json}.</p>
 */
public final class BedrockResourcePackExportCli {

    /**
     * Used with a dot as the atlas key prefix (squidserversitems.squiddy_iron_sword_squid) and
     * with a colon as the Bedrock item id prefix (squidserversitems:squiddy_iron_sword_squid), so
     * both forms must stay in step with the Java asset namespace.
     */
    private static final String NAMESPACE = "squidserversitems";
    /** Matches item PNG file names exported under {@code textures/items/}. */
    private static final Pattern SWORD_TEX =
            Pattern.compile("^squiddy_(wooden|stone|iron|gold|diamond|netherite)_sword_(squid|royal|paper)\\.png$");
    /**
     * Group 1 is the tier and group 2 the variant; the gold tier is spelled golden here and in the
     * pickaxe pattern, but gold in the sword pattern, and each lookup switch follows its own
     * pattern's spelling.
     */
    private static final Pattern AXE_TEX =
            Pattern.compile("^squiddy_(wooden|stone|iron|golden|diamond|netherite)_axe_(squid|royal|paper)\\.png$");
    /**
     * Same shape as the axe pattern plus a copper tier, which the Geyser mapping writes under the
     * iron pickaxe Java id.
     */
    private static final Pattern PICKAXE_TEX =
            Pattern.compile("^squiddy_(wooden|stone|iron|golden|diamond|netherite|copper)_pickaxe_(squid|royal|paper)\\.png$");
    /** Crafting table item texture. */
    private static final Pattern CRAFTING_TEX =
            Pattern.compile("^squiddy_crafting_table_item_(squid|royal|paper)\\.png$");
    /** Furnace item texture. */
    private static final Pattern FURNACE_ITEM_TEX =
            Pattern.compile("^squiddy_furnace_item_(squid|royal|paper|ice)\\.png$");
    /**
     * Three groups: tier, slot and variant; only the paper and ice variants have armor item
     * textures here.
     */
    private static final Pattern ARMOR_ITEM_TEX =
            Pattern.compile("^squiddy_(leather|chainmail|iron|golden|diamond|netherite|copper)_(helmet|chestplate|leggings|boots)_(paper|ice)\\.png$");

    /** Corner item icon canvas size. */
    private static final int CRAFTING_TABLE_ITEM_ICON_SIZE = 128;
    /**
     * Each icon is drawn on a 16-unit grid, so 128 / 16 gives 8 pixels per unit.
     */
    private static final int FURNACE_ITEM_ICON_SIZE = 128;
    /**
     * RGB multiplier applied to the north (front) face in the corner icon so it appears shaded.
     */
    private static final float CRAFTING_TABLE_NORTH_FACE_SHADE = 0.78f;
    /**
     * Multiplying each RGB channel by 0.78 turns a channel value of 200 into 156, while alpha
     * stays untouched.
     */
    private static final float FURNACE_NORTH_FACE_SHADE = 0.78f;
    /** Mining time written to Geyser for crafting table block overrides. */
    private static final int GEYSER_CRAFTING_TABLE_DESTRUCTIBLE_SECONDS = 4;
    /** Mining time written to Geyser for furnace block overrides. */
    private static final int GEYSER_FURNACE_DESTRUCTIBLE_SECONDS = 6;

    /** Textures referenced by Geyser block state overrides in {@link #writeGeyserBlockMappingsJson}. */
    private static final List<String> REQUIRED_GEYSER_BLOCK_TEXTURE_ZIPS = List.of(
            "textures/blocks/squiddy_crafting_table_squid_top.png",
            "textures/blocks/squiddy_crafting_table_squid_bottom.png",
            "textures/blocks/squiddy_crafting_table_squid_front.png",
            "textures/blocks/squiddy_crafting_table_squid_side_1.png",
            "textures/blocks/squiddy_crafting_table_squid_side_2.png",
            "textures/blocks/squiddy_crafting_table_royal_top.png",
            "textures/blocks/squiddy_crafting_table_royal_bottom.png",
            "textures/blocks/squiddy_crafting_table_royal_side_1.png",
            "textures/blocks/squiddy_crafting_table_royal_side_2.png",
            "textures/blocks/squiddy_crafting_table_paper_top.png",
            "textures/blocks/squiddy_crafting_table_paper_bottom.png",
            "textures/blocks/squiddy_crafting_table_paper_side_1.png",
            "textures/blocks/squiddy_crafting_table_paper_side_2.png",
            "textures/blocks/squiddy_furnace_squid_top.png",
            "textures/blocks/squiddy_furnace_squid_side.png",
            "textures/blocks/squiddy_furnace_squid_front.png",
            "textures/blocks/squiddy_furnace_squid_front_on.png",
            "textures/blocks/squiddy_furnace_royal_top.png",
            "textures/blocks/squiddy_furnace_royal_side.png",
            "textures/blocks/squiddy_furnace_royal_front.png",
            "textures/blocks/squiddy_furnace_royal_front_on.png",
            "textures/blocks/squiddy_furnace_paper_top.png",
            "textures/blocks/squiddy_furnace_paper_side.png",
            "textures/blocks/squiddy_furnace_paper_front.png",
            "textures/blocks/squiddy_furnace_paper_front_on.png",
            "textures/blocks/squiddy_furnace_ice_top.png",
            "textures/blocks/squiddy_furnace_ice_side.png",
            "textures/blocks/squiddy_furnace_ice_front.png",
            "textures/blocks/squiddy_furnace_ice_front_on.png");

    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
     * than from this class's package.
     */
    private static final String CONFIG_PATH = "/META-INF/squidserversitems/bedrock-resource-pack.json";

    /** Classpath blocks.json copied into the pack for the invisible map frame override. */
    private static final String BLOCKS_JSON_IN_FRAME =
            "/META-INF/squidserversitems/bedrock-invisible-map-frame/blocks.json";

    /**
     * Item atlas entries store this path with .png stripped, so the zip entry name and the atlas
     * stem must be the same string.
     */
    private static final String INVISIBLE_MAP_FRAME_ZIP_PATH = "textures/squidserversitems/invisible_map_frame.png";

    /** 1×1 transparent item frame background (Bedrock atlas key {@code itemframe_background}). */
    private static final byte[] ENTITY_ITEM_FRAME_TRANSPARENT_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * HTML escaping is disabled so characters such as = < > & in lang strings and comments are
     * written literally rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Static entry point only; never instantiated.
     */
    private BedrockResourcePackExportCli() {
    }

    /**
     * Expects --output-dir and --squid-assets; a missing value or an unknown flag throws
     * IllegalArgumentException before any file is touched.
     */
    public static void main(String[] args) throws IOException {
        Args a = Args.parse(args);
        Config cfg = loadConfig();
        // A missing or blank --mc-version falls back to the default target version from
        // ResourcePackFormats.
        String mc = a.mcVersion != null && !a.mcVersion.isBlank() ? a.mcVersion : ResourcePackFormats.defaultTargetMinecraftVersion();
        // The Minecraft version only steers the manifest min_engine_version; see
        // resolveMinEngineVersion for the lookup order.
        int[] minEngine = resolveMinEngineVersion(mc, cfg);

        // All three outputs have fixed names under the output directory, so each run overwrites
        // the previous ones.
        Path zip = a.outputDir.resolve("squidserversitems-bedrock.zip");
        Path geyserMappings = a.outputDir.resolve("squidserversitems-geyser-mappings.json");
        Path geyserBlockMappings = a.outputDir.resolve("squidserversitems-geyser-block-mappings.json");
        writeZip(zip, geyserMappings, geyserBlockMappings, a.squidAssetsDir, cfg, minEngine);
    }

    /**
     * Fails fast with IllegalStateException when the resource is absent or unreadable; a null
     * parse result (Gson returns null for an empty document) or a missing UUID throws
     * NullPointerException, because the manifest cannot be built without both UUIDs.
     */
    private static Config loadConfig() {
        try (InputStream in = BedrockResourcePackExportCli.class.getResourceAsStream(CONFIG_PATH)) {
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource: " + CONFIG_PATH);
            }
            Config c = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Config.class);
            Objects.requireNonNull(c, "bedrock-resource-pack.json");
            Objects.requireNonNull(c.headerUuid, "headerUuid");
            Objects.requireNonNull(c.moduleUuid, "moduleUuid");
            return c;
        } catch (IOException e) {
            throw new IllegalStateException("Could not load " + CONFIG_PATH, e);
        }
    }

    /**
     * Populated by Gson through reflection from bedrock-resource-pack.json; unset keys stay null,
     * and each reader supplies its own default.
     */
    @SuppressWarnings("unused")
    private static final class Config {
        public String name;
        public String description;
        @SerializedName("headerUuid")
        public String headerUuid;
        @SerializedName("moduleUuid")
        public String moduleUuid;
        @SerializedName("packVersion")
        public List<Integer> packVersion;
        @SerializedName("minEngineVersion")
        public int[] minEngineVersion;
        @SerializedName("minEngineVersionByMinecraft")
        public Map<String, List<Integer>> minEngineVersionByMinecraft;
        /** Adds the invisible item frame blocks.json, atlas entry and transparent texture PNG. */
        @SerializedName("includeInvisibleItemFrameOverride")
        public Boolean includeInvisibleItemFrameOverride;
    }

    /**
     * A Boolean rather than a boolean so an absent key reads as null, which counts as false here.
     */
    private static boolean includeInvisibleItemFrameOverride(Config cfg) {
        return Boolean.TRUE.equals(cfg.includeInvisibleItemFrameOverride);
    }

    /**
     * Lookup order: the per-Minecraft map (exact key, then longest dotted prefix), then the fixed
     * minEngineVersion, then the Minecraft version parsed as a number triplet, and last a fixed
     * 1.21.0.
     */
    private static int[] resolveMinEngineVersion(String minecraftVersion, Config cfg) {
        // A null version becomes empty, which skips the map lookup and makes the later parse see
        // an empty string.
        String mc = minecraftVersion == null ? "" : minecraftVersion.trim();
        if (cfg.minEngineVersionByMinecraft != null && !mc.isEmpty()) {
            Integer[] exact = findVersionKey(mc, cfg.minEngineVersionByMinecraft);
            if (exact != null) {
                return new int[] { exact[0], exact[1], exact[2] };
            }
        }
        // Only the first three elements are used; an array shorter than three is ignored as if
        // absent.
        if (cfg.minEngineVersion != null && cfg.minEngineVersion.length >= 3) {
            return new int[] { cfg.minEngineVersion[0], cfg.minEngineVersion[1], cfg.minEngineVersion[2] };
        }
        // Falls back to using the Java version number itself as the engine version, when the
        // helper can parse it.
        int[] parsed = MinecraftVersionCompare.parseJavaStyleVersion(mc);
        if (parsed != null) {
            return parsed;
        }
        return new int[] { 1, 21, 0 };
    }

    /**
     * Returns the first three numbers for the best key, or null when nothing matches.
     */
    private static Integer[] findVersionKey(String mcVersion, Map<String, List<Integer>> map) {
        Integer[] exact = toTriplet(map.get(mcVersion));
        if (exact != null) {
            return exact;
        }
        List<String> keys = new ArrayList<>(map.keySet());
        // Sorting longest first makes the most specific prefix win: with keys 1 and 1.21 and
        // version 1.21.5, 1.21 is tried first.
        keys.sort(Comparator.comparingInt(String::length).reversed());
        for (String key : keys) {
            // Appending the dot keeps 1.2 from matching 1.21.x; a matching key whose list has
            // fewer than three numbers returns null at once without trying shorter keys.
            if (mcVersion.equals(key) || mcVersion.startsWith(key + ".")) {
                return toTriplet(map.get(key));
            }
        }
        return null;
    }

    /**
     * Null or fewer than three elements yields null; extra elements are ignored.
     */
    private static Integer[] toTriplet(List<Integer> list) {
        if (list == null || list.size() < 3) {
            return null;
        }
        return new Integer[] { list.get(0), list.get(1), list.get(2) };
    }

    /**
     * Everything that goes into the pack is written inside one try-with-resources, so the zip is
     * closed and complete before the Geyser files are written from the collected paths.
     */
    private static void writeZip(
            Path zipFile,
            Path geyserMappingsOut,
            Path geyserBlockMappingsOut,
            Path squidAssetsRoot,
            Config cfg,
            int[] minEngine) throws IOException {
        // Creates the output directory; the Geyser writers create their own parent directories as
        // well.
        Files.createDirectories(zipFile.getParent());
        String manifestJson = buildManifestJson(cfg, minEngine);
        // Shared by every texture step: each appends the zip path it wrote, and later steps check
        // it to avoid writing the same entry twice, which ZipOutputStream rejects with a
        // ZipException.
        List<ExportedTexture> exported = new ArrayList<>();

        try (OutputStream fos = Files.newOutputStream(zipFile);
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            // The manifest is written first and does not depend on any texture output.
            zos.putNextEntry(new ZipEntry("manifest.json"));
            zos.write(manifestJson.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            if (includeInvisibleItemFrameOverride(cfg)) {
                addInvisibleFrameExtras(zos);
            }

            // Skipped silently when the assets folder has no lang/en_us.json.
            addBedrockLangFromJson(zos, squidAssetsRoot);
            // Copying real textures before the synthetic icons lets an existing item PNG take
            // precedence, because the synthetic steps skip paths already listed.
            addTexturePngs(zos, squidAssetsRoot, exported);
            addSyntheticCraftingTableItemIcons(zos, squidAssetsRoot, exported);
            addSyntheticFurnaceItemIcons(zos, squidAssetsRoot, exported);
            addArmorWearExtras(zos, squidAssetsRoot, exported);
            // The atlases run last so they include the synthetic icons and armor textures added
            // just above.
            addItemTextureAtlasJson(zos, exported, cfg);
            addTerrainTextureAtlasJson(zos, exported);
        }

        // The Geyser outputs run after the zip is closed, so an exception here still leaves a
        // finished pack on disk.
        validateBedrockGeyserTerrainCoverage(exported);
        writeGeyserMappingsJson(geyserMappingsOut, exported);
        writeGeyserBlockMappingsJson(geyserBlockMappingsOut);
    }

    /**
     * Compares the exported paths against {@link #REQUIRED_GEYSER_BLOCK_TEXTURE_ZIPS}; missing entries are
     * not reported.
     */
    private static void validateBedrockGeyserTerrainCoverage(List<ExportedTexture> exported) {
        Set<String> paths = new HashSet<>();
        for (ExportedTexture e : exported) {
            paths.add(e.zipPath);
        }
        boolean anyBlock = false;
        for (String p : paths) {
            if (p.startsWith("textures/blocks/") && p.endsWith(".png")) {
                anyBlock = true;
                break;
            }
        }
        for (String required : REQUIRED_GEYSER_BLOCK_TEXTURE_ZIPS) {
            if (!paths.contains(required)) {
                return;
            }
        }
    }

    /**
     * Packs translations from {@code lang/en_us.json} as Bedrock {@code texts/en_US.lang}
     * (same English strings as Java for item display names).
     */
    private static void addBedrockLangFromJson(ZipOutputStream zos, Path squidAssetsRoot) throws IOException {
        // Resolved against the assets root, e.g. <assets>/lang/en_us.json; when it is missing no
        // texts/ entry is written.
        Path langJson = squidAssetsRoot.resolve("lang/en_us.json");
        if (!Files.isRegularFile(langJson)) {
            return;
        }
        // The file must be a flat JSON object of string to string; a nested value would make Gson
        // throw.
        String json = Files.readString(langJson, StandardCharsets.UTF_8);
        Map<String, String> map = GSON.fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
        // Gson returns null for an empty file, and an empty object gives nothing to write, so both
        // skip the entry.
        if (map == null || map.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>(map.keySet());
        // Sorting the keys makes the .lang output identical across runs whatever order the JSON
        // used.
        keys.sort(String::compareTo);
        for (String k : keys) {
            String v = map.get(k);
            // Entries with a null key or value (for example "key": null) are dropped rather than
            // written as the text null.
            if (k == null || v == null) {
                continue;
            }
            // Writes one key=value line per entry, e.g. item.squidserversitems.x=Squid Sword, with
            // both sides escaped.
            sb.append(langEscape(k)).append('=').append(langEscape(v)).append('\n');
        }
        zos.putNextEntry(new ZipEntry("texts/en_US.lang"));
        zos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Backslashes are doubled first so the backslashes inserted for =, newline and carriage return
     * are not doubled again; a=b becomes a\=b and a two-line value stays on one line as a\nb.
     */
    private static String langEscape(String s) {
        return s.replace("\\", "\\\\").replace("=", "\\=").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * blocks.json is copied only when the classpath resource exists, but the transparent PNG is
     * always written whenever this method is called.
     */
    private static void addInvisibleFrameExtras(ZipOutputStream zos) throws IOException {
        try (InputStream in = BedrockResourcePackExportCli.class.getResourceAsStream(BLOCKS_JSON_IN_FRAME)) {
            if (in != null) {
                zos.putNextEntry(new ZipEntry("blocks.json"));
                // transferTo streams the resource into the current zip entry without closing the
                // zip stream.
                in.transferTo(zos);
                zos.closeEntry();
            }
        }
        zos.putNextEntry(new ZipEntry(INVISIBLE_MAP_FRAME_ZIP_PATH));
        zos.write(ENTITY_ITEM_FRAME_TRANSPARENT_PNG);
        zos.closeEntry();
    }

    /**
     * packVersion is used only when it has at least three numbers, and then it is written as
     * given; otherwise 1.0.0.
     */
    private static String buildManifestJson(Config cfg, int[] minEngine) {
        List<Integer> packVer = cfg.packVersion != null && cfg.packVersion.size() >= 3
                ? cfg.packVersion
                : List.of(1, 0, 0);

        ManifestRoot root = new ManifestRoot();
        // Bedrock manifest format 2, whose header carries min_engine_version.
        root.format_version = 2;
        root.header = new ManifestRoot.Header();
        root.header.description = cfg.description != null ? cfg.description : "";
        // Missing description becomes empty text and a missing name becomes a fixed display name,
        // so the manifest never has null fields.
        root.header.name = cfg.name != null ? cfg.name : "BelteVio Items";
        root.header.uuid = cfg.headerUuid;
        root.header.version = packVer;
        // The engine version is copied into a List so Gson writes a JSON array of three numbers.
        root.header.min_engine_version = List.of(minEngine[0], minEngine[1], minEngine[2]);

        root.modules = new ArrayList<>();
        ManifestRoot.Module mod = new ManifestRoot.Module();
        mod.description = cfg.description != null ? cfg.description : "";
        mod.type = "resources";
        // The header and the module need distinct UUIDs; both come from config and are checked for
        // null in loadConfig.
        mod.uuid = cfg.moduleUuid;
        mod.version = packVer;
        root.modules.add(mod);

        return GSON.toJson(root);
    }

    /**
     * Records one zip entry path written by a texture step; the list of these drives both atlases
     * and the Geyser item mappings.
     */
    private record ExportedTexture(String zipPath) {
    }

    /**
     * Ensures {@code textures/items/squiddy_crafting_table_item_<variant>.png} exists for Geyser / Bedrock item display.
     * <p>Prefers a 128×128 corner icon composed from the top, east and north block faces; falls back to copying a
     * single face PNG if the corner faces are missing or cannot be decoded.</p>
     */
    private static void addSyntheticCraftingTableItemIcons(
            ZipOutputStream zos,
            Path squidAssetsRoot,
            List<ExportedTexture> exported) throws IOException {
        // The variant set is fixed in code; a texture for any other variant is never synthesized.
        for (String v : new String[] { "squid", "royal", "paper" }) {
            String itemZip = "textures/items/squiddy_crafting_table_item_" + v + ".png";
            // A real item PNG already copied by addTexturePngs wins, which also avoids a duplicate
            // zip entry.
            if (exported.stream().anyMatch(e -> itemZip.equals(e.zipPath))) {
                continue;
            }
            byte[] png = null;
            // Needs all three faces; null when any is missing.
            Path[] corner = resolveCraftingTableCornerFacePngs(squidAssetsRoot, v);
            if (corner != null) {
                // A decode failure is swallowed here so the single-face fallback below can still
                // produce an icon.
                try {
                    png = composeCraftingTableCornerIconPng(corner[0], corner[1], corner[2]);
                } catch (IOException ex) {
                    png = null;
                }
            }
            // Fallback copies one face PNG as-is, without composition or shading.
            if (png == null) {
                Path source = resolveCraftingTableIconSourcePng(squidAssetsRoot, v);
                if (source == null || !Files.isRegularFile(source)) {
                    // With no usable face the variant gets no item texture, and so no atlas entry
                    // or Geyser mapping.
                    continue;
                }
                png = Files.readAllBytes(source);
            }
            zos.putNextEntry(new ZipEntry(itemZip));
            zos.write(png);
            zos.closeEntry();
            // Recording the path is what makes the item atlas and the Geyser mapping include this
            // icon.
            exported.add(new ExportedTexture(itemZip));
        }
    }

    /**
     * Top + east + north block texture paths for mapped corner icons, or {@code null} if any file is missing
     * (north face: squid uses {@code _front.png}; other variants use {@code _side_1.png}).
     */
    private static Path[] resolveCraftingTableCornerFacePngs(Path squidAssetsRoot, String variant) {
        // Source faces come from the Java block folder (singular block), not from the
        // textures/blocks zip layout.
        String pfx = "textures/block/squiddy_crafting_table_" + variant + "_";
        Path top = squidAssetsRoot.resolve(pfx + "top.png");
        if (!Files.isRegularFile(top)) {
            return null;
        }
        // side_2 is drawn as the east face, matching the east entry in the Geyser block overrides.
        Path east = squidAssetsRoot.resolve(pfx + "side_2.png");
        if (!Files.isRegularFile(east)) {
            return null;
        }
        Path north;
        if ("squid".equals(variant)) {
            north = squidAssetsRoot.resolve(pfx + "front.png");
        } else {
            north = squidAssetsRoot.resolve(pfx + "side_1.png");
        }
        if (!Files.isRegularFile(north)) {
            return null;
        }
        return new Path[] { top, east, north };
    }

    /**
     * Corner icon: paints the east face, then the shaded north face, then the top face last so it covers the
     * seams. Canvas size is {@value #CRAFTING_TABLE_ITEM_ICON_SIZE}.
     */
    private static byte[] composeCraftingTableCornerIconPng(Path top, Path east, Path north) throws IOException {
        // ImageIO.read returns null, not an exception, when no reader understands the file, hence
        // the null check below.
        BufferedImage imgTop = ImageIO.read(top.toFile());
        BufferedImage imgEast = ImageIO.read(east.toFile());
        BufferedImage imgNorth = ImageIO.read(north.toFile());
        if (imgTop == null || imgEast == null || imgNorth == null) {
            throw new IOException("Could not decode one or more PNGs for corner icon");
        }
        // Only the north face is darkened; the top and east faces keep their colours.
        BufferedImage imgNorthShaded = shadeFaceRgb(imgNorth, CRAFTING_TABLE_NORTH_FACE_SHADE);
        // With s = 128, u = 8, so grid point (16,4) is pixel (128,32).
        int s = CRAFTING_TABLE_ITEM_ICON_SIZE;
        double u = s / 16.0;
        BufferedImage out = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            // Nearest-neighbour sampling keeps each source texel a hard-edged block when it is
            // stretched eight times.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // East: left parallelogram vertices (0,4),(8,8),(0,12).
            drawAffineMappedFace(g, imgEast, 0 * u, 4 * u, 8 * u, 8 * u, 0 * u, 12 * u);
            // North: right parallelogram vertices (16,4),(8,8),(16,12).
            drawAffineMappedFace(g, imgNorthShaded, 16 * u, 4 * u, 8 * u, 8 * u, 16 * u, 12 * u);
            // Top: rhombus vertices (8,0),(16,4),(8,8),(0,4).
            drawAffineMappedFace(g, imgTop, 8 * u, 0 * u, 16 * u, 4 * u, 0 * u, 4 * u);
        } finally {
            // Releases the graphics context before the image is encoded.
            g.dispose();
        }
        // Encodes in memory so the caller can write the bytes straight into the zip entry.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(out, "png", baos);
        return baos.toByteArray();
    }

    /** Per-channel RGB multiply (alpha left unchanged). */
    private static BufferedImage shadeFaceRgb(BufferedImage src, float factor) {
        // The output is always ARGB, so the icon keeps transparency whatever the source image
        // type.
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Four factors are applied to R, G, B and A in that order; alpha's factor of 1 leaves it
        // unchanged, and the zero offsets add nothing.
        float[] scales = { factor, factor, factor, 1f };
        RescaleOp op = new RescaleOp(scales, new float[4], null);
        return op.filter(src, out);
    }

    /**
     * Maps the texture's top-left, top-right and bottom-left corners to the given destination points.
     */
    private static void drawAffineMappedFace(
            Graphics2D g,
            BufferedImage tex,
            double x0,
            double y0,
            double x1,
            double y1,
            double x2,
            double y2) {
        // Clamping to 1 keeps the divisions below from dividing by zero on an empty image.
        int w = Math.max(1, tex.getWidth());
        int h = Math.max(1, tex.getHeight());
        // AffineTransform takes m00, m10, m01, m11, m02, m12, so pixel (0,0) lands on (x0,y0),
        // (w,0) on (x1,y1) and (0,h) on (x2,y2). For a 16-pixel east face with u = 8 the target is
        // (0,32),(64,64),(0,96), giving a scale of 4 across, a shear of 2 down per pixel and a
        // scale of 4 down.
        AffineTransform t = new AffineTransform(
                (x1 - x0) / w,
                (y1 - y0) / w,
                (x2 - x0) / h,
                (y2 - y0) / h,
                x0,
                y0);
        // setTransform replaces the whole transform, so the previous one is restored afterwards to
        // keep the next face from inheriting this mapping.
        AffineTransform saved = g.getTransform();
        try {
            g.setTransform(t);
            g.drawImage(tex, 0, 0, null);
        } finally {
            g.setTransform(saved);
        }
    }

    /**
     * Chooses one face for the flat fallback icon: the front for squid only, then side_1, then
     * top, or null when none exists.
     */
    private static Path resolveCraftingTableIconSourcePng(Path squidAssetsRoot, String variant) {
        String pfx = "textures/block/squiddy_crafting_table_" + variant + "_";
        if ("squid".equals(variant)) {
            Path front = squidAssetsRoot.resolve(pfx + "front.png");
            if (Files.isRegularFile(front)) {
                return front;
            }
        }
        Path side1 = squidAssetsRoot.resolve(pfx + "side_1.png");
        if (Files.isRegularFile(side1)) {
            return side1;
        }
        Path top = squidAssetsRoot.resolve(pfx + "top.png");
        if (Files.isRegularFile(top)) {
            return top;
        }
        return null;
    }

    /**
     * Ensures {@code textures/items/squiddy_furnace_item_<variant>.png} exists for variants not already
     * exported, composing it from the top, side and front block PNGs.
     */
    private static void addSyntheticFurnaceItemIcons(
            ZipOutputStream zos,
            Path squidAssetsRoot,
            List<ExportedTexture> exported) throws IOException {
        // Unlike crafting tables there is no single-face fallback: a variant missing any face gets
        // no icon.
        for (String v : new String[] { "squid", "royal", "paper", "ice" }) {
            String itemZip = "textures/items/squiddy_furnace_item_" + v + ".png";
            if (exported.stream().anyMatch(e -> itemZip.equals(e.zipPath))) {
                continue;
            }
            // side is drawn as the east face and front as the north face; the front_on texture is
            // not used for the icon.
            Path top = squidAssetsRoot.resolve("textures/block/squiddy_furnace_" + v + "_top.png");
            Path east = squidAssetsRoot.resolve("textures/block/squiddy_furnace_" + v + "_side.png");
            Path north = squidAssetsRoot.resolve("textures/block/squiddy_furnace_" + v + "_front.png");
            if (!Files.isRegularFile(top) || !Files.isRegularFile(east) || !Files.isRegularFile(north)) {
                continue;
            }
            // A decode failure here throws IOException out of writeZip, stopping the export
            // part-way through the zip.
            byte[] png = composeFurnaceCornerIconPng(top, east, north);
            zos.putNextEntry(new ZipEntry(itemZip));
            zos.write(png);
            zos.closeEntry();
            exported.add(new ExportedTexture(itemZip));
        }
    }

    /**
     * Corner icon (same mapping as crafting tables): east, then shaded north, then top on top.
     * Destination size is 128×128.
     */
    private static byte[] composeFurnaceCornerIconPng(Path top, Path east, Path north) throws IOException {
        BufferedImage imgTop = ImageIO.read(top.toFile());
        BufferedImage imgEast = ImageIO.read(east.toFile());
        BufferedImage imgNorth = ImageIO.read(north.toFile());
        if (imgTop == null || imgEast == null || imgNorth == null) {
            throw new IOException("Could not decode one or more PNGs for furnace corner icon");
        }
        // Same 0.78 darkening as the crafting table so both icon families look alike.
        BufferedImage imgNorthShaded = shadeFaceRgb(imgNorth, FURNACE_NORTH_FACE_SHADE);
        int s = FURNACE_ITEM_ICON_SIZE;
        // Same 8-pixels-per-unit grid as the crafting table icon, so both use identical face
        // coordinates.
        double u = s / 16.0;
        BufferedImage out = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // East: left parallelogram vertices (0,4),(8,8),(0,12).
            drawAffineMappedFace(g, imgEast, 0 * u, 4 * u, 8 * u, 8 * u, 0 * u, 12 * u);
            // North: right parallelogram vertices (16,4),(8,8),(16,12).
            drawAffineMappedFace(g, imgNorthShaded, 16 * u, 4 * u, 8 * u, 8 * u, 16 * u, 12 * u);
            // Top: rhombus vertices (8,0),(16,4),(8,8),(0,4).
            drawAffineMappedFace(g, imgTop, 8 * u, 0 * u, 16 * u, 4 * u, 0 * u, 4 * u);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(out, "png", baos);
        return baos.toByteArray();
    }

    /**
     * Copies every PNG under <assets>/textures into the zip, renaming the block and item folders
     * for Bedrock; a missing textures folder writes nothing.
     */
    private static void addTexturePngs(
            ZipOutputStream zos,
            Path squidAssetsRoot,
            List<ExportedTexture> exported) throws IOException {
        Path textures = squidAssetsRoot.resolve("textures");
        if (!Files.isDirectory(textures)) {
            return;
        }
        // Files.walk must be closed to release directory handles, hence the try-with-resources;
        // toList reads the whole tree before copying starts.
        try (Stream<Path> stream = Files.walk(textures)) {
            for (Path path : stream.toList()) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                // Lower-casing only serves the extension test, so FOO.PNG is included; the zip
                // path keeps the original case.
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".png")) {
                    continue;
                }
                // Relative to the textures folder, e.g. item/squiddy_iron_sword_squid.png.
                Path rel = textures.relativize(path);
                String zipPath = mapTextureZipPath(rel);
                zos.putNextEntry(new ZipEntry(zipPath));
                // Streams the file into the open zip entry; the zip stream itself stays open.
                Files.copy(path, zos);
                zos.closeEntry();
                exported.add(new ExportedTexture(zipPath));
            }
        }
    }

    /**
     * For every tier and variant key, copies the worn armor layers under Bedrock's
     * textures/equipment and writes one attachable JSON per slot.
     */
    private static void addArmorWearExtras(
            ZipOutputStream zos,
            Path squidAssetsRoot,
            List<ExportedTexture> exported) throws IOException {
        for (SquiddyArmorTier tier : SquiddyArmorTier.values()) {
            for (String variant : SquiddyArmor.VARIANT_KEYS) {
                // If the tier's pathSuffix is iron and the variant is paper, the stem is
                // squiddy_iron_paper.
                String wearStem = "squiddy_" + tier.pathSuffix() + "_" + variant;
                // humanoid holds the main armor layer and humanoid_leggings the leggings layer; a
                // missing layer file is just skipped.
                for (String layerDir : List.of("humanoid", "humanoid_leggings")) {
                    Path equipSrc = squidAssetsRoot.resolve("textures/entity/equipment/" + layerDir + "/" + wearStem + ".png");
                    if (!Files.isRegularFile(equipSrc)) {
                        continue;
                    }
                    // The leggings layer gets a _leggings suffix, giving
                    // textures/equipment/squiddy_iron_paper_leggings.png.
                    String equipZip = "textures/equipment/" + wearStem + ("humanoid_leggings".equals(layerDir) ? "_leggings" : "") + ".png";
                    // Skips a path already in the zip to avoid a duplicate entry.
                    if (exported.stream().anyMatch(e -> equipZip.equals(e.zipPath))) {
                        continue;
                    }
                    zos.putNextEntry(new ZipEntry(equipZip));
                    Files.copy(equipSrc, zos);
                    zos.closeEntry();
                    exported.add(new ExportedTexture(equipZip));
                }

                // Attachables are written for every slot, whether or not the matching layer
                // texture exists.
                for (SquiddyArmorSlot slot : SquiddyArmorSlot.values()) {
                    SquiddyArmor armor = new SquiddyArmor(tier, slot);
                    String attachStem = armor.itemAssetBasename(variant);
                    String attachableZip = "attachables/squidserversitems_" + attachStem + ".json";
                    // Only the leggings slot points at the _leggings texture; helmet, chestplate
                    // and boots share the main layer.
                    String texStem = wearStem + (slot == SquiddyArmorSlot.LEGGINGS ? "_leggings" : "");
                    zos.putNextEntry(new ZipEntry(attachableZip));
                    zos.write(buildArmorAttachableJson("squidserversitems:" + attachStem, texStem, slot)
                            .getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * Builds a minecraft:attachable JSON for one armor piece, with the slot choosing both the
     * vanilla armor geometry and the parent_setup script.
     */
    private static String buildArmorAttachableJson(String identifier, String textureStem, SquiddyArmorSlot slot) {
        // A switch expression over the enum with no default compiles only when it covers every
        // SquiddyArmorSlot constant.
        String geometry = switch (slot) {
            case HELMET -> "geometry.humanoid.armor.helmet";
            case CHESTPLATE -> "geometry.humanoid.armor.chestplate";
            case LEGGINGS -> "geometry.humanoid.armor.leggings";
            case BOOTS -> "geometry.humanoid.armor.boots";
        };
        // parent_setup sets the slot's *_layer_visible variable to 0.0 for the wearer.
        String parentSetup = switch (slot) {
            case HELMET -> "variable.helmet_layer_visible = 0.0;";
            case CHESTPLATE -> "variable.chest_layer_visible = 0.0;";
            case LEGGINGS -> "variable.leggings_layer_visible = 0.0;";
            case BOOTS -> "variable.boots_layer_visible = 0.0;";
        };

        Map<String, Object> description = new LinkedHashMap<>();
        description.put("identifier", identifier);

        Map<String, String> materials = new LinkedHashMap<>();
        materials.put("default", "armor");
        materials.put("enchanted", "armor_enchanted");
        description.put("materials", materials);

        Map<String, String> textures = new LinkedHashMap<>();
        // Attachable texture paths omit .png, so this must match the equipment zip path minus its
        // extension.
        textures.put("default", "textures/equipment/" + textureStem);
        // The enchanted material points at the glint texture path, not at anything this pack
        // writes.
        textures.put("enchanted", "textures/misc/enchanted_item_glint");
        description.put("textures", textures);

        Map<String, String> geom = new LinkedHashMap<>();
        geom.put("default", geometry);
        description.put("geometry", geom);

        Map<String, Object> scripts = new LinkedHashMap<>();
        scripts.put("parent_setup", parentSetup);
        description.put("scripts", scripts);
        description.put("render_controllers", List.of("controller.render.armor"));

        Map<String, Object> attachable = new LinkedHashMap<>();
        attachable.put("description", description);

        Map<String, Object> root = new LinkedHashMap<>();
        // Attachable format version, a fixed value independent of the manifest format.
        root.put("format_version", "1.10.0");
        root.put("minecraft:attachable", attachable);
        return GSON.toJson(root);
    }

    /**
     * Builds textures/item_texture.json from every exported PNG under textures/items/, keyed by
     * atlasKeyForZipPath; this file is always written, even when it has no entries.
     */
    private static void addItemTextureAtlasJson(ZipOutputStream zos, List<ExportedTexture> exported, Config cfg) throws IOException {
        Map<String, Map<String, Object>> itemData = new LinkedHashMap<>();
        for (ExportedTexture e : exported) {
            String zp = e.zipPath;
            if (!zp.endsWith(".png")) {
                continue;
            }
            // Block textures go into the terrain atlas instead; equipment textures are in neither
            // atlas.
            if (!zp.startsWith("textures/items/")) {
                continue;
            }
            // Stripping the four characters of .png yields the atlas texture path, e.g.
            // textures/items/squiddy_iron_sword_squid.
            String stem = zp.substring(0, zp.length() - 4);
            String key = atlasKeyForZipPath(zp);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("textures", stem);
            // If two paths collapse to the same key, the later put replaces the earlier entry.
            itemData.put(key, entry);
        }
        // Written after the item loop, so this entry wins over any item texture that maps to the
        // same key.
        if (includeInvisibleItemFrameOverride(cfg)) {
            Map<String, Object> frameBg = new LinkedHashMap<>();
            String stem = INVISIBLE_MAP_FRAME_ZIP_PATH;
            if (stem.endsWith(".png")) {
                stem = stem.substring(0, stem.length() - 4);
            }
            frameBg.put("textures", stem);
            itemData.put("itemframe_background", frameBg);
        }
        zos.putNextEntry(new ZipEntry("textures/item_texture.json"));
        // Written under the vanilla resource pack name and atlas.items, as Bedrock expects for an
        // item atlas.
        zos.write(buildAtlasJson("vanilla", "atlas.items", itemData).getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * {@code atlas.terrain} → {@code textures/terrain_texture.json} for Geyser / Bedrock block rendering.
     */
    private static void addTerrainTextureAtlasJson(ZipOutputStream zos, List<ExportedTexture> exported) throws IOException {
        // Same key scheme as the item atlas; these keys are what the Geyser block overrides name
        // as textures.
        Map<String, Map<String, Object>> terrainData = new LinkedHashMap<>();
        for (ExportedTexture e : exported) {
            String zp = e.zipPath;
            if (!zp.endsWith(".png")) {
                continue;
            }
            if (!zp.startsWith("textures/blocks/")) {
                continue;
            }
            String stem = zp.substring(0, zp.length() - 4);
            String key = atlasKeyForZipPath(zp);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("textures", stem);
            terrainData.put(key, entry);
        }
        // A pack with no block textures gets no terrain atlas entry at all.
        if (terrainData.isEmpty()) {
            return;
        }
        zos.putNextEntry(new ZipEntry("textures/terrain_texture.json"));
        zos.write(buildAtlasJson("vanilla", "atlas.terrain", terrainData).getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Shared by both atlases; LinkedHashMap keeps resource_pack_name, texture_name and
     * texture_data in that order in the JSON.
     */
    private static String buildAtlasJson(
            String resourcePackName,
            String textureName,
            Map<String, Map<String, Object>> textureData) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("resource_pack_name", resourcePackName);
        root.put("texture_name", textureName);
        root.put("texture_data", textureData);
        return GSON.toJson(root);
    }

    /**
     * Atlas key {@code squidserversitems.<rest>}: the path below {@code textures/items/} or
     * {@code textures/blocks/} (or the whole path otherwise) without {@code .png}, slashes turned into underscores.
     */
    static String atlasKeyForZipPath(String zipPath) {
        // textures/items/squiddy_iron_sword_squid.png gives
        // squidserversitems.squiddy_iron_sword_squid, while textures/equipment/x.png keeps its
        // folders and gives squidserversitems.textures_equipment_x.
        String noPng = stripPngExtension(zipPath);
        String prefix = "";
        if (noPng.startsWith("textures/items/")) {
            prefix = "textures/items/";
        } else if (noPng.startsWith("textures/blocks/")) {
            prefix = "textures/blocks/";
        }
        String rest = prefix.isEmpty() ? noPng : noPng.substring(prefix.length());
        // Turning slashes into underscores makes a nested path such as textures/items/a/b.png a
        // flat key, squidserversitems.a_b.
        rest = rest.replace('/', '_');
        return NAMESPACE + "." + rest;
    }

    /**
     * Leaves a path without .png unchanged.
     */
    private static String stripPngExtension(String zipPath) {
        if (zipPath.endsWith(".png")) {
            return zipPath.substring(0, zipPath.length() - 4);
        }
        return zipPath;
    }

    /**
     * Writes the Geyser custom item mappings, grouped by Java item id; each matching item texture
     * adds one or two entries to its item's list, in exported order.
     */
    private static void writeGeyserMappingsJson(Path out, List<ExportedTexture> exported) throws IOException {
        Map<String, List<Map<String, Object>>> items = new LinkedHashMap<>();
        for (ExportedTexture e : exported) {
            // Only item textures are candidates; block and equipment textures never become item
            // mappings.
            if (!e.zipPath.startsWith("textures/items/") || !e.zipPath.endsWith(".png")) {
                continue;
            }
            // Matching uses the bare file name, so a texture in a subfolder of textures/items/
            // still maps to an item when its name matches.
            String fileName = e.zipPath.substring(e.zipPath.lastIndexOf('/') + 1);
            Matcher ms = SWORD_TEX.matcher(fileName);
            if (ms.matches()) {
                // The patterns do not overlap, and each branch ends with continue so a name is
                // handled at most once.
                String javaId = vanillaSwordId(ms.group(1));
                if (javaId != null) {
                    addGeyserItemDefinitions(items, javaId, fileName, e.zipPath, true);
                }
                continue;
            }
            Matcher ma = AXE_TEX.matcher(fileName);
            if (ma.matches()) {
                String javaId = vanillaAxeId(ma.group(1));
                if (javaId != null) {
                    addGeyserItemDefinitions(items, javaId, fileName, e.zipPath, true);
                }
                continue;
            }
            Matcher mp = PICKAXE_TEX.matcher(fileName);
            if (mp.matches()) {
                String tier = mp.group(1);
                // A copper pickaxe has no vanilla pickaxe id of its own here, so it is mapped onto
                // minecraft:iron_pickaxe.
                String javaId = "copper".equals(tier) ? "minecraft:iron_pickaxe" : vanillaPickaxeId(tier);
                if (javaId != null) {
                    addGeyserItemDefinitions(items, javaId, fileName, e.zipPath, true);
                }
                continue;
            }
            Matcher mc = CRAFTING_TEX.matcher(fileName);
            if (mc.matches()) {
                // Crafting tables and furnaces are not handheld, which also puts their definition
                // entry in the construction category.
                addGeyserItemDefinitions(items, "minecraft:crafting_table", fileName, e.zipPath, false);
                continue;
            }
            Matcher mf = FURNACE_ITEM_TEX.matcher(fileName);
            if (mf.matches()) {
                addGeyserItemDefinitions(items, "minecraft:furnace", fileName, e.zipPath, false);
                continue;
            }
            Matcher mArmor = ARMOR_ITEM_TEX.matcher(fileName);
            if (mArmor.matches()) {
                // Tier and slot are resolved back to enums by matching pathSuffix; an unmatched
                // value skips the file.
                SquiddyArmorTier tier = armorTierFromPath(mArmor.group(1));
                SquiddyArmorSlot slot = armorSlotFromPath(mArmor.group(2));
                if (tier != null && slot != null) {
                    addGeyserArmorDefinitions(items, tier, slot, mArmor.group(3), fileName, e.zipPath);
                }
            }
        }

        Map<String, Object> root = new LinkedHashMap<>();
        // Format version 2 of Geyser's item mapping file, separate from the block mapping format.
        root.put("format_version", 2);
        root.put(
                "_comment",
                "Register this file in Geyser (custom item mappings). bedrock_options.icon must match "
                        + "texture_data keys in textures/item_texture.json (namespace.stem shorthand, e.g. "
                        + "squidserversitems.squiddy_iron_sword_squid).");
        root.put("items", items);

        // The parent is the output directory already created by writeZip; creating it again is
        // harmless.
        Files.createDirectories(out.getParent());
        Files.writeString(out, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    /**
     * Writes fixed note-block state overrides for Geyser; the output does not depend on which
     * textures were exported.
     */
    private static void writeGeyserBlockMappingsJson(Path out) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("format_version", 1);
        root.put(
                "_comment",
                "Place in Geyser custom_mappings. Requires gameplay.enable-custom-content: true in Geyser "
                        + "config.yml (otherwise Geyser will not load custom block mappings). "
                        + "Texture keys are namespace.stem (e.g. squidserversitems.squiddy_furnace_squid_top); "
                        + "the Bedrock pack includes textures/terrain_texture.json (vanilla merge) so those keys resolve.");
        Map<String, Object> blocks = new LinkedHashMap<>();
        Map<String, Object> noteBlock = new LinkedHashMap<>();
        // Bedrock block name that the overridden note-block states render as.
        noteBlock.put("name", "squidserversitems_squiddy_note_multiplex");
        // A fixed 6 for the block entry; each state also carries its own mining time.
        noteBlock.put("destructible_by_mining", 6);
        // Only the listed note-block states are replaced; every other note-block state renders as
        // vanilla.
        noteBlock.put("only_override_states", true);
        noteBlock.put("included_in_creative_inventory", false);
        Map<String, Object> overrides = new LinkedHashMap<>();
        // Crafting tables use chime notes 0-2; furnaces start at note 3.
        overrides.put(
                "instrument=chime,note=1,powered=false",
                squiddyCraftingTableNoteBlockState("squid"));
        overrides.put(
                "instrument=chime,note=0,powered=false",
                squiddyCraftingTableNoteBlockState("royal"));
        overrides.put(
                "instrument=chime,note=0,powered=true",
                squiddyCraftingTableNoteBlockState("paper"));
        overrides.put(
                "instrument=chime,note=1,powered=false",
                squiddyCraftingTableNoteBlockStateFacing("squid", "north"));
        overrides.put(
                "instrument=chime,note=1,powered=true",
                squiddyCraftingTableNoteBlockStateFacing("squid", "west"));
        overrides.put(
                "instrument=chime,note=2,powered=false",
                squiddyCraftingTableNoteBlockStateFacing("squid", "south"));
        overrides.put(
                "instrument=chime,note=2,powered=true",
                squiddyCraftingTableNoteBlockStateFacing("squid", "east"));
        // Furnace: each (variant, facing, lit) combination gets its own note + powered state.
        String[] variants = { "squid", "royal", "paper", "ice" };
        String[] facings = { "north", "east", "south", "west" };
        for (String v : variants) {
            for (String f : facings) {
                for (boolean lit : new boolean[] { false, true }) {
                    int vIdx = switch (v) {
                        case "royal" -> 1;
                        case "paper" -> 2;
                        case "ice" -> 3;
                        default -> 0;
                    };
                    int fIdx = switch (f) {
                        case "east" -> 1;
                        case "south" -> 2;
                        case "west" -> 3;
                        default -> 0;
                    };
                    // Each furnace combination gets an index from 0 to 31, with two indexes per
                    // note: ice, west and lit gives 3 * 8 + 3 + 4 = 31, so note 3 + 15 = 18 with
                    // powered true, while squid, north and unlit gives 0, so note 3 with powered
                    // false.
                    int stateIdx = vIdx * 8 + (fIdx + (lit ? 4 : 0));
                    int note = 3 + (stateIdx / 2);
                    boolean powered = (stateIdx % 2) == 1;
                    String state = "instrument=chime,note=" + note + ",powered=" + powered;
                    overrides.put(state, squiddyFurnaceNoteBlockState(v, f, lit));
                }
            }
        }
        noteBlock.put("state_overrides", overrides);
        blocks.put("minecraft:note_block", noteBlock);
        root.put("blocks", blocks);
        Files.createDirectories(out.getParent());
        Files.writeString(out, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    /**
     * Builds one furnace cube: top on up and down, the front or lit front on the facing side, and
     * side on the other three.
     */
    private static Map<String, Object> squiddyFurnaceNoteBlockState(String variant, String facing, boolean lit) {
        String base = NAMESPACE + ".squiddy_furnace_" + variant + "_";
        // The lit state swaps only the front texture, using front_on.
        String frontKey = base + (lit ? "front_on" : "front");
        String sideKey = base + "side";
        String topKey = base + "top";
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("unit_cube", true);
        state.put("destructible_by_mining", GEYSER_FURNACE_DESTRUCTIBLE_SECONDS);
        Map<String, Object> matInst = new LinkedHashMap<>();
        matInst.put("up", geyserBlockMaterial(topKey));
        matInst.put("down", geyserBlockMaterial(topKey));
        // Any facing other than south, east or west, including north, puts the front on the north
        // face.
        switch (facing) {
            case "south":
                matInst.put("south", geyserBlockMaterial(frontKey));
                matInst.put("north", geyserBlockMaterial(sideKey));
                matInst.put("east", geyserBlockMaterial(sideKey));
                matInst.put("west", geyserBlockMaterial(sideKey));
                break;
            case "east":
                matInst.put("east", geyserBlockMaterial(frontKey));
                matInst.put("west", geyserBlockMaterial(sideKey));
                matInst.put("north", geyserBlockMaterial(sideKey));
                matInst.put("south", geyserBlockMaterial(sideKey));
                break;
            case "west":
                matInst.put("west", geyserBlockMaterial(frontKey));
                matInst.put("east", geyserBlockMaterial(sideKey));
                matInst.put("north", geyserBlockMaterial(sideKey));
                matInst.put("south", geyserBlockMaterial(sideKey));
                break;
            default:
                matInst.put("north", geyserBlockMaterial(frontKey));
                matInst.put("south", geyserBlockMaterial(sideKey));
                matInst.put("east", geyserBlockMaterial(sideKey));
                matInst.put("west", geyserBlockMaterial(sideKey));
                break;
        }
        state.put("material_instances", matInst);
        return state;
    }

    /**
     * Fixed-orientation crafting table cube; the six face keys must exist as terrain atlas keys,
     * built the same way as atlasKeyForZipPath does.
     */
    private static Map<String, Object> squiddyCraftingTableNoteBlockState(String variant) {
        String base = NAMESPACE + ".squiddy_crafting_table_" + variant + "_";
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("unit_cube", true);
        state.put("destructible_by_mining", GEYSER_CRAFTING_TABLE_DESTRUCTIBLE_SECONDS);
        Map<String, Object> matInst = new LinkedHashMap<>();
        matInst.put("up", geyserBlockMaterial(base + "top"));
        matInst.put("down", geyserBlockMaterial(base + "bottom"));
        // West uses side_1, south and east use side_2; north shows the front texture for squid, side_1 otherwise.
        if ("squid".equals(variant)) {
            matInst.put("north", geyserBlockMaterial(base + "front"));
            matInst.put("south", geyserBlockMaterial(base + "side_2"));
            matInst.put("east", geyserBlockMaterial(base + "side_2"));
            matInst.put("west", geyserBlockMaterial(base + "side_1"));
        } else {
            matInst.put("north", geyserBlockMaterial(base + "side_1"));
            matInst.put("south", geyserBlockMaterial(base + "side_2"));
            matInst.put("east", geyserBlockMaterial(base + "side_2"));
            matInst.put("west", geyserBlockMaterial(base + "side_1"));
        }
        state.put("material_instances", matInst);
        return state;
    }

    /**
     * Rotates the crafting table so the front texture faces the given side; side_1 and side_2 fill
     * the rest as each case lists.
     */
    private static Map<String, Object> squiddyCraftingTableNoteBlockStateFacing(String variant, String facing) {
        String base = NAMESPACE + ".squiddy_crafting_table_" + variant + "_";
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("unit_cube", true);
        state.put("destructible_by_mining", GEYSER_CRAFTING_TABLE_DESTRUCTIBLE_SECONDS);
        Map<String, Object> matInst = new LinkedHashMap<>();
        matInst.put("up", geyserBlockMaterial(base + "top"));
        matInst.put("down", geyserBlockMaterial(base + "bottom"));
        String front = base + "front";
        String side1 = base + "side_1";
        String side2 = base + "side_2";
        // Any facing other than south, east or west falls to the north layout.
        switch (facing) {
            case "south":
                matInst.put("south", geyserBlockMaterial(front));
                matInst.put("north", geyserBlockMaterial(side2));
                matInst.put("east", geyserBlockMaterial(side2));
                matInst.put("west", geyserBlockMaterial(side1));
                break;
            case "east":
                matInst.put("east", geyserBlockMaterial(front));
                matInst.put("west", geyserBlockMaterial(side1));
                matInst.put("north", geyserBlockMaterial(side2));
                matInst.put("south", geyserBlockMaterial(side2));
                break;
            case "west":
                matInst.put("west", geyserBlockMaterial(front));
                matInst.put("east", geyserBlockMaterial(side2));
                matInst.put("north", geyserBlockMaterial(side2));
                matInst.put("south", geyserBlockMaterial(side1));
                break;
            default:
                matInst.put("north", geyserBlockMaterial(front));
                matInst.put("south", geyserBlockMaterial(side2));
                matInst.put("east", geyserBlockMaterial(side2));
                matInst.put("west", geyserBlockMaterial(side1));
                break;
        }
        state.put("material_instances", matInst);
        return state;
    }

    /**
     * Every face gets the same opaque material with face dimming and ambient occlusion; only the
     * texture key differs.
     */
    private static Map<String, Object> geyserBlockMaterial(String terrainTextureKey) {
        Map<String, Object> mat = new LinkedHashMap<>();
        mat.put("texture", terrainTextureKey);
        mat.put("render_method", "opaque");
        mat.put("face_dimming", true);
        mat.put("ambient_occlusion", true);
        return mat;
    }

    /**
     * Sword textures spell the tier gold, so squiddy_diamond_sword_royal.png reads Royal Diamond
     * Sword; an unknown tier or variant is used as written.
     */
    private static String geyserSwordDisplayNameEnglish(String tier, String variant) {
        String tierWord = switch (tier) {
            case "wooden" -> "Wooden";
            case "stone" -> "Stone";
            case "iron" -> "Iron";
            case "gold" -> "Gold";
            case "diamond" -> "Diamond";
            case "netherite" -> "Netherite";
            default -> tier;
        };
        String vWord = switch (variant) {
            case "squid" -> "Squid";
            case "royal" -> "Royal";
            case "paper" -> "Paper";
            default -> variant;
        };
        return vWord + " " + tierWord + " Sword";
    }

    /**
     * Variant first: royal gives Royal Crafting Table.
     */
    private static String geyserCraftingTableDisplayNameEnglish(String variant) {
        String vWord = switch (variant) {
            case "squid" -> "Squid";
            case "royal" -> "Royal";
            case "paper" -> "Paper";
            default -> variant;
        };
        return vWord + " Crafting Table";
    }

    /**
     * Axe textures spell the tier golden, but the name says Gold, e.g. Paper Gold Axe.
     */
    private static String geyserAxeDisplayNameEnglish(String tier, String variant) {
        String tierWord = switch (tier) {
            case "wooden" -> "Wooden";
            case "stone" -> "Stone";
            case "iron" -> "Iron";
            case "golden" -> "Gold";
            case "diamond" -> "Diamond";
            case "netherite" -> "Netherite";
            default -> tier;
        };
        String vWord = switch (variant) {
            case "squid" -> "Squid";
            case "royal" -> "Royal";
            case "paper" -> "Paper";
            default -> variant;
        };
        return vWord + " " + tierWord + " Axe";
    }

    /**
     * Adds Copper to the axe's tier words, e.g. Squid Copper Pickaxe.
     */
    private static String geyserPickaxeDisplayNameEnglish(String tier, String variant) {
        String tierWord = switch (tier) {
            case "wooden" -> "Wooden";
            case "stone" -> "Stone";
            case "iron" -> "Iron";
            case "golden" -> "Gold";
            case "diamond" -> "Diamond";
            case "netherite" -> "Netherite";
            case "copper" -> "Copper";
            default -> tier;
        };
        String vWord = switch (variant) {
            case "squid" -> "Squid";
            case "royal" -> "Royal";
            case "paper" -> "Paper";
            default -> variant;
        };
        return vWord + " " + tierWord + " Pickaxe";
    }

    /**
     * An unknown variant falls back to Squid Furnace rather than echoing the raw text.
     */
    private static String geyserFurnaceDisplayNameEnglish(String variant) {
        return switch (variant) {
            case "squid" -> "Squid Furnace";
            case "royal" -> "Royal Furnace";
            case "paper" -> "Paper Furnace";
            case "ice" -> "Ice Furnace";
            default -> "Squid Furnace";
        };
    }

    /**
     * Produces names such as Royal Diamond Helmet whatever the variant.
     */
    private static String geyserHelmetDisplayNameEnglish(String variant) {
        String vWord = switch (variant) {
            case "squid" -> "Squid";
            case "royal" -> "Royal";
            case "paper" -> "Paper";
            default -> variant;
        };
        return vWord + " Diamond Helmet";
    }

    /** English display name for a texture file, or null if unknown. */
    private static String geyserItemDisplayName(String fileName) {
        // Tries the patterns in the same order as writeGeyserMappingsJson, so a file name gets the
        // same classification in both places.
        Matcher ms = SWORD_TEX.matcher(fileName);
        if (ms.matches()) {
            return geyserSwordDisplayNameEnglish(ms.group(1), ms.group(2));
        }
        Matcher ma = AXE_TEX.matcher(fileName);
        if (ma.matches()) {
            return geyserAxeDisplayNameEnglish(ma.group(1), ma.group(2));
        }
        Matcher mp = PICKAXE_TEX.matcher(fileName);
        if (mp.matches()) {
            return geyserPickaxeDisplayNameEnglish(mp.group(1), mp.group(2));
        }
        Matcher mc = CRAFTING_TEX.matcher(fileName);
        if (mc.matches()) {
            return geyserCraftingTableDisplayNameEnglish(mc.group(1));
        }
        Matcher mf = FURNACE_ITEM_TEX.matcher(fileName);
        if (mf.matches()) {
            return geyserFurnaceDisplayNameEnglish(mf.group(1));
        }
        Matcher mArmor = ARMOR_ITEM_TEX.matcher(fileName);
        if (mArmor.matches()) {
            return geyserArmorDisplayNameEnglish(mArmor.group(1), mArmor.group(2), mArmor.group(3));
        }
        return null;
    }

    /**
     * Adds a single legacy entry for an armor item, carrying equippable and stack-size components;
     * armor gets no model definition entry.
     */
    private static void addGeyserArmorDefinitions(
            Map<String, List<Map<String, Object>>> items,
            SquiddyArmorTier tier,
            SquiddyArmorSlot slot,
            String variant,
            String fileName,
            String zipPath) {
        SquiddyArmor armor = new SquiddyArmor(tier, slot);
        String basenameNoExt = armor.itemAssetBasename(variant);
        // The icon key is derived from the actual zip path, so it always matches the item atlas
        // key for this texture.
        String icon = atlasKeyForZipPath(zipPath);
        String bedrockId = NAMESPACE + ":" + basenameNoExt;
        String assetId = armor.getEquipmentAssetId(variant);
        // The custom model data value comes from SquiddyArmor and must agree with what the Java
        // side assigns.
        int cmd = SquiddyArmor.customModelData(tier, slot, variant);
        String displayName = geyserArmorDisplayNameEnglish(tier.pathSuffix(), slot.pathSuffix(), variant);

        // The Java item that Geyser matches on comes from the tier for the given slot.
        String javaId = tier.vanillaItemId(slot);
        Map<String, Object> equippable = new LinkedHashMap<>();
        equippable.put("slot", slot.equippableSlotName());
        equippable.put("asset_id", assetId);
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("minecraft:equippable", equippable);
        // Armor pieces do not stack.
        components.put("minecraft:max_stack_size", 1);

        Map<String, Object> opts = geyserArmorBedrockOptions(icon);
        List<Map<String, Object>> list = items.computeIfAbsent(javaId, k -> new ArrayList<>());
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("type", "legacy");
        leg.put("custom_model_data", cmd);
        leg.put("bedrock_identifier", bedrockId);
        leg.put("bedrock_options", opts);
        leg.put("components", components);
        if (displayName != null) {
            leg.put("display_name", displayName);
        }
        list.add(leg);
    }

    /**
     * Armor icons are never shown handheld, sit in the equipment category and use the same
     * protection value for every tier and slot.
     */
    private static Map<String, Object> geyserArmorBedrockOptions(String icon) {
        Map<String, Object> opts = new LinkedHashMap<>();
        opts.put("icon", icon);
        opts.put("display_handheld", false);
        opts.put("creative_category", "equipment");
        opts.put("protection_value", 3);
        return opts;
    }

    /**
     * Any variant other than ice reads as Paper; golden, boots, ice gives Ice Gold Boots, and an
     * unknown tier is capitalized as written.
     */
    private static String geyserArmorDisplayNameEnglish(String tierPath, String slotPath, String variant) {
        String vWord = "ice".equals(variant) ? "Ice" : "Paper";
        String tierWord = switch (tierPath) {
            case "leather" -> "Leather";
            case "chainmail" -> "Chainmail";
            case "iron" -> "Iron";
            case "golden" -> "Gold";
            case "diamond" -> "Diamond";
            case "netherite" -> "Netherite";
            case "copper" -> "Copper";
            default -> tierPath.substring(0, 1).toUpperCase(Locale.ROOT) + tierPath.substring(1);
        };
        String slotWord = switch (slotPath) {
            case "helmet" -> "Helmet";
            case "chestplate" -> "Chestplate";
            case "leggings" -> "Leggings";
            case "boots" -> "Boots";
            default -> "Helmet";
        };
        return vWord + " " + tierWord + " " + slotWord;
    }

    /**
     * Linear search by pathSuffix; null when no tier matches.
     */
    private static SquiddyArmorTier armorTierFromPath(String path) {
        for (SquiddyArmorTier t : SquiddyArmorTier.values()) {
            if (t.pathSuffix().equals(path)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Linear search by pathSuffix; null when no slot matches.
     */
    private static SquiddyArmorSlot armorSlotFromPath(String path) {
        for (SquiddyArmorSlot s : SquiddyArmorSlot.values()) {
            if (s.pathSuffix().equals(path)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Adds a Geyser {@code definition} entry referencing the {@code squidserversitems:item/...} model and, when a
     * legacy {@code custom_model_data} value is known, a {@code legacy} entry whose Bedrock id ends in {@code _cmd}.
     */
    private static void addGeyserItemDefinitions(
            Map<String, List<Map<String, Object>>> items,
            String javaItemId,
            String fileName,
            String zipPath,
            boolean handheld) {
        // Callers pass names matched by a .png pattern, so dropping the last four characters
        // removes exactly the extension.
        String basenameNoExt = fileName.substring(0, fileName.length() - 4);
        String icon = atlasKeyForZipPath(zipPath);
        // squiddy_iron_sword_squid.png gives the model
        // squidserversitems:item/squiddy_iron_sword_squid and the Bedrock id
        // squidserversitems:squiddy_iron_sword_squid.
        String model = NAMESPACE + ":item/" + basenameNoExt;
        String bedrockId = NAMESPACE + ":" + basenameNoExt;
        // For the iron squid sword this is 190006 + 0 = 190006; null means only the definition
        // entry is written.
        Integer cmd = legacyCmdForItemPng(fileName);
        String displayName = geyserItemDisplayName(fileName);

        List<Map<String, Object>> list = items.computeIfAbsent(javaItemId, k -> new ArrayList<>());
        Map<String, Object> def = new LinkedHashMap<>();
        def.put("type", "definition");
        def.put("model", model);
        def.put("bedrock_identifier", bedrockId);
        // Handheld tools go in items and blocks in construction; the same choice feeds both
        // entries.
        String creativeCategory = handheld ? "items" : "construction";
        def.put("bedrock_options", geyserOptions(icon, handheld, creativeCategory));
        if (displayName != null) {
            def.put("display_name", displayName);
        }
        list.add(def);

        if (cmd != null) {
            Map<String, Object> leg = new LinkedHashMap<>();
            leg.put("type", "legacy");
            leg.put("custom_model_data", cmd);
            // The _cmd suffix keeps the legacy item's Bedrock id distinct from the definition
            // entry's id for the same texture.
            leg.put("bedrock_identifier", bedrockId + "_cmd");
            // The crafting table's legacy entry uses the none category, keeping it out of the
            // creative inventory.
            String legCreative = "minecraft:crafting_table".equals(javaItemId)
                    ? "none"
                    : creativeCategory;
            leg.put("bedrock_options", geyserOptions(icon, handheld, legCreative));
            if (displayName != null) {
                leg.put("display_name", displayName);
            }
            list.add(leg);
        }
    }

    /**
     * Builds the bedrock_options object; icon must be an item atlas key.
     */
    private static Map<String, Object> geyserOptions(String icon, boolean handheld, String creativeCategory) {
        Map<String, Object> opts = new LinkedHashMap<>();
        opts.put("icon", icon);
        opts.put("display_handheld", handheld);
        opts.put("creative_category", creativeCategory);
        return opts;
    }

    /**
     * Sword textures spell gold, mapped here to the vanilla golden_sword id; an unknown tier gives
     * null and the file is skipped.
     */
    private static String vanillaSwordId(String tier) {
        return switch (tier) {
            case "wooden" -> "minecraft:wooden_sword";
            case "stone" -> "minecraft:stone_sword";
            case "iron" -> "minecraft:iron_sword";
            case "gold" -> "minecraft:golden_sword";
            case "diamond" -> "minecraft:diamond_sword";
            case "netherite" -> "minecraft:netherite_sword";
            default -> null;
        };
    }

    /** Legacy custom model data for an item PNG (tier base + variant offset), or null if unknown. */
    private static Integer legacyCmdForItemPng(String fileName) {
        // Each family has a base per tier three apart plus a variant offset of 0, 1 or 2:
        // squiddy_diamond_sword_royal.png gives 190012 + 1 = 190013.
        Matcher ms = SWORD_TEX.matcher(fileName);
        if (ms.matches()) {
            String tier = ms.group(1);
            String variant = ms.group(2);
            int base = switch (tier) {
                case "wooden" -> 190000;
                case "stone" -> 190003;
                case "iron" -> 190006;
                case "gold" -> 190009;
                case "diamond" -> 190012;
                case "netherite" -> 190015;
                default -> -1;
            };
            if (base < 0) {
                return null;
            }
            int off = switch (variant) {
                case "squid" -> 0;
                case "royal" -> 1;
                case "paper" -> 2;
                default -> -1;
            };
            return off < 0 ? null : base + off;
        }
        Matcher mc = CRAFTING_TEX.matcher(fileName);
        if (mc.matches()) {
            String variant = mc.group(1);
            int off = switch (variant) {
                case "squid" -> 0;
                case "royal" -> 1;
                case "paper" -> 2;
                default -> -1;
            };
            // Crafting tables use 190100 plus the variant offset, e.g. paper gives 190102.
            return off < 0 ? null : 190100 + off;
        }

        Matcher ma = AXE_TEX.matcher(fileName);
        if (ma.matches()) {
            String tier = ma.group(1);
            String variant = ma.group(2);
            // Axes use bases from 190300, e.g. the golden paper axe gives 190309 + 2 = 190311.
            int base = switch (tier) {
                case "wooden" -> 190300;
                case "stone" -> 190303;
                case "iron" -> 190306;
                case "golden" -> 190309;
                case "diamond" -> 190312;
                case "netherite" -> 190315;
                default -> -1;
            };
            if (base < 0) {
                return null;
            }
            int off = switch (variant) {
                case "squid" -> 0;
                case "royal" -> 1;
                case "paper" -> 2;
                default -> -1;
            };
            return off < 0 ? null : base + off;
        }
        Matcher mp = PICKAXE_TEX.matcher(fileName);
        if (mp.matches()) {
            String tier = mp.group(1);
            String variant = mp.group(2);
            // Pickaxes use bases from 190400; copper extends the series with 190418, so a copper
            // royal pickaxe gives 190419.
            int base = switch (tier) {
                case "wooden" -> 190400;
                case "stone" -> 190403;
                case "iron" -> 190406;
                case "golden" -> 190409;
                case "diamond" -> 190412;
                case "netherite" -> 190415;
                case "copper" -> 190418;
                default -> -1;
            };
            if (base < 0) {
                return null;
            }
            int off = switch (variant) {
                case "squid" -> 0;
                case "royal" -> 1;
                case "paper" -> 2;
                default -> -1;
            };
            return off < 0 ? null : base + off;
        }
        Matcher mf = FURNACE_ITEM_TEX.matcher(fileName);
        if (mf.matches()) {
            String variant = mf.group(1);
            int off = switch (variant) {
                case "squid" -> 0;
                case "royal" -> 1;
                case "paper" -> 2;
                // Ice uses offset 6 rather than 3, giving 190506, while squid, royal and paper
                // give 190500 to 190502.
                case "ice" -> 6;
                default -> -1;
            };
            return off < 0 ? null : 190500 + off;
        }
        Matcher mArmor = ARMOR_ITEM_TEX.matcher(fileName);
        if (mArmor.matches()) {
            SquiddyArmorTier tier = armorTierFromPath(mArmor.group(1));
            SquiddyArmorSlot slot = armorSlotFromPath(mArmor.group(2));
            if (tier != null && slot != null) {
                // Armor numbers come from SquiddyArmor rather than a local table; an unmatched
                // tier or slot falls through to null.
                return SquiddyArmor.customModelData(tier, slot, mArmor.group(3));
            }
        }
        return null;
    }

    /**
     * Axe textures spell golden, mapped to golden_axe; an unknown tier gives null and the file is
     * skipped.
     */
    private static String vanillaAxeId(String tier) {
        return switch (tier) {
            case "wooden" -> "minecraft:wooden_axe";
            case "stone" -> "minecraft:stone_axe";
            case "iron" -> "minecraft:iron_axe";
            case "golden" -> "minecraft:golden_axe";
            case "diamond" -> "minecraft:diamond_axe";
            case "netherite" -> "minecraft:netherite_axe";
            default -> null;
        };
    }

    /**
     * Copper has no case here; the caller maps it to the iron pickaxe before calling.
     */
    private static String vanillaPickaxeId(String tier) {
        return switch (tier) {
            case "wooden" -> "minecraft:wooden_pickaxe";
            case "stone" -> "minecraft:stone_pickaxe";
            case "iron" -> "minecraft:iron_pickaxe";
            case "golden" -> "minecraft:golden_pickaxe";
            case "diamond" -> "minecraft:diamond_pickaxe";
            case "netherite" -> "minecraft:netherite_pickaxe";
            default -> null;
        };
    }

    /**
     * Source folders {@code block/} and {@code item/} map to {@code textures/blocks/} and {@code textures/items/};
     * everything else stays under {@code textures/}.
     */
    static String mapTextureZipPath(Path relativeUnderTextures) {
        // Backslashes are turned into slashes so a Windows relative path still gives a valid zip
        // path.
        String norm = relativeUnderTextures.toString().replace('\\', '/');
        // block/foo.png gives textures/blocks/foo.png, item/a/b.png gives textures/items/a/b.png,
        // and a bare foo.png (one part) stays textures/foo.png.
        String[] parts = norm.split("/", -1);
        if (parts.length >= 2) {
            // The folder test ignores case (Block/ counts too), but the rest of the path keeps its
            // case.
            String folder = parts[0].toLowerCase(Locale.ROOT);
            if ("block".equals(folder)) {
                return "textures/blocks/" + String.join("/", Arrays.copyOfRange(parts, 1, parts.length));
            }
            if ("item".equals(folder)) {
                return "textures/items/" + String.join("/", Arrays.copyOfRange(parts, 1, parts.length));
            }
        }
        return "textures/" + norm;
    }

    /**
     * Holds the parsed command-line values; outputDir and squidAssetsDir are required, mcVersion
     * may stay null.
     */
    private static final class Args {
        Path outputDir;
        Path squidAssetsDir;
        String mcVersion;

        static Args parse(String[] args) {
            Args a = new Args();
            // Each flag consumes the next argument through ++i, so values are never read as flags.
            for (int i = 0; i < args.length; i++) {
                String k = args[i];
                switch (k) {
                    case "--output-dir" -> a.outputDir = Path.of(require(++i, args));
                    case "--squid-assets" -> a.squidAssetsDir = Path.of(require(++i, args));
                    case "--mc-version" -> a.mcVersion = require(++i, args);
                    default -> throw new IllegalArgumentException("Unknown arg: " + k);
                }
            }
            // Both directories are required; without either one the usage text is thrown.
            if (a.outputDir == null || a.squidAssetsDir == null) {
                throw new IllegalArgumentException(
                        "Usage: BedrockResourcePackExportCli --output-dir <dir> "
                                + "--squid-assets <assets/squidserversitems root> [--mc-version 1.21.5]");
            }
            return a;
        }

        /**
         * Throws when a flag is the last argument and has no value.
         */
        static String require(int i, String[] args) {
            if (i >= args.length) {
                throw new IllegalArgumentException("Missing value");
            }
            return args[i];
        }
    }

    /**
     * Shape of manifest.json for Gson; the field names are written as JSON keys as they stand,
     * hence the snake_case.
     */
    private static final class ManifestRoot {
        int format_version;
        Header header;
        List<Module> modules;

        static final class Header {
            String description;
            String name;
            String uuid;
            List<Integer> version;
            @SerializedName("min_engine_version")
            List<Integer> min_engine_version;
        }

        /**
         * One resources module; it shares the pack version and description with the header.
         */
        static final class Module {
            String description;
            String type;
            String uuid;
            List<Integer> version;
        }
    }
}
