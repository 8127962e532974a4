package za.co.weldedor.nerocompanion.ai;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.personality.PersonalityHooks;
import za.co.weldedor.nerocompanion.salvage.Salvage;
import za.co.weldedor.nerocompanion.salvage.SalvageGatherGoal;

/**
 * Owns the companion's mode goal set: swaps the goals installed on the entity's {@link GoalSelector} when the
 * effective mode changes.
 *
 * <p>Goal instances are cached per slot (and per work-goal id) and reused when their slot returns rather than
 * re-created, so goal-internal state survives mode toggles.
 */
public final class ModeController {

    /**
     * installed records only slots whose goal is on the selector; a slot whose factory returns
     * null is never marked installed.
     */
    private final CompanionEntity companion;
    private final GoalSelector selector;
    private final GoalSelector targetSelector;
    private final Map<GoalSlot, Goal> goals = new EnumMap<>(GoalSlot.class);
    private final EnumSet<GoalSlot> installed = EnumSet.noneOf(GoalSlot.class);

    /** Work goals by id, so a goal instance survives a mode toggle (see class note). */
    private final Map<ResourceLocation, Goal> workGoals = new HashMap<>();
    /** Which selector each installed work goal lives on. */
    private final Map<ResourceLocation, GoalSelector> installedWork = new LinkedHashMap<>();

    /** The species' idle personality goals, built lazily and installed only while idle. */
    @Nullable private List<Goal> traitIdle;
    private boolean traitIdleInstalled;

    /**
     * Null both before the first apply and after reset, so the next apply always rebuilds and
     * stops navigation.
     */
    @Nullable private CompanionMode applied;

    @Nullable private Goal salvage;
    private boolean salvageInstalled;

    /**
     * Together with applied, this is the key that makes a repeated apply a no-op.
     */
    private boolean appliedSalvageOnly;

    public ModeController(CompanionEntity companion, GoalSelector selector, GoalSelector targetSelector) {
        this.companion = companion;
        this.selector = selector;
        this.targetSelector = targetSelector;
    }

    /** The mode currently installed on the goal selector, or {@code null} before the first {@link #apply}. */
    @Nullable
    public CompanionMode applied() {
        return applied;
    }

    /** Rebuild the goal set for {@code mode}. A no-op when nothing changed. */
    public void apply(CompanionMode mode) {
        apply(mode, false);
    }

    /**
     * Rebuild the goal set for {@code mode}, optionally keeping the companion off autonomous work while
     * {@code salvageOnly} is true.
     */
    public void apply(CompanionMode mode, boolean salvageOnly) {
        // Both the mode and the salvageOnly flag must match to skip; toggling salvageOnly alone
        // still rebuilds.
        if (mode == applied && salvageOnly == appliedSalvageOnly) return;
        CompanionMode previous = applied;
        applied = mode;
        appliedSalvageOnly = salvageOnly;

        Set<GoalSlot> wanted = EnumSet.noneOf(GoalSlot.class);
        wanted.addAll(ModeGoalTable.slotsFor(mode, companion.locomotion() == Locomotion.GROUND,
                companion.isSmallChassis()));
        // While salvage-only, every mode slot except FLOAT is dropped.
        if (salvageOnly) wanted.retainAll(EnumSet.of(GoalSlot.FLOAT));

        // Remove first (slots that left the set), then add (slots that joined).
        for (GoalSlot slot : EnumSet.copyOf(installed)) {
            if (!wanted.contains(slot)) {
                Goal goal = goals.get(slot);
                if (goal != null) selector.removeGoal(goal);
                installed.remove(slot);
            }
        }
        for (GoalSlot slot : wanted) {
            if (installed.contains(slot)) continue;
            // computeIfAbsent stores nothing when create returns null, so WORK and TRAIT_IDLE are
            // never cached or installed here.
            Goal goal = goals.computeIfAbsent(slot, this::create);
            if (goal != null) {
                selector.addGoal(slot.priority(), goal);
                installed.add(slot);
            }
        }

        applyTraitIdle(wanted.contains(GoalSlot.TRAIT_IDLE));
        // Salvage-only resolves work goals as for SLEEP, so only goals also active while asleep
        // stay installed.
        applyWork(salvageOnly ? CompanionMode.SLEEP : mode);
        // Salvage gathering depends on the mode alone, not on salvageOnly, so it keeps running in
        // salvage-only mode.
        applySalvage(mode != CompanionMode.SLEEP && Salvage.gathers(companion));

        // Entering or leaving sleep, or the first apply, stops any current navigation.
        if (mode == CompanionMode.SLEEP || previous == CompanionMode.SLEEP || previous == null) {
            companion.getNavigation().stop();
        }
        // Leaving follow drops any held perch.
        if (mode != CompanionMode.FOLLOW) companion.stopPerch();
    }

