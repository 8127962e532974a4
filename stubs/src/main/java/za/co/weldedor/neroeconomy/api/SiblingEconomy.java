// Stand-in for a sibling mod's API: SiblingEconomy (za.co.weldedor.neroeconomy.api): NeroEconomy's entry for other
// mods. Keeps each server's credit wallets (set by a run), hands out callers that charge them, and serves them as the
// core's credits. Written from the project's calls.
package za.co.weldedor.neroeconomy.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.economy.CoreCurrencies;
import za.co.weldedor.nerolandcore.economy.CurrencyProvider;
import za.co.weldedor.nerolandcore.economy.WalletCurrencyProvider;

public final class SiblingEconomy {

    /** The API version other mods check (read reflectively). A run may lower it to act as an old NeroEconomy. */
    public static int API_VERSION = 1;

    public static final String INVALID = "economy_result.neroeconomy.invalid";
    public static final String UNCLAIMED_REASON = "economy_result.neroeconomy.unclaimed_reason";
    public static final String INSUFFICIENT = "economy_result.neroeconomy.insufficient_funds";
    public static final String CHARGED = "economy_result.neroeconomy.charged";

    private static final Map<MinecraftServer, Books> BOOKS = new WeakHashMap<>();

    private SiblingEconomy() {
    }

    /** Registers {@code modId} as a caller allowed to charge for {@code reasons}. */
    public static EconomyCaller claim(String modId, Set<String> reasons) {
        if (modId == null || modId.isBlank() || reasons == null || reasons.isEmpty()) {
            throw new IllegalArgumentException("a caller needs a mod id and at least one reason");
        }
        Set<String> allowed = Set.copyOf(reasons);
        return (server, player, amount, reason, requestKey) ->
                charge(modId, allowed, server, player, amount, reason, requestKey);
    }

    public static long balance(MinecraftServer server, UUID player) {
        return books(server).wallets.balance(player, CoreCurrencies.CREDITS);
    }

    public static void setBalance(MinecraftServer server, UUID player, long credits) {
        books(server).wallets.set(player, CoreCurrencies.CREDITS, credits);
    }

    /** The server's credit wallets as the core's currency provider, which NeroEconomy installs when it loads. */
    public static CurrencyProvider currency(MinecraftServer server) {
        return books(server).wallets;
    }

    private static EconomyResult charge(String modId, Set<String> allowed, MinecraftServer server, UUID player,
            long amount, String reason, String requestKey) {
        if (server == null || player == null || amount <= 0L || reason == null || requestKey == null
                || requestKey.isBlank()) {
            return new EconomyResult(false, INVALID);
        }
        if (!allowed.contains(reason)) {
            return new EconomyResult(false, UNCLAIMED_REASON);
        }
        Books books = books(server);
        synchronized (books) {
            String key = modId + "|" + requestKey;
            EconomyResult earlier = books.requests.get(key);
            if (earlier != null) {
                return earlier;
            }
            EconomyResult result = books.wallets.withdraw(player, CoreCurrencies.CREDITS, amount, modId, reason)
                    ? new EconomyResult(true, CHARGED) : new EconomyResult(false, INSUFFICIENT);
            books.requests.put(key, result);
            return result;
        }
    }

    private static Books books(MinecraftServer server) {
        synchronized (BOOKS) {
            return BOOKS.computeIfAbsent(server, s -> new Books());
        }
    }

    private static final class Books {
        final WalletCurrencyProvider wallets = new WalletCurrencyProvider();
        final Map<String, EconomyResult> requests = new HashMap<>();
    }
}
