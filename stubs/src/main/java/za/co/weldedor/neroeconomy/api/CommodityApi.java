// Stand-in for a sibling mod's API: CommodityApi (za.co.weldedor.neroeconomy.api): each server's commodity exchange:
// ask and bid prices per item id, and per-player daily allowances (all set by a run). Written from the project's
// calls.
package za.co.weldedor.neroeconomy.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class CommodityApi {

    /** What a player may still buy and sell of one commodity today. */
    public record Remaining(String key, long buy, long sell) {
    }

    private record Prices(long ask, long bid) {
    }

    private static final class Exchange {
        final Map<String, Prices> prices = new HashMap<>();
        final Map<UUID, Map<String, Remaining>> allowances = new HashMap<>();
    }

    private static final Map<MinecraftServer, Exchange> EXCHANGES = new WeakHashMap<>();

    private CommodityApi() {
    }

    /** What the exchange sells the item for; empty when it is not traded. */
    public static OptionalLong ask(MinecraftServer server, String itemId) {
        Prices prices = prices(server, itemId);
        return prices == null ? OptionalLong.empty() : OptionalLong.of(prices.ask());
    }

    /** What the exchange pays for the item; empty when it is not traded. */
    public static OptionalLong bid(MinecraftServer server, String itemId) {
        Prices prices = prices(server, itemId);
        return prices == null ? OptionalLong.empty() : OptionalLong.of(prices.bid());
    }

    /** The player's remaining allowance for the item today; empty when the item has no daily limit. */
    public static Optional<Remaining> remainingToday(MinecraftServer server, UUID player, String itemId) {
        Exchange exchange = exchange(server);
        synchronized (exchange) {
            Map<String, Remaining> own = exchange.allowances.get(player);
            return Optional.ofNullable(own == null ? null : own.get(itemId));
        }
    }

    private static Prices prices(MinecraftServer server, String itemId) {
        Exchange exchange = exchange(server);
        synchronized (exchange) {
            return exchange.prices.get(itemId);
        }
    }

    private static Exchange exchange(MinecraftServer server) {
        synchronized (EXCHANGES) {
            return EXCHANGES.computeIfAbsent(server, s -> new Exchange());
        }
    }
}
