package za.co.weldedor.nerocompanion.recovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.alert.AlertText;
import za.co.weldedor.nerocompanion.alert.CompanionAlerts;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.compat.neroeconomy.NeroEconomyCompat;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.data.RecoveryLedger;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.item.CapsuleItem;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerocompanion.scheduler.LiveCompanionCounter;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.economy.CoreCurrencies;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * The facade the companion code talks to for recovery. Bay blocks, the entity
 * and the network handlers call these one-line methods and never see the
 * ledger directly.
 *
 * <p>World readings (bay contents, whether an owner is online) happen here and
 * are handed to {@link RecoveryBook} as facts.
 */
public final class Recovery {

    private Recovery() {}

    /** Lost sweep cadence in ticks. */
    public static final long SWEEP_TICKS = 200;
    /** Retention sweep cadence in ticks. */
    public static final long RETENTION_TICKS = 24_000;
    /** Retention cadence after a run that partly failed. */
    public static final long RETENTION_RETRY_TICKS = 1_200;
    /** The current retention cadence; shortened after a partial failure. */
    private static long retentionInterval = RETENTION_TICKS;

    /** Reason recorded with reclaim withdrawals and refunds. */
    public static final String COST_REASON = "companion_reclaim";

    /** What a companion arrived from, as far as the ledger is concerned. */
    public sealed interface Source {
        /** A plain spawn egg, a birth, or a pet claim: nothing to recall. */
        Source FRESH = new Fresh();

        /** A fresh arrival, checked only by its companion id. */
        record Fresh() implements Source {}
        /** A capsule; the ticket is checked against the ledger copy. */
        record Capsule(long ticket) implements Source {}
        /** A wake from a bay; the bay is checked against the ledger copy. */
        record Parked(HomePos bay) implements Source {}
    }

    /** Last tick the retention sweep ran; reset when the server stops. */
    private static long lastRetention = Long.MIN_VALUE;

    /** The overworld game time. */
    public static long now(MinecraftServer server) {
        // All ledger ticks come from the overworld clock, whatever dimension the companion is in.
        return server.overworld().getGameTime();
    }

    private static long millis() {
        // The ledger receives both game ticks and wall-clock milliseconds; offline-owner expiry is
        // configured in milliseconds.
        return System.currentTimeMillis();
    }

    /** The ledger of the world a server runs. */
    public static RecoveryBook book(MinecraftServer server) {
        return RecoveryLedger.book(server);
    }

    /** Stamps a position with the level a companion is standing in. */
    public static HomePos at(CompanionEntity companion) {
        return HomePos.of(companion.level(), companion.blockPosition());
    }

    /** Whether {@code companionId} may enter the world by what it was carrying. */
    @Nullable
    public static String check(MinecraftServer server, Source source, UUID companionId) {
        RecoveryBook book = book(server);
        // Capsule and Parked are checked against their ledger copies. Every other source,
        // including FRESH, falls through to checkFresh.
        if (source instanceof Source.Capsule capsule) return book.checkCapsule(companionId, capsule.ticket());
        if (source instanceof Source.Parked parked)   return book.checkParked(companionId, parked.bay());
        return book.checkFresh(companionId);
    }

    /** A companion is now live at {@code companion}'s position. */
    public static void deployed(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return; // client objects never speak
        // Companions without an id or an owner are never written to the ledger.
        if (companion.companionId() == null || companion.ownerId() == null) return;
        MinecraftServer server = level.getServer();
        book(server).live(companion.toRecord(), companion.getUUID(), at(companion), now(server), millis());
    }

    /** The live-companion counter the cap gates on. */
    public static LiveCompanionCounter caps(MinecraftServer server) {
        // Converts minutes to ticks at 20 ticks per second; for example, 30 minutes gives 36,000
        // ticks.
        return book(server).counter(now(server), NeroCompanionConfig.lostAfterMinutes() * 60L * 20L);
    }

    /** A companion stored itself into a capsule. */
    public static long recalled(MinecraftServer server, CompanionRecord record, UUID entityId) {
        return book(server).recall(record, entityId, now(server), millis());
    }

