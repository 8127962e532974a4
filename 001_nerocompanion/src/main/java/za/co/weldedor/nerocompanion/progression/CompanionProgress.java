package za.co.weldedor.nerocompanion.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.bond.BondEvents;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Decides which milestone gates an event opens. {@link CompanionMilestones} owns the ids;
 * this class maps events to them and writes them through {@link #sink}.
 *
 * <p>A failing open is swallowed and warned about once, naming only the exception class
 * (never its message).
 */
public final class CompanionProgress {

    private CompanionProgress() {}

    /** The work kinds that earn a first-time milestone. */
    public enum Work { MINE, CARRY, REPAIR, GUARD }

    /** Where gates land: the core gate API unless replaced. */
    @FunctionalInterface
    public interface Sink {
        /**
         * The server may be null; the core sink then records nothing.
         */
        void open(@org.jetbrains.annotations.Nullable MinecraftServer server, UUID owner,
                  ResourceLocation gate);
    }

    /**
     * With a null server this drops the open instead of throwing, so callers without a server
     * silently record nothing.
     */
    private static final Sink CORE =
            (server, owner, gate) -> { if (server != null) ProgressionGates.open(server, owner, gate); };
    /**
     * Set on the first failure of any gate and never cleared. Later failures for the life of the
     * class are swallowed without a log line.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    /**
     * Volatile so that a sink swapped by useSink is seen by whichever thread opens next.
     */
    private static volatile Sink sink = CORE;
    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean listening;

    /**
     * Hook the bond level-up events. Idempotent.
     */
    public static synchronized void init() {
        // A second call returns here so the level-up listener is registered only once; otherwise
        // each level-up would open its gates twice.
        if (listening) return;
        listening = true;
        BondEvents.onLevelUp(event -> {
            if (!(event.companion().level() instanceof ServerLevel level)) {
                return; // client-side objects don't carry progression
            }
            if (event.companion().ownerId() == null) {
                return;
            }
            bondLevelUp(level.getServer(), event.companion().ownerId(), event.from(), event.to());
        });
    }

    /** Replaces the sink; null restores the core one. */
    static void useSink(@org.jetbrains.annotations.Nullable Sink replacement) {
        sink = replacement == null ? CORE : replacement;
    }

    // ---- decisions ----------------------------------------------------------

    /** Gates to open after a deploy that left {@code liveAfter} companions with cap {@code cap}. */
    public static List<ResourceLocation> onDeploy(int liveAfter, int cap) {
        // Capacity 2: FIRST_DEPLOY is always present, and FULL_SQUAD is the only other possible
        // entry.
        List<ResourceLocation> out = new ArrayList<>(2);
        out.add(CompanionMilestones.FIRST_DEPLOY);
        // A cap of 0 or less never counts as a full squad. With cap 3, liveAfter 3 adds FULL_SQUAD
        // and liveAfter 2 does not.
        if (cap > 0 && liveAfter >= cap) out.add(CompanionMilestones.FULL_SQUAD);
        return out;
    }

    /** The one-shot work milestone per work kind. */
    public static ResourceLocation forWork(Work work) {
        // The switch is exhaustive, so a new Work constant without a case fails to compile.
        return switch (work) {
            case MINE -> CompanionMilestones.FIRST_MINE;
            case CARRY -> CompanionMilestones.FIRST_CARRY;
            case REPAIR -> CompanionMilestones.FIRST_REPAIR;
            case GUARD -> CompanionMilestones.FIRST_GUARD;
        };
    }

    /** True when the bond moved up to level 3 or beyond. */
    public static boolean bondMilestone(int from, int to) {
        // A drop or an unchanged level never opens anything. A jump from 1 to 4 opens both
        // BOND_THREE and BOND_MAX, and a move from 3 to 4 requests BOND_THREE again.
        return to >= 3 && to > from;
    }

    /** True when the bond just reached max. */
    public static boolean bondMaxMilestone(int from, int to) {
        // Level 4 is treated as max here. For example, 2 to 4 is true and 4 to 4 is false.
        return to >= 4 && to > from;
    }

    // ---- writes -------------------------------------------------------------

    /** A companion was just deployed; open the matching gates. No-op without an owner. */
    public static void deployed(@org.jetbrains.annotations.Nullable MinecraftServer server,
                                @org.jetbrains.annotations.Nullable UUID owner, int liveAfter, int cap) {
        // FIRST_DEPLOY is requested on every deploy, not only the first. Each gate goes through
        // open on its own, so one failing does not skip the other.
        for (ResourceLocation gate : onDeploy(liveAfter, cap)) {
            open(server, owner, gate);
        }
    }

    /** First chip installed. */
    public static void chipInstalled(@org.jetbrains.annotations.Nullable MinecraftServer server,
                                     @org.jetbrains.annotations.Nullable UUID owner) {
        open(server, owner, CompanionMilestones.FIRST_CHIP);
    }

    /** First full charge reached. */
    public static void charged(@org.jetbrains.annotations.Nullable MinecraftServer server,
                               @org.jetbrains.annotations.Nullable UUID owner) {
        open(server, owner, CompanionMilestones.FIRST_CHARGE);
    }

    /** First completion of a work kind. */
    public static void workDone(@org.jetbrains.annotations.Nullable MinecraftServer server,
                                @org.jetbrains.annotations.Nullable UUID owner, Work work) {
        open(server, owner, forWork(work));
    }

    /** A bond level-up event. */
    public static void bondLevelUp(@org.jetbrains.annotations.Nullable MinecraftServer server,
                                   @org.jetbrains.annotations.Nullable UUID owner, int from, int to) {
        if (bondMilestone(from, to)) open(server, owner, CompanionMilestones.BOND_THREE);
        if (bondMaxMilestone(from, to)) open(server, owner, CompanionMilestones.BOND_MAX);
    }

    /** An egg hatched under {@code owner}: milestone plus the pet milestone. */
    public static void hatched(@org.jetbrains.annotations.Nullable MinecraftServer server,
                               @org.jetbrains.annotations.Nullable UUID owner) {
        // The two opens are independent; a failure in the first still lets PET_ADOPTED through.
        open(server, owner, CompanionMilestones.FIRST_HATCH);
        open(server, owner, CompanionMilestones.PET_ADOPTED);
    }

    /** A pet was claimed by {@code owner}. */
    public static void petAdopted(@org.jetbrains.annotations.Nullable MinecraftServer server,
                                  @org.jetbrains.annotations.Nullable UUID owner) {
        open(server, owner, CompanionMilestones.PET_ADOPTED);
    }

    /** A lost companion was recovered. */
    public static void recovered(@org.jetbrains.annotations.Nullable MinecraftServer server,
                                 @org.jetbrains.annotations.Nullable UUID owner) {
        open(server, owner, CompanionMilestones.FIRST_RECOVERY);
    }

    private static void open(@org.jetbrains.annotations.Nullable MinecraftServer server,
                             @org.jetbrains.annotations.Nullable UUID owner, ResourceLocation gate) {
        // A null owner returns before the sink is touched; this is what makes every write a no-op
        // without an owner.
        if (owner == null) return;
        try {
            sink.open(server, owner, gate);
        } catch (RuntimeException failure) {
            // Only the first failure is logged, and only by the exception's simple class name, so
            // the message never reaches the log. Callers never see the exception.
            if (WARNED.compareAndSet(false, true)) {
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] a milestone gate could not be opened ({})",
                        failure.getClass().getSimpleName());
            }
        }
    }
}
