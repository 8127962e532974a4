package za.co.weldedor.nerocompanion.economy;

import net.minecraft.network.chat.Component;

/**
 * What one credit charge did to the wallet, in words the caller can show (a refusal carries a translation
 * key, not an English sentence). Total over the three states, and blind to the API's own classes: turning
 * a {@link za.co.weldedor.neroeconomy.api.EconomyResult} into an outcome happens in
 * {@link NeroEconomyBridge}, the one place allowed to name the sibling's types.
 */
public record EconomyOutcome(Status status, String translationKey) {

    /** Translation key for the absent outcome. */
    public static final String ABSENT_KEY = "economy_result.nerocompanion.absent";

    /** Translation key for our own argument guard's refusal. */
    public static final String INVALID_KEY = "economy_result.neroeconomy.invalid";

    /**
     * ok() is true only for APPLIED, and absent() only for ABSENT. REFUSED is the case where both
     * are false.
     */
    public enum Status {
        /** The wallet changed — the unlock is paid for; proceed to grant it. */
        APPLIED,
        /** The wallet did not change — grant nothing. */
        REFUSED,
        /** Charging is off (NeroEconomy not loaded): an answer, not an error. The caller applies its
         * own, unchanged rules. */
        ABSENT
    }

    /**
     * ABSENT and INVALID are shared instances. Records compare by value, so equals works on them
     * either way.
     */
    private static final EconomyOutcome ABSENT = new EconomyOutcome(Status.ABSENT, ABSENT_KEY);

    /**
     * An argument refusal uses REFUSED with its own key, so callers treat it as a refused charge
     * and not as absence.
     */
    private static final EconomyOutcome INVALID = new EconomyOutcome(Status.REFUSED, INVALID_KEY);

    /** May the caller grant the unlock? True only for {@link Status#APPLIED}. */
    public boolean ok() {
        return status == Status.APPLIED;
    }

    /** Is charging switched off, so the caller should fall back to its local rules? */
    public boolean absent() {
        return status == Status.ABSENT;
    }

    /** The player-facing sentence for this outcome, resolved for THEIR locale. */
    public Component message() {
        return Component.translatable(translationKey);
    }

    // The states arrive only through these package-private factories.
    static EconomyOutcome absentOutcome() {
        return ABSENT;
    }

    static EconomyOutcome invalid() {
        return INVALID;
    }

    /**
     * This carries the sibling's translation key unchanged.
     */
    static EconomyOutcome applied(String translationKey) {
        return new EconomyOutcome(Status.APPLIED, translationKey);
    }

    static EconomyOutcome refused(String translationKey) {
        return new EconomyOutcome(Status.REFUSED, translationKey);
    }
}
