/*
 * Registers two guard work goals with WorkGoals, both active only in GUARD and STAY modes, and
 * leaves in place any entry already registered under either id.
 */
package za.co.weldedor.nerocompanion.ai.combat;

import java.util.EnumSet;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Registers the combat companion's work goals under {@code nerocompanion:*} ids, unless an entry with
 * the same id is already registered.
 */
public final class CombatWork {

    public static final ResourceLocation GUARD_TARGET =
            ResourceLocation.fromNamespaceAndPath("nerocompanion", "guard_target");
    public static final ResourceLocation GUARD_MELEE =
            ResourceLocation.fromNamespaceAndPath("nerocompanion", "guard_melee");

    private CombatWork() {}

    public static void register() {
        // Both goals are built with this same mode set, so they switch on and off together.
        EnumSet<CompanionMode> modes = EnumSet.of(CompanionMode.GUARD, CompanionMode.STAY);

        // Each id is checked on its own, so if only one id is already registered, the other is
        // still added; calling this again adds nothing.
        if (WorkGoals.get(GUARD_TARGET).isEmpty()) WorkGoals.register(GUARD_TARGET,
                WorkGoalFactory.of(modes, true, GuardTargetGoal::new));
        if (WorkGoals.get(GUARD_MELEE).isEmpty()) WorkGoals.register(GUARD_MELEE,
                WorkGoalFactory.of(modes, GuardMeleeGoal::new));
    }
}
