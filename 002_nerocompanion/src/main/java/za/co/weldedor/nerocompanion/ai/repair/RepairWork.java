package za.co.weldedor.nerocompanion.ai.repair;

import java.util.EnumSet;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Registers the owner-gear {@link RepairGoal} as the {@code nerocompanion:repair_gear}
 * work goal (see {@link WorkGoals} / {@link WorkGoalFactory}), active in
 * {@link CompanionMode#REPAIR}.
 */
public final class RepairWork {

    private RepairWork() {
    }

    /** Owner-gear repair work goal id. */
    public static final Identifier REPAIR_GEAR =
            Identifier.fromNamespaceAndPath("nerocompanion", "repair_gear");

    /**
     * Register the repair work goal into {@link WorkGoals}. Idempotent: skips the register if
     * the id is already present, so a repeated call doesn't hit {@code WorkGoals}'s
     * double-register guard.
     */
    public static void register() {
        if (WorkGoals.get(REPAIR_GEAR).isEmpty()) {
            // The goal is active only in REPAIR mode. RepairGoal::new matches the (companion,
            // type) shape the factory expects.
            WorkGoals.register(REPAIR_GEAR,
                    WorkGoalFactory.of(EnumSet.of(CompanionMode.REPAIR), RepairGoal::new));
        }
    }
}
