package com.beltevio.enginecore.resourcepack;

/** Resource pack targets. */
public final class ResourcePackFormats {

    private ResourcePackFormats() {
    }

    /** Minecraft version the exporter targets when no --mc-version is given. */
    public static String defaultTargetMinecraftVersion() {
        return "1.21.4";
    }
}