    /** Counts a bay deposit against the ledger. True when the ledger took it. */
    public static boolean parked(MinecraftServer server, CompanionRecord record, UUID entityId, HomePos bay) {
        return book(server).park(record, entityId, bay, now(server), millis());
    }

    /** A bay gave a body back to the world. */
    public static void adoptParked(MinecraftServer server, CompanionRecord record, HomePos bay) {
        book(server).adoptParked(record, bay, now(server), millis());
    }

    /** Writes a hand-out into the ledger, ticket included. */
    public static RecoveryBook.HandOutResult handOut(MinecraftServer server, CompanionRecord record, HomePos bay) {
        return book(server).handOut(record, bay, now(server), millis());
    }

    /** Reads whether a bay still holds a companion; unknown when unloaded, unreadable or in no level. */
    public static RecoveryBook.BayProbe bays(MinecraftServer server) {
        return (bay, companionId) -> {
            for (ServerLevel level : server.getAllLevels()) {
                if (!bay.isIn(level)) continue;
                // An unloaded chunk answers UNKNOWN, not MISSING, so the ledger is never told that
                // a companion left a bay it simply cannot see.
                if (!level.isLoaded(bay.pos())) return RecoveryBook.BayState.UNKNOWN;
                BlockEntity blockEntity = level.getBlockEntity(bay.pos());
                if (blockEntity instanceof CompanionBayBlockEntity found) {
                    if (found.hasUnreadableData()) return RecoveryBook.BayState.UNKNOWN;
                    return found.slots().indexOf(companionId) >= 0 ? RecoveryBook.BayState.HOLDS
                            : RecoveryBook.BayState.MISSING;
                }
                // A loaded position that no longer holds a bay answers MISSING. The first level
                // that matches the bay decides the answer.
                return RecoveryBook.BayState.MISSING;
            }
            // No level matched the bay's level, so its state cannot be read.
            return RecoveryBook.BayState.UNKNOWN;
        };
    }

    /** A companion died. Settles the ledger, then alerts the owner, once. */
    public static void died(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        if (companion.companionId() == null || companion.ownerId() == null) return;
        MinecraftServer server = level.getServer();
        CompanionRecord record = companion.toRecord();
        // The ledger decides whether this death is new; the LOST alert follows only when it
        // returns true.
        if (book(server).died(record, companion.getUUID(), at(companion), now(server), millis()))
            CompanionAlerts.raise(server, record.ownerId(), AlertText.Kind.LOST,
                    record.companionId(), record.type(), record.name());
    }

    /**
     * Checks a companion against the ledger and settles what the verdict implies:
     * refreshes a valid entry, adopts an unknown one, or records a found one and
     * alerts its owner.
     *
     * @return the verdict for the companion at hand
     */
    public static RecoveryBook.Verdict evaluate(CompanionEntity companion, boolean force) {
        // Client objects, and companions without an id or owner, pass as OK with no ledger write.
        if (!(companion.level() instanceof ServerLevel level)) return RecoveryBook.Verdict.OK;
        if (companion.companionId() == null) return RecoveryBook.Verdict.OK;
        if (companion.ownerId() == null) return RecoveryBook.Verdict.OK;
        MinecraftServer server = level.getServer();
        RecoveryBook book = book(server);
        RecoveryBook.Verdict verdict = book.verdict(companion.companionId(), companion.getUUID(),
                companion.ownerId(), bays(server));
        long now = now(server);
        switch (verdict) {
            // A valid entry is rewritten only when forced or when the ledger says a touch is due,
            // which limits writes.
            case OK -> { if (force || book.touchDue(companion.companionId(), now))
                book.touch(companion.toRecord(), companion.getUUID(), at(companion), now, millis(), true); }
            case ADOPT -> book.live(companion.toRecord(), companion.getUUID(), at(companion), now, millis());
            case FOUND -> {
                CompanionRecord record = companion.toRecord();
                book.live(record, companion.getUUID(), at(companion), now, millis());
                CompanionAlerts.raise(server, record.ownerId(), AlertText.Kind.RECOVERED,
                        record.companionId(), record.type(), record.name());
            }
            // Other verdicts write nothing here; the caller acts on the returned verdict.
            default -> { }
        }
        return verdict;
    }

