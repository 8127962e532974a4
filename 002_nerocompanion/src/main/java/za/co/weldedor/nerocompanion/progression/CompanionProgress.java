package za.co.weldedor.nerocompanion.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.bond.BondEvents;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * The surface through which companion code reports milestones. Call sites pass
 * the server and the owner id they already hold; a missing owner is a no-op and
 * a failing gate is logged once and otherwise ignored.
 */
public final class CompanionProgress {

    private CompanionProgress() {}

    /** The station work a companion can be put on. */
    public enum Work { MINE, CARRY, REPAIR, GUARD }

    // ---------------------------------------------------------------------
    // Triggers: pure mappings from a game event to the gates it opens.
    // ---------------------------------------------------------------------

    /**
     * The gates a deployment opens: the first deploy always, full squad when the
     * cap was just reached. {@code cap <= 0} means unlimited, which never
     * "saturates" a squad.
     */
    public static List<Identifier> onDeploy(int liveAfter, int cap) {
        List<Identifier> out = new ArrayList<>(2);
        out.add(CompanionMilestones.FIRST_DEPLOY);
        // With cap 3, a liveAfter of 3 or 4 opens both gates. With cap 0, only the first deploy
        // opens.
        if (cap > 0 && liveAfter >= cap) {
            out.add(CompanionMilestones.FULL_SQUAD);
        }
        return out;
    }

    /** The gate a station assignment opens. */
    public static Identifier forWork(Work work) {
        return switch (work) {
            case MINE -> CompanionMilestones.FIRST_MINE;
            case CARRY -> CompanionMilestones.FIRST_CARRY;
            case REPAIR -> CompanionMilestones.FIRST_REPAIR;
            case GUARD -> CompanionMilestones.FIRST_GUARD;
        };
    }

    /** Did this bond step carry a companion to its top? */
    public static boolean bondMaxMilestone(int from, int to) {
        // 4 is treated as the top. A step of 3 to 4 also passes bondMilestone, so BOND_THREE is
        // asked to open again. A step of 2 to 5 opens both, and an equal step opens neither.
        return to >= 4 && to > from;
    }

    /** Did this bond step carry a companion to three hearts? */
    public static boolean bondMilestone(int from, int to) {
        return to >= 3 && to > from;
    }

    // ---------------------------------------------------------------------
    // The door: the one place that touches the core.
    // ---------------------------------------------------------------------

    /**
     * Where a milestone lands. {@code server} may be null; a real sink must
     * tolerate it.
     */
    @FunctionalInterface
    public interface Sink {
        void open(@Nullable MinecraftServer server, UUID owner, Identifier gate);
    }

    /**
     * Opens that carry a null server are dropped silently.
     */
    private static final Sink CORE = (server, owner, gate) -> {
        if (server != null) {
            ProgressionGates.open(server, owner, gate);
        }
    };

    /**
     * The flag is process-wide, so after the first failure, later failures of any gate are never
     * logged.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    /**
     * Volatile, so a swapped sink is seen by the threads that open gates.
     */
    private static volatile Sink sink = CORE;
    /**
     * Only read and written inside synchronized init.
     */
    private static boolean listening;

    static void useSink(@Nullable Sink replacement) {
        // Passing null restores the core sink.
        sink = replacement == null ? CORE : replacement;
    }

    /**
     * Wire the listeners the call sites do not provide themselves. Idempotent.
     * The bond milestones open from {@link BondEvents} level-ups.
     */
    public static synchronized void init() {
        if (listening) {
            return;
        }
        listening = true;
        BondEvents.onLevelUp(event -> {
            CompanionEntity pet = event.companion();
            Level level = pet.level();
            // Client-side levels and ownerless companions open nothing.
            if (!(level instanceof ServerLevel server) || pet.ownerId() == null) {
                return;
            }
            bondLevelUp(server.getServer(), pet.ownerId(), event.from(), event.to());
        });
    }

    // ---------------------------------------------------------------------
    // The call-site surface: server, owner, and number in; nothing comes back.
    // ---------------------------------------------------------------------

    /** A deployment succeeded: first-deploy always, full-squad when the cap saturated. */
    public static void deployed(@Nullable MinecraftServer server, @Nullable UUID owner,
                                int liveAfter, int cap) {
        // Each gate is tried on its own, so a failing first deploy does not stop full squad.
        for (Identifier gate : onDeploy(liveAfter, cap)) {
            open(server, owner, gate);
        }
    }

    /** A chip was installed. */
    public static void chipInstalled(@Nullable MinecraftServer server, @Nullable UUID owner) {
        open(server, owner, CompanionMilestones.FIRST_CHIP);
    }

    /** A companion was charged. */
    public static void charged(@Nullable MinecraftServer server, @Nullable UUID owner) {
        open(server, owner, CompanionMilestones.FIRST_CHARGE);
    }

    /** A companion went to work at a station. */
    public static void workDone(@Nullable MinecraftServer server, @Nullable UUID owner, Work work) {
        open(server, owner, forWork(work));
    }

    /** A companion's bond stepped up. */
    public static void bondLevelUp(@Nullable MinecraftServer server, @Nullable UUID owner,
                                   int from, int to) {
        if (bondMilestone(from, to)) {
            open(server, owner, CompanionMilestones.BOND_THREE);
        }
        if (bondMaxMilestone(from, to)) {
            open(server, owner, CompanionMilestones.BOND_MAX);
        }
    }

    /** An egg hatched; this also counts as an adoption. */
    public static void hatched(@Nullable MinecraftServer server, @Nullable UUID owner) {
        open(server, owner, CompanionMilestones.FIRST_HATCH);
        // PET_ADOPTED is still attempted if FIRST_HATCH throws, because open swallows the failure.
        open(server, owner, CompanionMilestones.PET_ADOPTED);
    }

    /** A pet joined the owner's pack. */
    public static void petAdopted(@Nullable MinecraftServer server, @Nullable UUID owner) {
        open(server, owner, CompanionMilestones.PET_ADOPTED);
    }

    /** A companion finished its recovery and rejoined duty. */
    public static void recovered(@Nullable MinecraftServer server, @Nullable UUID owner) {
        open(server, owner, CompanionMilestones.FIRST_RECOVERY);
    }

    private static void open(@Nullable MinecraftServer server, @Nullable UUID owner, Identifier gate) {
        if (owner == null) {
            return;
        }
        try {
            // Only RuntimeException is caught. Errors still reach the caller.
            sink.open(server, owner, gate);
        } catch (RuntimeException failure) {
            // Gates open mid-game-logic; a failure must not break the caller. Warn once.
            if (WARNED.compareAndSet(false, true)) {
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] a milestone gate could not be opened ({})",
                        failure.getClass().getSimpleName());
            }
        }
    }
}
