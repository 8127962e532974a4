/*
 * Turns a companion's trait into its idle goals: one goal picked for that trait, followed by a
 * shared LookAroundGoal, as an unmodifiable list.
 */
package za.co.weldedor.nerocompanion.personality.goal;

import java.util.List;

import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.personality.Trait;

/** Builds the idle goals for one personality. */
public final class TraitGoals {
    private TraitGoals() {
    }

    public static List<Goal> create(CompanionEntity companion, Trait trait) {
        // The switch has no default, so it must cover every Trait constant; a new trait stops
        // compiling until it gets a goal here.
        TraitIdleGoal goal = switch (trait) {
            case CURIOUS -> new CuriousGoal(companion);
            case LOYAL -> new LoyalGoal(companion);
            case GRUMPY -> new GrumpyGoal(companion);
            case SLEEPY -> new SleepyGoal(companion);
            case SHOWOFF -> new ShowoffGoal(companion);
            case SHY -> new ShyGoal(companion);
        };
        return List.of(goal, new LookAroundGoal(companion));
    }
}
