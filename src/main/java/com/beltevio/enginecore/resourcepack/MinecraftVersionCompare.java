package com.beltevio.enginecore.resourcepack;

/** Compares plain Java edition version strings such as {@code 1.21.4} numerically. */
public final class MinecraftVersionCompare {

    private MinecraftVersionCompare() {
    }

    /** True for 1.21.4 and newer (1.21.10 counts as newer); false for unparsable versions. */
    public static boolean isAtLeast1214(String mcVersion) {
        int[] v = parseJavaStyleVersion(mcVersion);
        if (v == null) {
            return false;
        }
        int[] min = { 1, 21, 4 };
        for (int i = 0; i < 3; i++) {
            if (v[i] != min[i]) {
                return v[i] > min[i];
            }
        }
        return true;
    }

    /** Best-effort minimal {@code min_engine_version} from a semantic Java game version string. */
    static int[] parseJavaStyleVersion(String mc) {
        if (mc == null || mc.isEmpty()) {
            return null;
        }
        String s = mc.trim();
        // Only digits and dots get through, so "1.21-pre1" falls back to the next option. A part
        // made of too many digits for an int still throws NumberFormatException from parseInt.
        if (!s.chars().allMatch(ch -> Character.isDigit(ch) || ch == '.')) {
            return null;
        }
        String[] parts = s.split("\\.");
        // A lone "." splits into an empty array, because trailing empty strings are dropped, and
        // returns null here. "1..2" keeps an empty middle part, which fails in parseInt.
        if (parts.length == 0) {
            return null;
        }
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        // Missing parts count as zero. Example: "1.21" gives [1, 21, 0].
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        return new int[] { major, minor, patch };
    }
}
