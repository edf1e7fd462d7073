/*
 * Static helpers that keep one ItemDisplay per block cell and per tag key. A display is marked by
 * storing byte 1 under the caller's key and is found by searching 0.55 blocks around the cell
 * center. Spawning first removes existing tagged displays in that cell. Upserting reconfigures a
 * live display, or spawns one and then looks it up again. Every display is made invulnerable,
 * gravity-free, non-persistent and zero-sized for hit and culling purposes.
 */
package com.beltevio.paper;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * A fixed {@link ItemDisplay} centered on the block cell provides the visible model, while the
 * underlying {@link org.bukkit.block.Block} acts as the collision carrier.
 */
public final class PaperEntityBackedBlockVisual {
    private PaperEntityBackedBlockVisual() {
    }

    /**
     * True when the hitbox material is opaque and occluding, so the display is given full brightness;
     * otherwise the display keeps normal lighting (brightness null).
     */
    public static boolean hitboxRequiresLitItemModel(Material hitbox) {
        // A null hitbox counts as not requiring full brightness.
        return hitbox != null && !hitbox.isTransparent() && hitbox.isOccluding();
    }

    public static ItemDisplay findTaggedItemDisplay(World world, int blockX, int blockY, int blockZ, NamespacedKey tagKey) {
        Location center = cellCenter(world, blockX, blockY, blockZ);
        // The search box reaches 0.05 past each face of the cell. The first tagged display found
        // is returned, and null is returned if there is none.
        for (Entity e : world.getNearbyEntities(center, 0.55, 0.55, 0.55)) {
            if (e instanceof ItemDisplay && e.getPersistentDataContainer().has(tagKey, PersistentDataType.BYTE)) {
                return (ItemDisplay) e;
            }
        }
        return null;
    }

    public static void removeTaggedItemDisplays(World world, int blockX, int blockY, int blockZ, NamespacedKey tagKey) {
        Location center = cellCenter(world, blockX, blockY, blockZ);
        for (Entity e : world.getNearbyEntities(center, 0.55, 0.55, 0.55)) {
            if (e instanceof ItemDisplay && e.getPersistentDataContainer().has(tagKey, PersistentDataType.BYTE)) {
                e.remove();
            }
        }
    }

    public static void spawnTaggedItemDisplay(
            NamespacedKey tagKey,
            World world,
            int blockX,
            int blockY,
            int blockZ,
            ItemStack itemModel,
            Material hitboxMaterial
    ) {
        // The defaults are a yaw of 0 degrees and a scale of 1.
        spawnTaggedItemDisplay(tagKey, world, blockX, blockY, blockZ, itemModel, hitboxMaterial, 0f, 1f);
    }

    public static void spawnTaggedItemDisplay(
            NamespacedKey tagKey,
            World world,
            int blockX,
            int blockY,
            int blockZ,
            ItemStack itemModel,
            Material hitboxMaterial,
            float yawDegrees
    ) {
        // The default scale is 1.
        spawnTaggedItemDisplay(tagKey, world, blockX, blockY, blockZ, itemModel, hitboxMaterial, yawDegrees, 1f);
    }

    public static void spawnTaggedItemDisplay(
            NamespacedKey tagKey,
            World world,
            int blockX,
            int blockY,
            int blockZ,
            ItemStack itemModel,
            Material hitboxMaterial,
            float yawDegrees,
            float uniformScale
    ) {
        // Removing first keeps at most one tagged display per cell for this key, even when spawn
        // is called repeatedly.
        removeTaggedItemDisplays(world, blockX, blockY, blockZ, tagKey);
        Location center = cellCenter(world, blockX, blockY, blockZ);
        // The consumer configures the entity before it is added to the world, so it is never
        // visible untagged or unconfigured.
        world.spawn(center, ItemDisplay.class, display -> {
            display.getPersistentDataContainer().set(tagKey, PersistentDataType.BYTE, (byte) 1);
            applyEntityBackedDisplayMetadata(display, itemModel, hitboxMaterial, yawDegrees, uniformScale);
            configureDisplayDoesNotStealBlockHits(display);
            display.setInvulnerable(true);
            display.setGravity(false);
            // A non-persistent entity is not saved with its chunk, so displays disappear on unload
            // and must be spawned again.
            display.setPersistent(false);
        });
    }

    public static ItemDisplay upsertTaggedItemDisplay(
            NamespacedKey tagKey,
            World world,
            int blockX,
            int blockY,
            int blockZ,
            ItemStack itemModel,
            Material hitboxMaterial,
            float yawDegrees
    ) {
        return upsertTaggedItemDisplay(tagKey, world, blockX, blockY, blockZ, itemModel, hitboxMaterial, yawDegrees, 1f);
    }

