/*
 * Registers the repair-gear work goal, which is active only in REPAIR mode and builds a RepairGoal
 * per companion. The isEmpty check turns repeat calls into no-ops rather than duplicate-id
 * exceptions.
 */
package za.co.weldedor.nerocompanion.ai.repair;

import java.util.EnumSet;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

public final class RepairWork {
    public static final ResourceLocation REPAIR_GEAR = ResourceLocation.fromNamespaceAndPath(
            "nerocompanion", "repair_gear");

    private RepairWork() {
    }

    public static void register() {
        if (WorkGoals.get(REPAIR_GEAR).isEmpty()) {
            WorkGoals.register(REPAIR_GEAR, WorkGoalFactory.of(EnumSet.of(CompanionMode.REPAIR), RepairGoal::new));
        }
    }
}
