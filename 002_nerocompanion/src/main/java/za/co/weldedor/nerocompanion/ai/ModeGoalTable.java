package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;
import java.util.Set;

import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Which {@link GoalSlot}s a {@link CompanionMode} needs — pure and testable
 * without a game bootstrap.
 *
 * <p>{@code RETURN_HOME} is in every pool, sleep included. Worker modes other
 * than mine also carry {@code FOLLOW}.
 */
public final class ModeGoalTable {

    private ModeGoalTable() {
    }

    public static Set<GoalSlot> slotsFor(CompanionMode mode, boolean ground, boolean small) {
        // RETURN_HOME is always wanted, so a mode change never removes it; only salvageOnly drops
        // it.
        EnumSet<GoalSlot> slots = EnumSet.of(GoalSlot.RETURN_HOME);
        if (mode == CompanionMode.SLEEP) {
            slots.add(GoalSlot.SLEEP);
            // Sleep returns early with no FLOAT or LOOK, even for a ground body.
            return slots;
        }
        // FLOAT keeps a ground-bound body swimming at the surface.
        if (ground) slots.add(GoalSlot.FLOAT);
        slots.add(GoalSlot.LOOK);
        switch (mode) {
            case FOLLOW -> {
                slots.add(GoalSlot.FOLLOW);
                slots.add(GoalSlot.TRAIT_IDLE);
                slots.add(GoalSlot.WANDER);
                // Only small chassis can perch on the owner.
                if (small) slots.add(GoalSlot.PERCH);
            }
            case STAY -> {
                slots.add(GoalSlot.STAY);
                slots.add(GoalSlot.TRAIT_IDLE);
                slots.add(GoalSlot.WANDER);
            }
            case GUARD, CARRY, REPAIR, SCOUT -> {
                slots.add(GoalSlot.WORK);
                // Follows the owner whenever the higher-priority work goal is idle.
                slots.add(GoalSlot.FOLLOW);
            }
            // Mining works without following the owner.
            case MINE -> slots.add(GoalSlot.WORK);
            // Never reached, because sleep has already returned above.
            case SLEEP -> { }
        }
        return slots;
    }
}
