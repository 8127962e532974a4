// Stand-in for Minecraft's GoalSelector (net.minecraft.world.entity.ai.goal): runs a mob's goals by priority
// (lower runs first) and flags. Written from the project's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Lacks Minecraft's disabled-flag set, so no control can be switched off and every flag stays open
 * to goals.
 */
public class GoalSelector {

    /** A goal with its priority and whether it is running. */
    public static final class WrappedGoal {
        private final int priority;
        private final Goal goal;
        private boolean running;

        WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        boolean canBeReplacedBy(WrappedGoal other) {
            return goal.isInterruptable() && other.priority < priority;
        }
    }

    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> locks = new EnumMap<>(Goal.Flag.class);
    private int tickCount;

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.goal == goal) {
                if (wrapped.running) {
                    stop(wrapped);
                }
                goals.remove(wrapped);
            }
        }
    }

    /** Stops goals that may not continue, starts goals whose flags are free or held by lower priorities, ticks the running ones. */
    public void tick() {
        tickCount++;
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.running && !wrapped.goal.canContinueToUse()) {
                stop(wrapped);
            }
        }
        List<WrappedGoal> byPriority = new ArrayList<>(goals);
        byPriority.sort((a, b) -> Integer.compare(a.priority, b.priority));
        for (WrappedGoal wrapped : byPriority) {
            if (wrapped.running || !goals.contains(wrapped) || !flagsFree(wrapped) || !wrapped.goal.canUse()) {
                continue;
            }
            for (Goal.Flag flag : wrapped.goal.getFlags()) {
                WrappedGoal holder = locks.get(flag);
                if (holder != null) {
                    stop(holder);
                }
                locks.put(flag, wrapped);
            }
            wrapped.running = true;
            wrapped.goal.start();
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.running && (wrapped.goal.requiresUpdateEveryTick() || tickCount % 2 == 0)) {
                wrapped.goal.tick();
            }
        }
    }

    private boolean flagsFree(WrappedGoal candidate) {
        for (Goal.Flag flag : candidate.goal.getFlags()) {
            WrappedGoal holder = locks.get(flag);
            if (holder != null && holder != candidate && !holder.canBeReplacedBy(candidate)) {
                return false;
            }
        }
        return true;
    }

    private void stop(WrappedGoal wrapped) {
        wrapped.running = false;
        wrapped.goal.stop();
        locks.values().removeIf(holder -> holder == wrapped);
    }
}
