package za.co.weldedor.nerocompanion.chip;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * What installed chips <i>do</i>. Pure functions over a {@link
 * ChipStack} list.
 */
public final class ChipEffects {

    // Per-tier strengths (index 0 = tier I).
    private static final double[] EFFICIENCY = {0.15, 0.25, 0.35};
    /**
     * Both tables hold one entry per tier. tierOf clamps to maxTier, which ChipKind caps at 3, so
     * tier - 1 stays in 0..2. Keep them in step with ChipItem.magnitude, which prints the same
     * figures as whole percents.
     */
    private static final double[] CAPACITY = {0.25, 0.50, 0.75};

    private ChipEffects() {
    }

    /// The installed tier of a chip, clamped to its max tier, or {@code 0} if it is not fitted.
    public static int tierOf(List<ChipStack> chips, ChipKind kind) {
        // Only the first stack with a matching id counts; any later stack with the same id is
        // ignored.
        for (ChipStack stack : chips) {
            if (stack.chip().equals(kind.id())) {
                return Math.max(0, Math.min(kind.maxTier(), stack.tier()));
            }
        }
        return 0;
    }

    public static boolean has(List<ChipStack> chips, ChipKind kind) {
        return tierOf(chips, kind) > 0;
    }

    // -- Stat effects -----------------------------------------------------

    /// Speed multiplier: +10% per tier.
    public static double speedMultiplier(List<ChipStack> chips) {
        return 1.0 + 0.10 * tierOf(chips, ChipKinds.SPEED);
    }

    /// NE drained per second is multiplied by this — efficiency makes it cheaper.
    public static double drainMultiplier(List<ChipStack> chips) {
        int tier = tierOf(chips, ChipKinds.EFFICIENCY);
        // Example: efficiency tier 2 gives 1.0 - 0.25 = 0.75, so a base drain of 100 NE/s becomes
        // 75.
        return tier == 0 ? 1.0 : 1.0 - EFFICIENCY[tier - 1];
    }

    /// Energy capacity multiplier: +25/50/75%.
    public static double capacityMultiplier(List<ChipStack> chips) {
        int tier = tierOf(chips, ChipKinds.CAPACITY);
        // Example: capacity tier 3 gives 1.75, so a base of 1000 becomes 1750.
        return tier == 0 ? 1.0 : 1.0 + CAPACITY[tier - 1];
    }

    /// Extra blocks of helper range.
    public static int rangeBonus(List<ChipStack> chips) {
        return 2 * tierOf(chips, ChipKinds.RANGE);
    }

    /// Flat bonus armour points.
    public static double armourBonus(List<ChipStack> chips) {
        return 2.0 * tierOf(chips, ChipKinds.ARMOUR);
    }

    /// Flat bonus max HP.
    public static double healthBonus(List<ChipStack> chips) {
        return 4.0 * tierOf(chips, ChipKinds.VITALITY);
    }

    /// Extra inventory slots from the cargo rack.
    public static int cargoSlots(List<ChipStack> chips) {
        return 9 * tierOf(chips, ChipKinds.CARGO_RACK);
    }

    // -- Energy budget ----------------------------------------------------

    /// Per-second NE drain after efficiency. Never below zero.
    public static long drain(long basePerSecond, List<ChipStack> chips) {
        // A negative base rounds to a negative drain and is clamped to 0.
        return Math.max(0, Math.round(basePerSecond * drainMultiplier(chips)));
    }

    /// Energy capacity after the capacity chip, never below one.
    public static long capacity(long baseCapacity, List<ChipStack> chips) {
        return Math.max(1, Math.round(baseCapacity * capacityMultiplier(chips)));
    }

    // -- Capability unlocks -----------------------------------------------

    /// Modes the installed chips unlock.
    public static Set<CompanionMode> unlockedModes(List<ChipStack> chips) {
        EnumSet<CompanionMode> unlocked = EnumSet.noneOf(CompanionMode.class);
        for (ChipStack stack : chips) {
            // Ids unknown to ChipKinds add nothing, and a mode unlocked by two stacks is stored
            // once.
            ChipKinds.byId(stack.chip())
                    .flatMap(ChipKind::unlocks)
                    .ifPresent(unlocked::add);
        }
        return unlocked;
    }

    /// The chip that must be fitted to unlock {@code mode}, if any.
    public static Optional<ChipKind> unlockerOf(CompanionMode mode) {
        // Palette order decides which chip is returned if more than one unlocks the same mode.
        for (ChipKind kind : ChipKinds.all()) {
            if (kind.unlocks().filter(mode::equals).isPresent()) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }
}
