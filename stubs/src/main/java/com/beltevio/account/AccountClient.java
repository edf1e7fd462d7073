// Stand-in: the network's account and billing client is not available here. It records no
// purchases, so it answers every player unpaid (no variant in any category, no colour), and
// nothing can make it answer otherwise.
package com.beltevio.account;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Client of the network's account service. Answers arrive asynchronously, off the caller's
 * thread, as a remote lookup's would.
 */
public final class AccountClient {

    /**
     * @param bedrockXuid the Bedrock account's XUID, or null for a Java account
     */
    public CompletableFuture<AccountEntitlements> fetchEntitlements(UUID playerId, String playerName, String bedrockXuid) {
        return CompletableFuture.supplyAsync(() -> new AccountEntitlements(Map.of(), false));
    }
}
