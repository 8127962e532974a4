package za.co.weldedor.nerocompanion.authority;

/**
 * A snapshot of the verdict-relevant {@code NeroCompanionConfig} toggles,
 * so {@link AuthorityChain} stays pure: the mining gate, the combat gate and the
 * standalone PvP switch.
 */
public record AuthorityRules(
        boolean miningEnabled,
        boolean combatEnabled,
        boolean pvpBots) {

    /** The defaults: mining and combat on, standalone PvP off. */
    public static final AuthorityRules DEFAULTS = new AuthorityRules(true, true, false);
}
