/*
 * Builds a one-line diagnostic about the crafting table item definition packed in the plugin jar.
 * craftingTableOverrideHint opens that resource, reads it whole as UTF-8 text, and checks the
 * order in which the three CMD threshold values first appear. No state is kept, so each call
 * rereads the resource.
 */
package com.beltevio.paper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.Plugin;

/**
 * Human-readable diagnostic for the modern Crafting Table item definition threshold order shipped in this jar (CMD {@code 190100}/{@code 190101}/{@code 190102}).
 * Last-match CMD semantics require ascending thresholds.
 */
public final class PaperPackPredicateHint {

    private static final String MODERN_ITEMS_CRAFTING_TABLE =
            "resource-pack/bundles/modern/assets/minecraft/items/crafting_table.json";

    private PaperPackPredicateHint() {}

    public static String craftingTableOverrideHint(final Plugin plugin) {
        // The modern bundle path is tried first; the root assets path is only a fallback when that
        // resource is absent.
        InputStream in = plugin.getResource(MODERN_ITEMS_CRAFTING_TABLE);
        if (in == null) {
            in = plugin.getResource("assets/minecraft/items/crafting_table.json");
        }
        if (in == null) {
            return "Jar has no modern bundle crafting_table.json \u00e2\u20ac\u201d rebuild the paper module.";
        }

        // Binding in to a resource variable makes try-with-resources close the stream on every
        // return path, including the IOException branch.
        try (InputStream ignored = in) {
            final String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the first occurrence of each value is compared. For example, positions 120, 340
            // and 560 read as ascending, while 560, 340 and 120 read as descending.
            final int i100 = s.indexOf("190100");
            final int i101 = s.indexOf("190101");
            final int i102 = s.indexOf("190102");
            if (i100 < 0 || i101 < 0 || i102 < 0) {
                return "Could not find CMD predicates 190100\u00e2\u20ac\u201c190102 in jar crafting_table.json.";
            }
            if (i100 < i101 && i101 < i102) {
                return "Jar override order OK (190100 \u00e2\u2020\u2019 190101 \u00e2\u2020\u2019 190102 ascending). Last-match selects the correct variant.";
            }
            if (i102 < i101 && i101 < i100) {
                return "BUG: jar has descending thresholds \u00e2\u20ac\u201d royal CMD last-matches squid. Rebuild from current sources.";
            }
            // Any other mix lands here, such as 190101 before 190100 before 190102.
            return "Unusual threshold order in jar; open assets/minecraft/items/crafting_table.json.";
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
