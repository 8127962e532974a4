package za.co.weldedor.nerocompanion.compat.neroeconomy;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.economy.CompanionEconomy;
import za.co.weldedor.nerocompanion.economy.EconomyOutcome;
import za.co.weldedor.nerocompanion.economy.RequestKeys;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * neroeconomy vendor integration: whether the companion's shop is open, purchase gates
 * and request keys for cosmetic looks, and the advertised reclaim cost.
 */
public final class NeroEconomyCompat {

    public static final String MOD_ID = "neroeconomy";

    /** Path prefix for per-cosmetic-look purchase gates. */
    public static final String PURCHASE_PREFIX = "purchase/";

    private NeroEconomyCompat() {}

    /** Whether the companion economy is active, so the shop can be offered. */
    public static boolean shopOpen() {
        return CompanionEconomy.isActive();
    }

    /**
     * The vendor gate for a cosmetic look, namespaced under {@link #PURCHASE_PREFIX}:
     * {@code nerocompanion:purchase/<lookNamespace>/<lookPath>}.
     */
    public static Identifier purchaseGate(Identifier lookId) {
        // Example: look "foo:hats/red" gives the gate nerocompanion:purchase/foo/hats/red.
        return Identifier.fromNamespaceAndPath("nerocompanion",
                PURCHASE_PREFIX + lookId.getNamespace() + "/" + lookId.getPath());
    }

    /**
     * A request key for one purchase attempt: {@code look/<id>#<token>}. Falls back to the
     * short {@code look#<token>} form when the full key is not accepted by
     * {@link RequestKeys#isValid}.
     */
    public static String requestKey(Identifier lookId, long token) {
        // Masking to the low 32 bits keeps the tail non-negative and at most 7 base-36 digits.
        // Example: token -1 becomes 4294967295, giving "#1z141z3".
        String tail = "#" + Long.toString(token & 0xFFFFFFFFL, 36);
        String namespaced = "look/" + lookId + tail;
        // The short form drops the look id, so only the token distinguishes attempts that fall
        // back.
        return RequestKeys.isValid(namespaced) ? namespaced : "look" + tail;
    }

    /**
     * Buy a cosmetic look through {@link CompanionEconomy#chargeCosmetic}; the key's token
     * is drawn from the player's random source.
     */
    public static EconomyOutcome buyLook(ServerPlayer player, Identifier lookId, long price) {
        // Only the low 32 bits of this random long end up in the key.
        return CompanionEconomy.chargeCosmetic(player, price,
                requestKey(lookId, player.getRandom().nextLong()));
    }

    /**
     * The reclaim price to advertise: the configured cost, or free when it is not positive
     * or no real currency provider is registered.
     */
    public static long reclaimCost(int configured) {
        // Zero or negative settings advertise 0, as does a positive setting when no real currency
        // provider exists.
        return configured > 0 && CurrencyApi.hasRealProvider() ? configured : 0;
    }
}
