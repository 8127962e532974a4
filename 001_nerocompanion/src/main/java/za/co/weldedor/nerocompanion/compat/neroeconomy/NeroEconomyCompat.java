package za.co.weldedor.nerocompanion.compat.neroeconomy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.economy.CompanionEconomy;
import za.co.weldedor.nerocompanion.economy.EconomyOutcome;
import za.co.weldedor.nerocompanion.economy.RequestKeys;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * The NeroEconomy integration: buying gated Looks ({@link #buyLook}), the gate id a purchasable Look
 * requires ({@link #purchaseGate}), the request key for that debit ({@link #requestKey}), the cost returned
 * when a Look is retired ({@link #reclaimCost}) and the shop-open signal ({@link #shopOpen}).
 */
public final class NeroEconomyCompat {
    public static final String MOD_ID = "neroeconomy";

    /** Path prefix of the gate id a Look purchase unlocks. */
    public static final String PURCHASE_PREFIX = "purchase/";

    private NeroEconomyCompat() {}

    /** Whether the shop is open, i.e. whether the companion economy is active. */
    public static boolean shopOpen() {
        return CompanionEconomy.isActive();
    }

    /**
     * The gate id a purchasable Look requires: {@code nerocompanion:purchase/<namespace>/<path>}.
     */
    public static ResourceLocation purchaseGate(ResourceLocation look) {
        // Embed the Look id as path segments; ':' is not allowed in a path.
        return ResourceLocation.fromNamespaceAndPath("nerocompanion", PURCHASE_PREFIX + look.getNamespace()
                + "/" + look.getPath());
    }

    /**
     * A request key for a Look debit: the Look id plus a nonce folded into 32 bits and rendered unsigned in
     * base 36. Falls back to {@code look#<nonce>} when the full key is not a valid request key.
     */
    public static String requestKey(ResourceLocation look, long nonce) {
        // Masking keeps the low 32 bits as a non-negative value, so the tail is at most 7 base-36
        // digits; a nonce of -1 gives "#1z141z3".
        String tail = "#" + Long.toString(nonce & 0xFFFF_FFFFL, 36);
        String key = "look/" + look + tail;
        // The fallback drops the Look id but keeps the nonce tail, so the purchase still gets a
        // key.
        return RequestKeys.isValid(key) ? key : "look" + tail;
    }

    /**
     * Debit {@code player} {@code price} to buy {@code look}, keyed by a random per-purchase nonce.
     */
    public static EconomyOutcome buyLook(ServerPlayer player, ResourceLocation look, long price) {
        // Each call draws a new nonce, so buying the same Look twice produces two different
        // request keys.
        return CompanionEconomy.chargeCosmetic(player, price, requestKey(look, player.getRandom().nextLong()));
    }

    /**
     * The amount to return when retiring a Look: the configured cost if it is positive and a real currency
     * provider is present, otherwise {@code 0}.
     */
    public static long reclaimCost(int configured) {
        // A non-positive configured cost returns 0 without consulting CurrencyApi.
        boolean liveProviderHeld = configured > 0 && CurrencyApi.hasRealProvider();
        return liveProviderHeld ? configured : 0L;
    }
}
