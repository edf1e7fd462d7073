/*
 * Runs the Bedrock export command line against a small asset tree built in a temp folder, then
 * reads the produced zip and both Geyser mapping files. It checks the manifest header,
 * language-file conversion, copied textures, generated item icons, texture indexes, item and
 * note-block mappings, and the error for a flag with no value. A second test pins the numeric
 * Minecraft version comparison.
 */
package com.beltevio.enginecore.resourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockResourcePackExportCliTest {

    @Test
    void exportsPackAndGeyserMappings(@TempDir Path tmp) throws Exception {
        Path assets = tmp.resolve("assets/squidserversitems");
        // Only the squid crafting table and the ice furnace get block textures, so the export is
        // expected to cover just those variants.
        for (String face : new String[] { "top", "bottom", "front", "side_1", "side_2" }) {
            png(assets.resolve("textures/block/squiddy_crafting_table_squid_" + face + ".png"));
        }
        for (String face : new String[] { "top", "side", "front", "front_on" }) {
            png(assets.resolve("textures/block/squiddy_furnace_ice_" + face + ".png"));
        }
        png(assets.resolve("textures/item/squiddy_iron_sword_royal.png"));
        png(assets.resolve("textures/item/squiddy_diamond_helmet_ice.png"));
        Files.createDirectories(assets.resolve("lang"));
        // Keys are out of order and one value holds an equals sign, which checks sorting and
        // escaping in the .lang output.
        Files.writeString(assets.resolve("lang/en_us.json"), "{\"b.key\":\"B=2\",\"a.key\":\"A\"}");
        Path out = tmp.resolve("out");

        BedrockResourcePackExportCli.main(new String[] {
                "--output-dir", out.toString(), "--squid-assets", assets.toString(), "--mc-version", "1.21.5" });

        Map<String, byte[]> zip = new HashMap<>();
        // Every zip entry is read into memory by name so later checks can look files up directly.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(out.resolve("squidserversitems-bedrock.zip")))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.put(e.getName(), in.readAllBytes());
            }
        }
        JsonObject header = json(zip.get("manifest.json")).getAsJsonObject("header");
        assertEquals("d00144f6-921d-43da-b937-de301239525b", header.get("uuid").getAsString());
        // The --mc-version 1.21.5 argument becomes the engine version array [1,21,5].
        assertEquals("[1,21,5]", header.get("min_engine_version").toString());
        // The .lang output is sorted by key, one entry per line, with an equals sign inside a
        // value escaped as \=.
        assertEquals("a.key=A\nb.key=B\\=2\n", new String(zip.get("texts/en_US.lang"), StandardCharsets.UTF_8));
        assertTrue(zip.containsKey("textures/blocks/squiddy_crafting_table_squid_front.png"));
        assertTrue(zip.containsKey("textures/items/squiddy_iron_sword_royal.png"));
        assertTrue(zip.containsKey("attachables/squidserversitems_squiddy_diamond_helmet_ice.json"));
        // These icons are produced although no item texture was supplied for them, and come out
        // 128 pixels wide from 16 pixel inputs.
        for (String icon : new String[] { "squiddy_crafting_table_item_squid", "squiddy_furnace_item_ice" }) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(zip.get("textures/items/" + icon + ".png")));
            assertEquals(128, img.getWidth(), icon);
        }
        // No squid furnace icon exists because only ice furnace textures were given.
        assertFalse(zip.containsKey("textures/items/squiddy_furnace_item_squid.png"));
        assertEquals("textures/items/squiddy_furnace_item_ice", json(zip.get("textures/item_texture.json"))
                .getAsJsonObject("texture_data").getAsJsonObject("squidserversitems.squiddy_furnace_item_ice")
                .get("textures").getAsString());
        assertNotNull(json(zip.get("textures/terrain_texture.json"))
                .getAsJsonObject("texture_data").get("squidserversitems.squiddy_furnace_ice_front_on"));

        // The item mappings group entries under the vanilla item they ride on; the sword's list
        // holds a model entry first and a custom model data entry second.
        JsonObject items = json(Files.readAllBytes(out.resolve("squidserversitems-geyser-mappings.json"))).getAsJsonObject("items");
        var sword = items.getAsJsonArray("minecraft:iron_sword");
        assertEquals("squidserversitems:item/squiddy_iron_sword_royal", sword.get(0).getAsJsonObject().get("model").getAsString());
        assertEquals(190007, sword.get(1).getAsJsonObject().get("custom_model_data").getAsInt());
        assertEquals(190709, items.getAsJsonArray("minecraft:diamond_helmet").get(0).getAsJsonObject()
                .get("custom_model_data").getAsInt());
        assertEquals(190506, items.getAsJsonArray("minecraft:furnace").get(1).getAsJsonObject()
                .get("custom_model_data").getAsInt());
        // The block mappings override note-block states, and this one's west face uses the ice
        // furnace's front_on texture.
        JsonObject overrides = json(Files.readAllBytes(out.resolve("squidserversitems-geyser-block-mappings.json")))
                .getAsJsonObject("blocks").getAsJsonObject("minecraft:note_block").getAsJsonObject("state_overrides");
        assertEquals("squidserversitems.squiddy_furnace_ice_front_on", overrides
                .getAsJsonObject("instrument=chime,note=18,powered=true").getAsJsonObject("material_instances")
                .getAsJsonObject("west").get("texture").getAsString());

        // A trailing --output-dir with nothing after it fails with IllegalArgumentException and
        // the message "Missing value".
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> BedrockResourcePackExportCli.main(new String[] { "--squid-assets", assets.toString(), "--output-dir" }));
        assertEquals("Missing value", e.getMessage());
    }

    @Test
    void versionCompareIsNumeric() {
        // Versions are compared part by part as numbers, so 1.21.10 is above 1.21.4; a 1.21.4
        // pre-release, a bare 1.21, an empty string and null are all below.
        for (String v : new String[] { "1.21.4", "1.21.10", "1.22", "2.0" }) {
            assertTrue(MinecraftVersionCompare.isAtLeast1214(v), v);
        }
        for (String v : new String[] { "1.21.3", "1.21", "1.20.6", "1.21.4-pre1", "", null }) {
            assertFalse(MinecraftVersionCompare.isAtLeast1214(v), v);
        }
    }

    /**
     * Writes a 16 by 16 image with one coloured pixel, creating parent folders first, enough for
     * the exporter to read and copy.
     */
    private static void png(Path p) throws Exception {
        Files.createDirectories(p.getParent());
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(3, 4, 0xff336699);
        ImageIO.write(img, "png", p.toFile());
    }

    private static JsonObject json(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
