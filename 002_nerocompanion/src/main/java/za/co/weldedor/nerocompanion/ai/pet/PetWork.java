package za.co.weldedor.nerocompanion.ai.pet;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.job.JobCodecs;

/**
 * Idempotently registers a pet's own work goals into {@link WorkGoals} under reserved
 * {@code pet_*} ids. The goals self-gate through {@link PetFetchGoal}/{@link PetNapGoal}/{@link PetPlayGoal}'s
 * {@code canUse}; {@link #SPECS} only declares the modes each may run in.
 * <p>
 * Also registers pet work's bespoke job payload, {@link FetchJob}, via {@link JobCodecs}.
 */
public final class PetWork {

    private PetWork() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }

    public static final Identifier FETCH = id("pet_fetch");
    public static final Identifier PLAY = id("pet_play");
    public static final Identifier NAP = id("pet_nap");

    /** One pet work goal: its id and where it is suitable. Targetless — the goal self-gates while idle. */
    public record Spec(Identifier id, Set<CompanionMode> modes, boolean target) {}

    /** The full pet-work spec list, in registration order, with the modes each goal may run in
     *  (fetch only under FOLLOW; nap and play under FOLLOW and STAY). */
    public static final List<Spec> SPECS = List.of(
            new Spec(FETCH, EnumSet.of(CompanionMode.FOLLOW), false),
            new Spec(NAP, EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY), false),
            new Spec(PLAY, EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY), false));

    /**
     * Set once by register; later calls return straight away.
     */
    private static boolean done;

    /** Idempotent; per-id guards skip any goal or codec that is already registered. */
    public static synchronized void register() {
        // Synchronized with this flag, concurrent calls register only once.
        if (done) return;
        done = true;
        add(FETCH, PetFetchGoal::new);
        add(NAP, PetNapGoal::new);
        add(PLAY, PetPlayGoal::new);
        // The codec is guarded separately, so an id registered elsewhere is left alone.
        if (!JobCodecs.isRegistered(FetchJob.ID)) JobCodecs.register(FetchJob.ID, FetchJob.CODEC);
    }

    /** Registers {@code create} under {@code id} from its {@link #SPECS} row's modes, unless already registered. */
    private static void add(Identifier id, BiFunction<CompanionEntity, CompanionType, Goal> create) {
        // Every id passed to add needs a SPECS row, or orElseThrow throws NoSuchElementException.
        Spec spec = SPECS.stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
        // An existing registration under this id is kept, not replaced.
        if (WorkGoals.get(id).isEmpty()) {
            WorkGoals.register(id, WorkGoalFactory.of(spec.modes(), spec.target(), create));
        }
    }
}