    /**
     * Runs the maintenance jobs on their cadence.
     */
    public static void tick(MinecraftServer server) {
        long now = now(server);
        // Lost sweep: grace expiry plus owner-online reads, and orphaned parked entries.
        if (now % SWEEP_TICKS == 0) {
            long lostTicks = NeroCompanionConfig.lostAfterMinutes() * 60L * 20L;
            RecoveryBook book = book(server);
            List<LedgerEntry> lost =
                    new ArrayList<>(book.sweepLost(now, lostTicks,
                            owner -> server.getPlayerList().getPlayer(owner) != null,
                            millis(), NeroCompanionConfig.lostAfterOfflineMillis()));
            // Grace-expired and orphaned-parked entries are merged so that each raises one LOST
            // alert in this pass.
            lost.addAll(book.sweepOrphanedParked(bays(server), now, millis()));
            for (var lostEntry : lost)
                CompanionAlerts.raise(server, lostEntry.owner(), AlertText.Kind.LOST,
                        lostEntry.companionId(), lostEntry.snapshot().type(),
                        lostEntry.snapshot().name());
        }
        // Shares the lost sweep's cadence but is a separate check, so it runs even when nothing
        // was lost.
        if (now % SWEEP_TICKS == 0)  CompanionPrivacy.sweepCapsuleNames(server);
        // Retention runs on its own, longer cadence, and retries sooner after a
        // partial failure. A clock that moved backwards also triggers a run.
        if (lastRetention == Long.MIN_VALUE || now - lastRetention >= retentionInterval || now < lastRetention) {
            // Stamped before the sweep, so a failed run still waits for the retry interval instead
            // of rerunning every tick.
            lastRetention = now;
            var purge = purgeRetention(server);
            retentionInterval = purge.failed() > 0 ? RETENTION_RETRY_TICKS : RETENTION_TICKS;
        }
    }

    /**
     * Runs the retention sweep now, ignoring the cadence. Anything thrown is kept
     * out of the server tick and reported as one failed step.
     */
    public static PlayerDataErasure.PurgeResult purgeRetention(
            MinecraftServer server) {
        PlayerDataErasure.PurgeResult result;
        try {
            result = CompanionPrivacy.sweep(server);
        } catch (RuntimeException | LinkageError failure) {
            NeroCompanionCommon.LOGGER.warn(
                    "[NeroCompanion] Retention sweep failed ({}); retrying later",
                    failure.getClass().getName());
            return new PlayerDataErasure.PurgeResult(0, 1);
        }
        if (result.purged() > 0 || result.failed() > 0)
            NeroCompanionCommon.LOGGER.info(
                    "[NeroCompanion] Retention sweep removed {} stale record(s); {} step(s) failed and will be retried",
                    result.purged(), result.failed());
        return result;
    }

    /** Owner came online: tells the ledger when. */
    public static void ownerJoined(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;
        RecoveryLedger.book(server).ownerJoined(player.getUUID(), now(server));
    }

    /** Server stopped: resets the retention clock. */
    public static void serverStopped() {
        lastRetention = Long.MIN_VALUE;
        retentionInterval = RETENTION_TICKS;
    }

    // --- The reclaim door -----------------------------------------------------------

    /**
     * The price of a reclaim: the configured figure passed through
     * NeroEconomyCompat. 0 means reclaims are free.
     */
    public static long reclaimCost() {
        return NeroEconomyCompat.reclaimCost(
                NeroCompanionConfig.reclaimCost());
    }

    /**
     * Reclaims one lost companion into a capsule for its owner.
     *
     * <p>Eligibility is checked, the credits are withdrawn, and only then does the
     * ledger reclaim, with the credits refunded if that write fails. So a failed
     * charge never revives a companion, and a refused revival never costs credits.
     */
    public static Payloads.Feedback reclaim(ServerPlayer player, UUID companionId) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return Payloads.Feedback.deny("gui.nerocompanion.reason.not_live");
        RecoveryBook book = book(server);
        Optional<LedgerEntry> found = book.get(companionId);
        // An unknown id and another player's companion get the same answer, so the reply does not
        // reveal whether the id exists.
        if (found.isEmpty() || !found.get().owner().equals(player.getUUID()))
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_owner");
        if (!found.get().is(LedgerEntry.State.LOST))
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_lost");

