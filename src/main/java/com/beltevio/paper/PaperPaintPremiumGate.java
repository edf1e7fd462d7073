package com.beltevio.paper;

import com.beltevio.engineapi.paint.DyeMapPalette;
import com.beltevio.enginecore.painttablet.PremiumPaintMessageCooldown;
import com.beltevio.enginecore.painttablet.PremiumPaintPolicy;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Gates colored painting behind the player's account variant.
 */
public final class PaperPaintPremiumGate {

    /**
     * One cooldown serves both the click path and the stroke path, so a player gets at most one
     * hint per 30 000 ms across both.
     */
    private static final PremiumPaintMessageCooldown PREMIUM_HINT = new PremiumPaintMessageCooldown(30_000L);

    private PaperPaintPremiumGate() {}

    public static boolean mayUseColoredDyes(final Player player) {
        return PaperAccountVariantService.INSTANCE.canColor(player.getUniqueId());
    }

    private static void sendPremiumMessage(final Player player) {
        PaperSquiddyPromoMessages.sendSystemToPlayer(player, PaperSquiddyPromoMessages.premiumColoringRequiresPremium());
    }

    /**
     * Player may not color and holds a non-black drawing item in main hand.
     */
    public static boolean isColoredPaintBlockedWithoutPremium(
            final Player player, final ItemStack heldMain) {
        if (heldMain == null || heldMain.getType().isAir()) {
            return false;
        }
        final String key = heldMain.getType().getKey().toString();
        // Black drawing items stay usable without coloring rights; the check uses the namespaced
        // material key string.
        if (DyeMapPalette.isBlackDrawingItemId(key)) {
            return false;
        }
        return !mayUseColoredDyes(player);
    }

    /**
     * If blocked, sends at most one message per 30s per player.
     *
     * @return true when the interaction should be cancelled
     */
    public static boolean blockColoredPaintWithMessageIfNeeded(
            final Player player, final ItemStack heldMain) {
        if (heldMain == null || heldMain.getType().isAir()) {
            return false;
        }
        final String key = heldMain.getType().getKey().toString();
        if (DyeMapPalette.isBlackDrawingItemId(key)) {
            return false;
        }
        if (mayUseColoredDyes(player)) {
            return false;
        }
        // The interaction is cancelled even when the cooldown suppresses the message; the cooldown
        // only throttles chat.
        if (PREMIUM_HINT.tryNotify(player.getUniqueId())) {
            sendPremiumMessage(player);
        }
        return true;
    }

    /**
     * When a stroke is flushed, skip writing if the paint policy does not allow its color for this player.
     *
     * @return true to skip ink application for this stroke
     */
    public static boolean shouldSkipFlushedStroke(final Player player, final byte mapColorId) {
        final UUID id = player.getUniqueId();
        // The policy gets both the coloring right and the map color id, so it decides which color
        // ids need coloring rights.
        if (PremiumPaintPolicy.strokeAllowed(PaperAccountVariantService.INSTANCE.canColor(id), mapColorId)) {
            return false;
        }
        if (PREMIUM_HINT.tryNotify(id)) {
            sendPremiumMessage(player);
        }
        return true;
    }
}
