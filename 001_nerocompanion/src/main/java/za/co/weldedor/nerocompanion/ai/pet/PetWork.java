/*
 * Registers the three pet work goals (fetch, nap, play) in WorkGoals and the FetchJob codec in
 * JobCodecs. Each goal's modes and target flag come from its entry in SPECS, and add builds the
 * factory from them. The static done flag under a synchronized method makes later calls return at
 * once, and each step also skips an id already registered, so a goal or codec put in place
 * elsewhere does not trigger WorkGoals' duplicate-id exception.
 */
package za.co.weldedor.nerocompanion.ai.pet;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.job.JobCodecs;

/**
 * Registers all pet work goals in {@link WorkGoals}. Idempotent.
 */
public final class PetWork {

    private PetWork() {
    }

    public static final ResourceLocation FETCH = id("pet_fetch");
    public static final ResourceLocation PLAY = id("pet_play");
    public static final ResourceLocation NAP = id("pet_nap");

    /**
     * modes are the companion modes in which the goal may run, and activeFor filters on them;
     * target is passed unchanged to WorkGoalFactory.of.
     */
    public record Spec(ResourceLocation id, Set<CompanionMode> modes, boolean target) {
    }

    /**
     * Fetch runs only in FOLLOW, while nap and play also run in STAY. An id missing from this list
     * makes add fail with NoSuchElementException.
     */
    public static final List<Spec> SPECS = List.of(
            new Spec(FETCH, EnumSet.of(CompanionMode.FOLLOW), false),
            new Spec(NAP, EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY), false),
            new Spec(PLAY, EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY), false));

    private static boolean done;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("nerocompanion", path);
    }

    /** Idempotent: register all pet work factories and the fetch job codec. */
    public static synchronized void register() {
        if (done) return;
        // The flag is set before any registration, so a failure partway through is not retried by
        // a second call.
        done = true;

        add(FETCH, PetFetchGoal::new);
        add(NAP, PetNapGoal::new);
        add(PLAY, PetPlayGoal::new);

        if (!JobCodecs.isRegistered(FetchJob.ID)) {
            JobCodecs.register(FetchJob.ID, FetchJob.CODEC);
        }
    }

    private static void add(ResourceLocation id,
                            BiFunction<CompanionEntity, CompanionType, Goal> factory) {
        Spec spec = SPECS.stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
        // WorkGoals.register throws on an id it already holds, hence the check first.
        if (WorkGoals.get(id).isEmpty()) {
            WorkGoals.register(id, WorkGoalFactory.of(spec.modes(), spec.target(), factory));
        }
    }
}