        long cost = reclaimCost();
        // Credits are withdrawn before the ledger reclaims. A cost of 0 never touches the currency
        // API.
        if (cost > 0 && !CurrencyApi.withdraw(player.getUUID(),
                CoreCurrencies.CREDITS, cost,
                "nerocompanion", COST_REASON))
            return Payloads.Feedback.deny("gui.nerocompanion.reason.reclaim_cost", String.valueOf(cost));

        // Charged (or free): reclaim in the ledger. A write that fails owes its
        // credits back.
        RecoveryBook.Reclaim reclaimed = book.reclaim(player.getUUID(), companionId, now(server), millis());
        if (!reclaimed.ok()) {
            // Returns the same amount under the same reason as the withdrawal.
            if (cost > 0) CurrencyApi.deposit(player.getUUID(),
                    CoreCurrencies.CREDITS, cost,
                    "nerocompanion", COST_REASON);
            return Payloads.Feedback.deny(reclaimed.reason());
        }

        CompanionRecord record = reclaimed.record();
        ItemStack capsule =
                new ItemStack(ModItems.CAPSULE.get());
        CapsuleItem.store(server, capsule, record,
                CompanionBayBlockEntity.percent(record.energyFe(),
                        CompanionBayBlockEntity.capacityOf(server, record)),
                reclaimed.ticket());
        // If the inventory is full, Minecraft drops the capsule at the player.
        player.getInventory().placeItemBackInInventory(capsule);
        CompanionProgress.recovered(server, player.getUUID()); // quest tap: reclaiming is recovering
        return Payloads.Feedback.ok("gui.nerocompanion.bay.reclaimed.ok", displayName(record));
    }

    /** The Lost roster the bay tab lists, with costs precomputed for the player. */
    public static java.util.List<Payloads.BayListEntry> lostRows(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        java.util.List<Payloads.BayListEntry> rows = new java.util.ArrayList<>();
        if (server == null) return rows;
        long now = now(server);
        long cost = reclaimCost();
        for (LedgerEntry entry : book(server).lostOf(player.getUUID())) {
            CompanionRecord record = entry.snapshot();
            // SWEEP_TICKS * 6 is 1,200 ticks, one minute; for example, 3,600 ticks lost shows 3.
            // Changing SWEEP_TICKS changes this divisor. A clock that ran backwards is clamped to
            // 0.
            long minutes = Math.max(0, (now - entry.lostAtTick()) / (SWEEP_TICKS * 6)); // ticks -> minutes
            rows.add(new Payloads.BayListEntry(entry.companionId(), Optional.of(record.type()),
                    record.name().orElse(""),
                    CompanionBayBlockEntity.percent(
                            record.energyFe(), CompanionBayBlockEntity.capacityOf(server, record)),
                    minutes, cost > 0 ? String.valueOf(cost) : ""));
        }
        return rows;
    }

    /** A record's display name: its set name, else its entity type's translation key. */
    public static String displayName(CompanionRecord record) {
        // With no set name, a type ns:path gives "@entity.ns.path".
        return record.name().orElse("@entity." + record.type().getNamespace() + "." + record.type().getPath());
    }

    /** Releases a companion from the ledger. */
    public static boolean release(MinecraftServer server, UUID companionId) {
        return book(server).release(companionId, now(server), millis());
    }

    /** Forgets a companion entirely. */
    public static void forget(MinecraftServer server, UUID companionId) {
        book(server).forget(companionId);
    }

    /**
     * The bay's block entity if its chunk is loaded and the block is still a bay;
     * null otherwise.
     */
    @Nullable
    public static CompanionBayBlockEntity loadedBay(
            MinecraftServer server, HomePos bay) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!bay.isIn(level)) continue;
            BlockPos pos = bay.pos();
            // isLoaded is tested first, so an unloaded chunk yields null instead of a block entity
            // lookup.
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof CompanionBayBlockEntity be) return be;
        }
        return null;
    }

}
