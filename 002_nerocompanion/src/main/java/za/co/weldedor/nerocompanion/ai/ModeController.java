/*
 * Keeps a companion's goal selectors in step with its mode. apply takes the wanted slots from
 * ModeGoalTable, removes installed goals that are no longer wanted and adds the missing ones. It
 * then settles the personality idle goals, the per-id work goals and the salvage gather goal. Goal
 * instances are cached per slot, per work id, and once each for salvage and trait idle, so
 * switching modes back and forth reuses the same objects. reset clears every installed goal and
 * cache, so the next apply rebuilds everything.
 */
package za.co.weldedor.nerocompanion.ai;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.personality.PersonalityHooks;
import za.co.weldedor.nerocompanion.salvage.Salvage;
import za.co.weldedor.nerocompanion.salvage.SalvageGatherGoal;

/** Installs the Goals a companion's current mode needs and diffs on change. */
public final class ModeController {

    private final CompanionEntity companion;
    private final GoalSelector selector;
    private final GoalSelector targetSelector;
    /**
     * Built slot goals, kept across mode changes so a slot that is removed and later wanted again
     * is re-added as the same instance.
     */
    private final Map<GoalSlot, Goal> goals = new EnumMap<>(GoalSlot.class);
    /**
     * Slots whose goal is currently in the main selector; WORK and TRAIT_IDLE never enter it
     * because create returns null for them, and their installation is tracked by the work and
     * trait-idle fields instead.
     */
    private final EnumSet<GoalSlot> installed = EnumSet.noneOf(GoalSlot.class);
    private final Map<Identifier, Goal> workGoals = new HashMap<>();
    /**
     * Selector each installed work id went into (main or target), so removal reaches the same
     * selector; insertion order is what installedWorkGoals reports.
     */
    private final Map<Identifier, GoalSelector> installedWork = new LinkedHashMap<>();
    @Nullable private List<Goal> traitIdle;
    private boolean traitIdleInstalled;
    @Nullable private CompanionMode applied;
    @Nullable private Goal salvage;
    private boolean salvageInstalled;
    private boolean appliedSalvageOnly;

    public ModeController(CompanionEntity companion, GoalSelector selector, GoalSelector targetSelector) {
        this.companion = companion;
        this.selector = selector;
        this.targetSelector = targetSelector;
    }

    @Nullable public CompanionMode applied() {
        return applied;
    }

    /** Swap to {@code mode}'s Goal set; no-op when unchanged. */
    public void apply(CompanionMode mode) {
        apply(mode, false);
    }

    /**
     * Swap to {@code mode}'s Goal set; no-op when unchanged. With {@code
     * salvageOnly} only the float slot stays installed and work goals are
     * dropped, leaving salvage gathering to run.
     */
    public void apply(CompanionMode mode, boolean salvageOnly) {
        // Repeating the same mode and salvage flag has nothing to diff; reset sets applied back to
        // null, so the call after a reset always proceeds.
        if (mode == applied && salvageOnly == appliedSalvageOnly) return;
        CompanionMode previous = applied;
        applied = mode;
        appliedSalvageOnly = salvageOnly;
        Set<GoalSlot> wanted = EnumSet.noneOf(GoalSlot.class);
        wanted.addAll(ModeGoalTable.slotsFor(mode,
                companion.locomotion() == Locomotion.GROUND, companion.isSmallChassis()));
        // Salvage-only keeps FLOAT only when the table gave it (ground bodies) and drops all else,
        // RETURN_HOME and FOLLOW included.
        if (salvageOnly) wanted.retainAll(EnumSet.of(GoalSlot.FLOAT));

        // Iterates over a copy because installed is changed inside the loop.
        for (GoalSlot slot : EnumSet.copyOf(installed)) {
            if (!wanted.contains(slot)) {
                Goal goal = goals.get(slot);
                if (goal != null) selector.removeGoal(goal);
                installed.remove(slot);
            }
        }
        for (GoalSlot slot : wanted) {
            if (installed.contains(slot)) continue;
            Goal goal = goals.computeIfAbsent(slot, this::create);
            if (goal != null) {
                selector.addGoal(slot.priority(), goal);
                installed.add(slot);
            }
        }
        applyTraitIdle(wanted.contains(GoalSlot.TRAIT_IDLE));
        // In salvage-only mode, work goals are chosen as for SLEEP rather than for the current
        // mode.
        applyWork(salvageOnly ? CompanionMode.SLEEP : mode);
        // Salvage gathering is wanted in every mode but SLEEP when Salvage.gathers accepts this
        // companion, and it goes in at PERCH priority (3).
        applySalvage(mode != CompanionMode.SLEEP && Salvage.gathers(companion));
        // Navigation is stopped on entering or leaving sleep, and on the first apply after
        // construction or reset, when previous is null.
        if (mode == CompanionMode.SLEEP || previous == CompanionMode.SLEEP || previous == null) {
            companion.getNavigation().stop();
        }
        // Perching is only kept in FOLLOW; any other mode ends it.
        if (mode != CompanionMode.FOLLOW) {
            companion.stopPerch();
        }
    }

