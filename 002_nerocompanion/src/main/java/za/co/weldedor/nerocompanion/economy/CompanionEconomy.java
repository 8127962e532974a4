package za.co.weldedor.nerocompanion.economy;

import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * Price display and credit purchases from NeroEconomy. Soft-loaded and never required: each
 * {@link NeroEconomyBridge} method is entered only behind the {@code active} checks below, so the JVM
 * never links the API classes when the mod is absent.
 */
public final class CompanionEconomy {

    /** Stamped on every purchase transaction so it audits to the right feature. */
    public static final String REASON_COSMETIC = "cosmetic_purchase";

    /**
     * The field is volatile so that a value set by init is seen by every thread reading isActive
     * or the guards below.
     */
    private static volatile boolean active = false;

    /** Today's remaining daily allowance for one commodity — see {@link #remainingToday}. */
    public record DailyAllowance(String key, long buy, long sell) {
    }

    private CompanionEconomy() {
    }

    /** Hook NeroEconomy when present; a missing or incompatible sibling means price display and
     *  credit purchases stay off. */
    public static void init() {
        // Once active, init does nothing. When the mod is not loaded, the bridge is never touched,
        // so its API classes are never linked.
        if (active || !Services.PLATFORM.isModLoaded("neroeconomy")) {
            return;
        }
        try {
            // An old sibling without the field reads as 0 and takes the too-old branch.
            int api = NeroEconomyBridge.apiVersion();
            if (api < 1) {
                NeroCompanionCommon.LOGGER.info("[NeroCompanion] NeroEconomy is too old (API version {}); "
                        + "credit purchases and price display stay off.", api);
                return;
            }
            // Claiming runs before the flag is set. If it throws, active stays false.
            NeroEconomyBridge.claim();
            active = true;
            NeroCompanionCommon.LOGGER.info("[NeroCompanion] NeroEconomy found; credit purchases and "
                    + "price display are available.");
        } catch (RuntimeException | LinkageError failure) {
            // LinkageError covers API classes that are missing or changed. RuntimeException covers
            // a field of the wrong kind or a failed claim. Either way active stays false.
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] Could not hook NeroEconomy ({}); credit "
                    + "purchases and price display stay off.", failure.getClass().getSimpleName());
        }
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Charges a cosmetic purchase's credit price through NeroEconomy.
     *
     * @param player     the buyer
     * @param price      the price; must be positive for anything to leave the wallet
     * @param purchaseId the request key keying the charge
     */
    public static EconomyOutcome chargeCosmetic(ServerPlayer player, long price, String purchaseId) {
        // Absence is an answer, not a failure. Bad input is refused before the bridge is called.
        if (!active) {
            return EconomyOutcome.absentOutcome();
        }
        // Absence is checked first, so with NeroEconomy absent even a null player or a zero price
        // returns ABSENT rather than INVALID.
        if (player == null || price <= 0L || !RequestKeys.isValid(purchaseId)) {
            return EconomyOutcome.invalid();
        }
        return NeroEconomyBridge.charge(
                player.level().getServer(), player.getUUID(), price, REASON_COSMETIC, purchaseId);
    }

    /** The commodity's ask price; empty when NeroEconomy is absent or an argument is null. */
    public static OptionalLong askPrice(MinecraftServer server, String itemId) {
        if (!active || server == null || itemId == null) {
            return OptionalLong.empty();
        }
        return NeroEconomyBridge.ask(server, itemId);
    }

    /** The commodity's bid price; empty when NeroEconomy is absent or an argument is null. */
    public static OptionalLong bidPrice(MinecraftServer server, String itemId) {
        if (!active || server == null || itemId == null) {
            return OptionalLong.empty();
        }
        return NeroEconomyBridge.bid(server, itemId);
    }

    /** What {@code player} may still trade in this commodity today; empty when NeroEconomy is
     *  absent or an argument is null. */
    public static Optional<DailyAllowance> remainingToday(ServerPlayer player, String itemId) {
        if (!active || player == null || itemId == null) {
            return Optional.empty();
        }
        return NeroEconomyBridge.remainingToday(player.level().getServer(), player.getUUID(), itemId);
    }
}
