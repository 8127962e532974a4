package za.co.weldedor.nerocompanion.economy;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.CommodityApi;
import za.co.weldedor.neroeconomy.api.EconomyCaller;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

/**
 * The sole toucher of NeroEconomy's API classes. Every method here is reached only behind
 * {@link CompanionEconomy}'s checks, so on a server without NeroEconomy the JVM never loads this file.
 * {@link #apiVersion()} reads a constant by reflection so an old sibling's missing {@code API_VERSION}
 * field degrades to 0.
 */
final class NeroEconomyBridge {

    /**
     * The field is set once by claim and read by charge on any thread. The volatile write makes it
     * visible to those readers.
     */
    private static volatile EconomyCaller caller;

    private NeroEconomyBridge() {
    }

    /** The API version, or 0 when the field cannot be read. */
    static int apiVersion() {
        try {
            // The field is static, hence getInt(null). A field that exists but is not a static int
            // throws an unchecked exception here, which init's catch turns into the failed-hook
            // path.
            return SiblingEconomy.class.getField("API_VERSION").getInt(null);
        } catch (ReflectiveOperationException missing) {
            return 0;
        }
    }

    /** Register as a caller. Requires the API present; the caller must have checked. */
    static void claim() {
        // Registers with the single reason this mod charges under. chargeCosmetic always passes
        // that same constant.
        caller = SiblingEconomy.claim("nerocompanion",
                Set.of(CompanionEconomy.REASON_COSMETIC));
    }

    /** Charge through the claimed caller and name the outcome. */
    static EconomyOutcome charge(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
        // The field is read once into a local so that the null check and the call use the same
        // handle.
        EconomyCaller handle = caller;
        if (handle == null) {
            // Not claimed: report absence rather than throw.
            return EconomyOutcome.absentOutcome();
        }
        // Every sibling verdict passes through outcome before reaching a caller.
        return outcome(handle.charge(server, player, amount, reason, requestKey));
    }

    /** The commodity exchange's ask price for the item. */
    static OptionalLong ask(MinecraftServer server, String itemId) {
        return CommodityApi.ask(server, itemId);
    }

    /** The commodity exchange's bid price for the item. */
    static OptionalLong bid(MinecraftServer server, String itemId) {
        return CommodityApi.bid(server, itemId);
    }

    /** Today's remaining daily allowance for one commodity.
     *  Mirrored field-for-field into our own record so no caller names the sibling's types. */
    static Optional<CompanionEconomy.DailyAllowance> remainingToday(
            MinecraftServer server, UUID player, String itemId) {
        // An empty answer from the sibling passes through as an empty Optional.
        return CommodityApi.remainingToday(server, player, itemId)
                .map(left -> new CompanionEconomy.DailyAllowance(left.key(), left.buy(), left.sell()));
    }

    /** Mirror the API's verdict into our own outcome so no caller ever names the sibling's types. */
    private static EconomyOutcome outcome(EconomyResult result) {
        if (result == null) {
            // A null return from the sibling is treated as an invalid request, not a crash.
            return EconomyOutcome.invalid();
        }
        // The sibling's ok() alone decides between APPLIED and REFUSED.
        return result.ok() ? EconomyOutcome.applied(result.translationKey())
                : EconomyOutcome.refused(result.translationKey());
    }
}