    /** Drop every installed Goal and every cached instance. */
    public void reset() {
        // Each cached slot goal is taken out of the main selector before the caches are cleared;
        // work goals below are removed from whichever selector installedWork recorded for them.
        for (GoalSlot slot : installed) {
            Goal goal = goals.get(slot);
            if (goal != null) selector.removeGoal(goal);
        }
        installed.clear();
        goals.clear();
        applyTraitIdle(false);
        traitIdle = null;
        applySalvage(false);
        salvage = null;
        for (Map.Entry<Identifier, GoalSelector> entry : installedWork.entrySet()) {
            Goal goal = workGoals.get(entry.getKey());
            if (goal != null) entry.getValue().removeGoal(goal);
        }
        installedWork.clear();
        workGoals.clear();
        applied = null;
        appliedSalvageOnly = false;
    }

    /** Ids of the installed work goals, in install order. */
    public List<Identifier> installedWorkGoals() {
        return List.copyOf(installedWork.keySet());
    }

    /** Installs the type's and active chips' work goals active in {@code mode}, removing the rest. */
    private void applyWork(CompanionMode mode) {
        CompanionType type = companion.typeDef();
        // With no type the wanted list is empty, so every installed work goal is removed and the
        // method returns before installing any.
        List<Identifier> wanted = type == null ? List.of()
                : WorkGoals.activeFor(
                        WorkGoals.withChipGoals(type.workGoals(),
                                companion.activeChips().stream().map(ChipStack::chip).toList()),
                        mode);
        // Work goals are cached per id, so a mode flip reuses them instead of
        // building new ones.
        for (Identifier id : new ArrayList<>(installedWork.keySet())) {
            if (!wanted.contains(id)) {
                Goal goal = workGoals.get(id);
                if (goal != null) installedWork.get(id).removeGoal(goal);
                installedWork.remove(id);
            }
        }
        if (type == null) return;
        for (Identifier id : wanted) {
            if (installedWork.containsKey(id)) continue;
            WorkGoalFactory factory = WorkGoals.get(id).orElse(null);
            // An id with no registered factory is skipped and left out of installedWork, so each
            // later applyWork tries it again.
            if (factory == null) continue;
            Goal goal = workGoals.computeIfAbsent(id, key -> factory.create(companion, type));
            // Factories marked as target goals go into the target selector; both selectors use
            // WORK priority (4).
            GoalSelector into = factory.target() ? targetSelector : selector;
            into.addGoal(GoalSlot.WORK.priority(), goal);
            installedWork.put(id, into);
        }
    }

    /** Adds or removes the salvage gather goal, reusing one instance. */
    private void applySalvage(boolean wanted) {
        // The installed flag stops the same salvage goal being added twice or removed when it is
        // absent.
        if (wanted == salvageInstalled) return;
        if (wanted) {
            if (salvage == null) salvage = new SalvageGatherGoal(companion);
            selector.addGoal(GoalSlot.PERCH.priority(), salvage);
        } else if (salvage != null) {
            selector.removeGoal(salvage);
        }
        salvageInstalled = wanted;
    }

    /** Adds or removes the personality idle goals, built once and reused. */
    private void applyTraitIdle(boolean wanted) {
        if (wanted == traitIdleInstalled) return;
        if (wanted) {
            if (traitIdle == null) {
                // The trait goals are requested once and held as an unmodifiable copy; they are
                // only rebuilt after reset clears traitIdle.
                traitIdle = List.copyOf(PersonalityHooks.get().idleGoals(companion));
            }
            for (Goal goal : traitIdle) {
                selector.addGoal(GoalSlot.TRAIT_IDLE.priority(), goal);
            }
        } else if (traitIdle != null) {
            for (Goal goal : traitIdle) {
                selector.removeGoal(goal);
            }
        }
        traitIdleInstalled = wanted;
    }

    @Nullable
    private Goal create(GoalSlot slot) {
        return switch (slot) {
            case FLOAT -> new FloatGoal(companion);
            case FOLLOW -> new FollowOwnerGoal(companion);
            case STAY -> new StayGoal(companion);
            case RETURN_HOME -> new ReturnHomeGoal(companion);
            case SLEEP -> new SleepGoal(companion);
            case PERCH -> new PerchGoal(companion);
            case WANDER -> new IdleWanderGoal(companion);
            case LOOK -> new LookAtOwnerGoal(companion);
            // Returning null keeps these slots out of both goals and installed, since
            // computeIfAbsent stores nothing for a null result.
            case WORK, TRAIT_IDLE -> null; // per-id work + per-pairing trait goals install via their own paths
        };
    }
}
