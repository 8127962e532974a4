/*
 * Holds two static registries: work goal ids mapped to their factories, and chip ids mapped to the
 * goal ids each chip grants. A companion's goal list is expanded by withChipGoals and then
 * narrowed by activeFor to the ids whose factory accepts the current mode.
 */
package za.co.weldedor.nerocompanion.ai.work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.entity.CompanionMode;

public final class WorkGoals {
	private static final Map<ResourceLocation, WorkGoalFactory> FACTORIES = new ConcurrentHashMap<>();
	/**
	 * Every value is an immutable list in first-granted order.
	 */
	private static final Map<ResourceLocation, List<ResourceLocation>> CHIP_GOALS = new ConcurrentHashMap<>();

	private WorkGoals() {
	}

	public static void register(ResourceLocation id, WorkGoalFactory factory) {
		if (id == null || factory == null) {
			throw new IllegalArgumentException("work goal id and factory are required");
		}
		// putIfAbsent makes the check and insert one atomic step, so the first factory for an id
		// is kept and any later one throws.
		if (FACTORIES.putIfAbsent(id, factory) != null) {
			throw new IllegalStateException("work goal " + id + " is already registered");
		}
	}

	public static Optional<WorkGoalFactory> get(ResourceLocation id) {
		return Optional.ofNullable(FACTORIES.get(id));
	}

	public static void grantByChip(ResourceLocation chip, List<ResourceLocation> goals) {
		// Grants accumulate without duplicates, so [a, b] followed by [b, c] for the same chip
		// gives [a, b, c].
		CHIP_GOALS.merge(chip, List.copyOf(goals), (old, add) -> {
			List<ResourceLocation> all = new ArrayList<>(old);
			add.stream().filter(goal -> !all.contains(goal)).forEach(all::add);
			return List.copyOf(all);
		});
	}

	/** Self-granting chips: the work list plus the goals granted by the given chips,
	 * without duplicates. */
	public static List<ResourceLocation> withChipGoals(List<ResourceLocation> workGoals,
			Collection<ResourceLocation> chips) {
		List<ResourceLocation> all = new ArrayList<>(workGoals);
		for (ResourceLocation chip : chips) {
			// Chips that have no grants add nothing. For example, work [a] with chip X granting
			// [a, b] and chip Y granting [b, c] yields [a, b, c].
			for (ResourceLocation goal : CHIP_GOALS.getOrDefault(chip, List.of())) {
				if (!all.contains(goal)) all.add(goal);
			}
		}
		return all;
	}

	public static Set<ResourceLocation> known() {
		// This is a snapshot, so goals registered later do not appear in it.
		return Set.copyOf(FACTORIES.keySet());
	}

	public static List<ResourceLocation> activeFor(List<ResourceLocation> workGoals, CompanionMode mode) {
		List<ResourceLocation> active = new ArrayList<>();
		// SLEEP disables every work goal, whatever the list holds.
		if (mode == CompanionMode.SLEEP)
			return active;
		for (ResourceLocation id : workGoals) {
			WorkGoalFactory factory = FACTORIES.get(id);
			// Ids with no registered factory are dropped silently, and repeated ids are kept once,
			// in first-seen order.
			if (factory != null && factory.modes().contains(mode) && !active.contains(id)) {
				active.add(id);
			}
		}
		return active;
	}

}