    public static ItemDisplay upsertTaggedItemDisplay(
            NamespacedKey tagKey,
            World world,
            int blockX,
            int blockY,
            int blockZ,
            ItemStack itemModel,
            Material hitboxMaterial,
            float yawDegrees,
            float uniformScale
    ) {
        ItemDisplay existing = findTaggedItemDisplay(world, blockX, blockY, blockZ, tagKey);
        // A dead display is treated as absent and replaced.
        if (existing != null && !existing.isDead()) {
            applyEntityBackedDisplayMetadata(existing, itemModel, hitboxMaterial, yawDegrees, uniformScale);
            configureDisplayDoesNotStealBlockHits(existing);
            existing.setInvulnerable(true);
            existing.setGravity(false);
            existing.setPersistent(false);
            return existing;
        }
        spawnTaggedItemDisplay(tagKey, world, blockX, blockY, blockZ, itemModel, hitboxMaterial, yawDegrees, uniformScale);
        // The spawn method returns nothing, so the new display is found again by its tag. The
        // result is null if the search finds none.
        return findTaggedItemDisplay(world, blockX, blockY, blockZ, tagKey);
    }

    public static void applyEntityBackedDisplayMetadata(ItemDisplay display, ItemStack itemModel, Material hitboxMaterial) {
        applyEntityBackedDisplayMetadata(display, itemModel, hitboxMaterial, 0f, 1f);
    }

    public static void applyEntityBackedDisplayMetadata(
            ItemDisplay display,
            ItemStack itemModel,
            Material hitboxMaterial,
            float yawDegrees
    ) {
        applyEntityBackedDisplayMetadata(display, itemModel, hitboxMaterial, yawDegrees, 1f);
    }

    public static void applyEntityBackedDisplayMetadata(
            ItemDisplay display,
            ItemStack itemModel,
            Material hitboxMaterial,
            float yawDegrees,
            float uniformScale
    ) {
        // The display receives a clone rather than the caller's own stack instance.
        display.setItemStack(itemModel.clone());
        display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
        display.setBillboard(Display.Billboard.FIXED);
        // The left rotation applies the yaw about the Y axis. The right rotation is the identity.
        // With zero translation, the model stays centered on the cell.
        AxisAngle4f leftRot = new AxisAngle4f((float) Math.toRadians(yawDegrees), 0f, 1f, 0f);
        AxisAngle4f rightRot = new AxisAngle4f(0f, 0f, 1f, 0f);
        // A scale of zero or less, such as 0 or -2, falls back to 1. A scale of 0.5 is kept.
        float s = uniformScale > 0f ? uniformScale : 1f;
        display.setTransformation(new Transformation(
                new Vector3f(0f, 0f, 0f),
                leftRot,
                new Vector3f(s, s, s),
                rightRot
        ));
        if (hitboxRequiresLitItemModel(hitboxMaterial)) {
            // This sets block light and sky light to the maximum of 15. Null returns the display
            // to world lighting.
            display.setBrightness(new Display.Brightness(15, 15));
        } else {
            display.setBrightness(null);
        }
    }

    /** Makes the display not intercept hits aimed at the block. */
    public static void applyMiningPassThrough(Display display) {
        configureDisplayDoesNotStealBlockHits(display);
    }

    private static void configureDisplayDoesNotStealBlockHits(Display display) {
        // Zero display width and height also collapse the entity's culling box.
        display.setDisplayWidth(0f);
        display.setDisplayHeight(0f);
        tryInteractionSizeZero(display);
        tryEntityCollidableFalse(display);
    }

    /** Not present on every Paper build; ignore if missing. */
    private static void tryEntityCollidableFalse(Display display) {
        try {
            // The method is looked up by reflection on every call. Both a missing method and a
            // failed invocation are ReflectiveOperationException and are ignored.
            Entity.class.getMethod("setCollidable", boolean.class).invoke(display, false);
        } catch (ReflectiveOperationException ignored) {
            // Method unavailable; nothing to do.
        }
    }

    private static void tryInteractionSizeZero(Display display) {
        try {
            // If the width setter is missing, the height setter is never attempted.
            Display.class.getMethod("setInteractionWidth", float.class).invoke(display, 0f);
            Display.class.getMethod("setInteractionHeight", float.class).invoke(display, 0f);
        } catch (ReflectiveOperationException ignored) {
            // Methods unavailable; display width/height 0 above still applies.
        }
    }

    private static Location cellCenter(World world, int blockX, int blockY, int blockZ) {
        return new Location(world, blockX + 0.5, blockY + 0.5, blockZ + 0.5);
    }
}
