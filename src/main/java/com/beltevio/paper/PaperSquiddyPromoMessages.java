/*
 * Builds Adventure chat components for promotional notices and sends them to players, each notice
 * ending with the same clickable shop link from websiteLinkText. The text before the link comes
 * either from literals here or from the engine's BeltevioPromoCopy, and is coloured red or gray.
 */
package com.beltevio.paper;

import com.beltevio.enginecore.BeltevioPromoCopy;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

/**
 * Player-facing promo messages. Plain copy comes from {@link BeltevioPromoCopy} in the engine;
 * adds an Adventure component for the clickable shop link.
 */
public final class PaperSquiddyPromoMessages {

    private PaperSquiddyPromoMessages() {}

    /**
     * Underlined aqua label: clicking opens the shop page, and hovering shows the full address in
     * gray.
     */
    public static Component websiteLinkText() {
        final String url = "https://examplenet.example/item-shop";
        return Component.text("examplenet.example/item-shop", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(Component.text(url, NamedTextColor.GRAY)));
    }

    /**
     * Red notice text followed by the link; the trailing space in the literal separates the two.
     */
    public static Component premiumColoringRequiresPremium() {
        return Component.text(
                        "Colors other than black requires ExampleNet Premium ",
                        NamedTextColor.RED)
                .append(websiteLinkText());
    }

    /**
     * blockWord is passed straight to the engine, which chooses the prefix wording.
     */
    public static Component firstCraftChangeLook(boolean blockWord) {
        return Component.text(
                        BeltevioPromoCopy.firstCraftChangeLookPrefix(blockWord),
                        NamedTextColor.GRAY)
                .append(websiteLinkText());
    }

    /**
     * Sends the message to an online player as a system message.
     */
    public static void sendSystemToPlayer(Player player, Component message) {
        // Null or offline players are skipped silently.
        if (player == null || !player.isOnline()) {
            return;
        }
        // Identity.nil() sends the message with no sender identity, and MessageType.SYSTEM marks
        // it as a system message rather than player chat.
        player.sendMessage(Identity.nil(), message, MessageType.SYSTEM);
    }
}
