package za.co.weldedor.nerocompanion.salvage;

/**
 * The decisions behind Salvage Mode, expressed with no Minecraft types at all: arguments
 * in, booleans out.
 */
public final class SalvageRules {
    /** How close, in blocks, a companion must be to a death window or a drop to gather it. */
    public static final double GATHER_RANGE = 24.0;

    /** Within this of an item it can be picked up. */
    public static final double PICKUP_RANGE = 1.6;

    private SalvageRules() {}

    /**
     * Whether a death earns a death window at all. Under keep-inventory nothing
     * scatters, so there is nothing to gather.
     *
     * @param keepInventory the {@code keepInventory} game rule at the death
     */
    public static boolean opensWindow(boolean keepInventory) {
        // Keep-inventory is the only thing that stops a death from opening a window.
        return !keepInventory;
    }

    /**
     * Whether this companion gathers at all: salvage must be enabled, and then a unit
     * with a salvage chip always gathers, while a carry bot needs both the config
     * default and its own toggle.
     */
    public static boolean gathers(boolean enabled, boolean carryBotsByDefault, boolean salvagesByDefault,
                                  boolean hasSalvageChip) {
        // With salvage enabled, a chip is enough on its own. Without a chip, both the config
        // default and the unit's toggle must be on. For example, default on with the toggle off
        // does not gather.
        return enabled && (hasSalvageChip || (carryBotsByDefault && salvagesByDefault));
    }

    /**
     * Whether a unit near a window must keep ticking.
     *
     * @param ownerOnline an open death window only matters while the player is here
     * @param windowOpen  the owner has a death window open
     * @param inRange     this unit is close enough to gather its drops
     */
    public static boolean keepsAwake(boolean ownerOnline, boolean windowOpen, boolean inRange) {
        // All three must hold. A window out of range does not keep the unit awake.
        return ownerOnline && windowOpen && inRange;
    }
}
