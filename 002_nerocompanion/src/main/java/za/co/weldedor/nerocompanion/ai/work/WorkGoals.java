package za.co.weldedor.nerocompanion.ai.work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Registry of every {@link WorkGoalFactory} keyed by id. Chips can also grant goal ids
 * ({@link #grantByChip}), which are merged into a bot's work-goal list by
 * {@link #withChipGoals}.
 */
public final class WorkGoals {

    private static final Map<Identifier, WorkGoalFactory> FACTORIES = new ConcurrentHashMap<>();
    /** Goal ids granted by an installed chip ({@link #grantByChip}) — merged into a bot's
     *  work-goal list by {@link #withChipGoals}. */
    private static final Map<Identifier, List<Identifier>> CHIP_GOALS = new ConcurrentHashMap<>();

    private WorkGoals() {
    }

    /** Register a work-goal factory under its id. Ids are unique per registry. */
    public static void register(Identifier id, WorkGoalFactory factory) {
        if (id == null || factory == null) {
            throw new IllegalArgumentException("work goal id and factory are required");
        }
        // putIfAbsent makes the duplicate check atomic. The first registration of an id wins and
        // is never replaced.
        if (FACTORIES.putIfAbsent(id, factory) != null) {
            throw new IllegalStateException("work goal " + id + " is already registered");
        }
    }

    public static Optional<WorkGoalFactory> get(Identifier id) {
        return Optional.ofNullable(FACTORIES.get(id));
    }

    /**
     * Grant {@code goals} to every bot carrying {@code chip}. Multiple grants to one chip
     * are merged, with duplicates collapsed.
     */
    public static void grantByChip(Identifier chip, List<Identifier> goals) {
        // merge is atomic per chip key. Example: granting [a, b] and then [b, c] stores [a, b, c],
        // keeping first-grant order.
        CHIP_GOALS.merge(chip, List.copyOf(goals), (old, add) -> {
            List<Identifier> all = new java.util.ArrayList<>(old);
            add.stream().filter(g -> !all.contains(g)).forEach(all::add);
            return List.copyOf(all);
        });
    }

    /** {@code workGoals} plus whatever the installed {@code chips} grant, appended after
     *  them and deduplicated. */
    public static List<Identifier> withChipGoals(List<Identifier> workGoals, Collection<Identifier> chips) {
        // Base goals keep their order and any duplicates. Only chip-granted ids are checked
        // against the list, and they are appended in the order the chips iterate.
        List<Identifier> all = new java.util.ArrayList<>(workGoals);
        for (Identifier chip : chips) {
            for (Identifier g : CHIP_GOALS.getOrDefault(chip, List.of())) {
                if (!all.contains(g)) {
                    all.add(g);
                }
            }
        }
        return all;
    }

    /** Every registered goal id. */
    public static Set<Identifier> known() {
        // This is a snapshot, so later registrations do not appear in the returned set.
        return Set.copyOf(FACTORIES.keySet());
    }

    /**
     * The goals a companion runs in {@code mode}: every {@code workGoals} entry whose
     * registered factory includes the mode, deduplicated in list order. SLEEP matches
     * nothing.
     */
    public static List<Identifier> activeFor(List<Identifier> workGoals, CompanionMode mode) {
        List<Identifier> active = new java.util.ArrayList<>();
        // SLEEP is excluded here as well, whatever modes a registered factory reports.
        if (mode == CompanionMode.SLEEP) {
            return active;
        }
        for (Identifier id : workGoals) {
            WorkGoalFactory factory = FACTORIES.get(id);
            // Ids with no registered factory are skipped without error.
            if (factory != null && factory.modes().contains(mode) && !active.contains(id)) {
                active.add(id);
            }
        }
        return active;
    }
}