    /** Remove every installed goal and forget the cached instances and the applied mode. */
    public void reset() {
        for (GoalSlot slot : installed) {
            Goal goal = goals.get(slot);
            if (goal != null) selector.removeGoal(goal);
        }
        installed.clear();
        // Clearing the caches means the next apply builds fresh goals, and goal-internal state is
        // lost.
        goals.clear();
        applyTraitIdle(false);
        traitIdle = null;
        applySalvage(false);
        salvage = null;
        for (Map.Entry<ResourceLocation, GoalSelector> entry : installedWork.entrySet()) {
            Goal goal = workGoals.get(entry.getKey());
            if (goal != null) entry.getValue().removeGoal(goal);
        }
        installedWork.clear();
        workGoals.clear();
        applied = null;
        appliedSalvageOnly = false;
    }

    /** The autonomous-work goals currently installed. */
    public List<ResourceLocation> installedWorkGoals() {
        return List.copyOf(installedWork.keySet());
    }

    // ---- Autonomous work ----

    private void applyWork(CompanionMode mode) {
        CompanionType type = companion.typeDef();
        List<ResourceLocation> wanted = type == null ? List.of() : WorkGoals.activeFor(
                WorkGoals.withChipGoals(type.workGoals(), companion.activeChips().stream().map(h -> h.chip()).toList()),
                mode);

        // Copy the keys, since entries are removed inside the loop.
        for (ResourceLocation id : new ArrayList<>(installedWork.keySet())) {
            if (!wanted.contains(id)) {
                Goal goal = workGoals.get(id);
                // Each goal is removed from the selector it was added to, which may be the target
                // selector.
                if (goal != null) installedWork.get(id).removeGoal(goal);
                installedWork.remove(id);
            }
        }

        // This check comes after removal, so a companion without a type still loses its previous
        // work goals.
        if (type == null) return; // no type yet
        for (ResourceLocation id : wanted) {
            if (installedWork.containsKey(id)) continue;
            WorkGoalFactory factory = WorkGoals.get(id).orElse(null);
            if (factory == null) continue; // unregistered id: skip it
            // The goal is built once per id with the type current at that moment; later installs
            // reuse that same instance.
            Goal goal = workGoals.computeIfAbsent(id, idDef -> factory.create(companion, type));
            GoalSelector into = factory.target() ? targetSelector : selector;
            into.addGoal(GoalSlot.WORK.priority(), goal);
            installedWork.put(id, into);
        }
    }

    // ---- Automatic salvage ----

    private void applySalvage(boolean wanted) {
        if (wanted == salvageInstalled) return;
        if (wanted) {
            if (salvage == null) salvage = new SalvageGatherGoal(companion);
            // Salvage shares the PERCH priority.
            selector.addGoal(GoalSlot.PERCH.priority(), salvage);
        } else if (salvage != null) {
            selector.removeGoal(salvage);
        }
        // The flag stops a second add or remove of the same goal.
        salvageInstalled = wanted;
    }

    // ---- Trait-species idle personality ----

    private void applyTraitIdle(boolean wanted) {
        if (wanted == traitIdleInstalled) return;
        if (wanted) {
            // Idle goals are fetched once and frozen, so the same instances are added and later
            // removed.
            if (traitIdle == null) traitIdle = List.copyOf(PersonalityHooks.get().idleGoals(companion));
            for (Goal goal : traitIdle) selector.addGoal(GoalSlot.TRAIT_IDLE.priority(), goal);
        } else if (traitIdle != null) {
            for (Goal goal : traitIdle) selector.removeGoal(goal);
        }
        traitIdleInstalled = wanted;
    }

    // ---- Factory ----

    @Nullable
    private Goal create(GoalSlot slot) {
        return switch (slot) {
            case FLOAT -> new FloatGoal(companion);
            case LOOK -> new LookAtOwnerGoal(companion);
            case WANDER -> new IdleWanderGoal(companion);
            case STAY -> new StayGoal(companion);
            case FOLLOW -> new FollowOwnerGoal(companion);
            case PERCH -> new PerchGoal(companion);
            case RETURN_HOME -> new ReturnHomeGoal(companion);
            case SLEEP -> new SleepGoal(companion);
            // Installed separately (see applyWork / applyTraitIdle); never created from a slot.
            case WORK, TRAIT_IDLE -> null;
        };
    }
}
