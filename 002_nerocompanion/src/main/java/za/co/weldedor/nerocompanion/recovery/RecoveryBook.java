package za.co.weldedor.nerocompanion.recovery;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.scheduler.LiveCompanionCounter;
import za.co.weldedor.nerocompanion.scheduler.RegionKey;

/**
 * The ledger of every companion bond and the state it is in (live, capsule,
 * parked or lost). The deploy / recall / park paths ask it before they act,
 * so a bond is brought into the world only once.
 *
 * <p>Every clock is passed in as a plain long (ticks for the world's own
 * clock, milliseconds when it has to outlive a restart).
 */
public final class RecoveryBook implements LiveCompanionCounter {

    /** Minimum ticks between two snapshot refreshes of a live bond. */
    public static final long TOUCH_INTERVAL_TICKS = 200L;

    /**
     * Upper bound on remembered erasures. Once exceeded, the erasures with
     * the oldest timestamps are evicted first.
     */
    public static final int MAX_TOMBSTONES = 8192;

    // Translation keys for the refusal reasons, not display text.
    public static final String STALE_CAPSULE = "gui.nerocompanion.reason.stale_capsule";
    public static final String STALE_RECORD = "gui.nerocompanion.reason.stale_record";
    public static final String ALREADY_OUT = "authority.nerocompanion.already_deployed";
    public static final String NOT_LOST = "gui.nerocompanion.reason.not_lost";

    /**
     * The bond's standing relative to a body found in the world, answered
     * in one place so every caller rules the same way.
     */
    public enum Verdict {
        /** The body the ledger holds as this bond's live body. */
        OK,
        /** No entry and no erasure yet: adopt the body. */
        ADOPT,
        /** The bond is Lost with this very body, or its parked bay came back empty. */
        FOUND,
        /** Any other body for this bond, or a body of another owner. */
        STALE,
        /** A bond that was erased. */
        ERASED
    }

    /** What a probe found at a parked bond's recorded bay. */
    public enum BayState {
        // could not be determined
        UNKNOWN,
        HOLDS,
        MISSING
    }

    /** Looks up whether a parked bond's bay still holds it. */
    @FunctionalInterface
    public interface BayProbe {
        BayProbe UNKNOWN = (bay, id) -> BayState.UNKNOWN;
        BayState probe(HomePos bay, UUID id);
    }

    /** The action the hand-out guard resolves to. */
    public enum HandOut { CAPSULE, UNBIND, REFUSE }

    /**
     * Insertion order drives all, entriesOf and the sweeps. Re-putting an existing id keeps its
     * original position.
     */
    private final Map<UUID, LedgerEntry> entries = new LinkedHashMap<>();
    // Erased bond ids, mapped to the wall-clock millis they were erased at.
    private final Map<UUID, Long> tombstones = new LinkedHashMap<>();
    // supplies the never-zero capsule ticket values; overridable so series are deterministic
    private final LongSupplier tickets;
    private boolean dirty;
    private Runnable onChange = () -> {};

    public RecoveryBook() {
        // Never 0: 0 stands for "no ticket".
        this(() -> {
            long t;
            do {
                t = ThreadLocalRandom.current().nextLong();
            } while (t == 0L);
            return t;
        });
    }

    /** For tests: the ticket series comes from the given supplier. */
    public RecoveryBook(LongSupplier tickets) {
        // The supplier must never return 0, because 0 means "no ticket" to recall and
        // checkCapsule.
        this.tickets = tickets;
    }

    /** Rebuilds a book from loaded ledger entries. */
    public RecoveryBook(Collection<LedgerEntry> loaded) {
        this(loaded, Map.of());
    }

    public RecoveryBook(Collection<LedgerEntry> loaded, Map<UUID, Long> tombstones) {
        this();
        // A later entry with a duplicate id replaces the earlier one. Loading does not call
        // changed, so the book starts clean, and loaded erasures are not trimmed to the bound.
        for (LedgerEntry e : loaded) entries.put(e.companionId(), e);
        this.tombstones.putAll(tombstones);
    }

    // ---------------- queries ----------------

    public Optional<LedgerEntry> get(UUID companionId) {
        return Optional.ofNullable(entries.get(companionId));
    }

    public java.util.List<LedgerEntry> all() {
        return java.util.List.copyOf(entries.values());
    }

    /** The erased bonds, id and when; never null. */
    public Map<UUID, Long> tombstones() {
        return Map.copyOf(tombstones);
    }

    /** Was this bond erased? */
    public boolean isTombstoned(UUID companionId) {
        return tombstones.containsKey(companionId);
    }

    /** Only this owner's bonds. */
    public java.util.List<LedgerEntry> entriesOf(UUID owner) {
        java.util.List<LedgerEntry> out = new java.util.ArrayList<>();
        for (LedgerEntry e : entries.values()) {
            if (e.owner().equals(owner)) out.add(e);
        }
        return out;
    }

    /** This owner's Lost bonds, the earliest lost first. */
    public java.util.List<LedgerEntry> lostOf(UUID owner) {
        java.util.List<LedgerEntry> out = new java.util.ArrayList<>();
        for (LedgerEntry e : entries.values()) {
            if (e.owner().equals(owner) && e.is(LedgerEntry.State.LOST)) out.add(e);
        }
        // The sort is stable, so bonds lost at the same tick stay in ledger order.
        out.sort((a, b) -> Long.compare(a.lostAtTick(), b.lostAtTick()));
        return out;
    }

    /** Whether this owner holds any ledger entry at all. */
    public boolean holdsFor(UUID owner) {
        return entries.values().stream().anyMatch(e -> e.owner().equals(owner));
    }

    /** Every owner with at least one ledger entry. */
    public java.util.Set<UUID> owners() {
        java.util.Set<UUID> out = new java.util.HashSet<>();
        for (LedgerEntry e : entries.values()) out.add(e.owner());
        return out;
    }

    /** Is there any bond this book has erased? */
    public boolean hasTombstones() {
        return !tombstones.isEmpty();
    }

    /**
     * Forget one owner's entries without tombstoning them, so nothing is
     * refused afterwards.
     *
     * @return how many ledgers were dropped
     */
    public int purgeOwner(UUID owner) {
        int before = entries.size();
        // No erasure is recorded, so a body of a purged bond is adopted again by verdict.
        entries.values().removeIf(e -> e.owner().equals(owner));
        int purged = before - entries.size();
        if (purged > 0) changed();
        return purged;
    }

    public int size() {
        return entries.size();
    }

    /** True once any transition has happened since the last {@link #clearDirty()}. */
    public boolean dirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
    }

    /** Sets the listener run on every change; null clears it. */
    public void onChange(Runnable listener) {
        this.onChange = listener == null ? () -> {} : listener;
    }

    private void changed() {
        dirty = true;
        // The listener runs synchronously inside every transition, before the transition returns.
        onChange.run();
    }

    // ---------------- supply caps ----------------

    // An `except` that names no ledger entry matches nothing, so the count
    // covers every live entry.

    @Override
    public int liveFor(UUID owner, @Nullable UUID except) {
        int n = 0;
        for (LedgerEntry e : entries.values()) {
            if (e.is(LedgerEntry.State.LIVE)
                    && e.owner().equals(owner)
                    && !e.companionId().equals(except)) n++;
        }
        return n;
    }

    @Override
    public int liveIn(RegionKey region, @Nullable UUID except) {
        // Long.MIN_VALUE admits every lastSeenTick, so the plain count ignores recency.
        return liveIn(region, except, Long.MIN_VALUE);
    }

    private int liveIn(RegionKey region, @Nullable UUID except, long seenSince) {
        int n = 0;
        for (LedgerEntry e : entries.values()) {
            if (e.is(LedgerEntry.State.LIVE)
                    && !e.companionId().equals(except)
                    && e.lastKnown().isPresent()
                    && e.lastSeenTick() >= seenSince
                    && regionOf(e.lastKnown().get()).equals(region)) n++;
        }
        return n;
    }

    @Override
    public boolean isLiveElsewhere(UUID companionId, @Nullable UUID entityId) {
        LedgerEntry e = entries.get(companionId);
        // A null entityId counts any live bond. A live entry with no recorded body also counts as
        // live elsewhere.
        return e != null
                && e.is(LedgerEntry.State.LIVE)
                && (entityId == null || e.entity().map(id -> !id.equals(entityId)).orElse(true));
    }

    /**
     * A view whose region count only includes live bonds seen within the
     * last {@code max(400, recentTicks)} ticks.
     */
    public LiveCompanionCounter counter(long now, long recentTicks) {
        // Example: now 10000 and recentTicks 100 give since 9600. The window is never shorter than
        // 400 ticks.
        long since = now - Math.max(400L, recentTicks);
        RecoveryBook book = this;
        return new LiveCompanionCounter() {
            @Override public int liveFor(UUID owner, @Nullable UUID except) {
                return book.liveFor(owner, except);
            }
            @Override public int liveIn(RegionKey region, @Nullable UUID except) {
                return book.liveIn(region, except, since);
            }
            @Override public boolean isLiveElsewhere(UUID companionId, @Nullable UUID entityId) {
                return book.isLiveElsewhere(companionId, entityId);
            }
        };
    }

    /** The region key of the block column at this position. */
    public static RegionKey regionOf(HomePos at) {
        // Only x and z matter; every height in a column falls in the same region.
        return RegionKey.ofBlock(at.dimension().toString(),
                at.pos().getX(), at.pos().getZ());
    }

    // ---------------- already-deployed guard ----------------

    /** Refuses a fresh deploy of a bond the ledger already holds. */
    public @Nullable String checkFresh(UUID companionId) {
        return entries.containsKey(companionId) ? ALREADY_OUT : null;
    }

    /**
     * The capsule guard: a live bond is refused, and otherwise the entry must
     * be a capsule whose non-zero ticket matches. An unknown bond passes.
     */
    public @Nullable String checkCapsule(UUID companionId, long ticket) {
        LedgerEntry e = entries.get(companionId);
        if (e == null) return null;
        if (e.is(LedgerEntry.State.LIVE)) return ALREADY_OUT;
        // A ticket of 0 never matches, so a capsule entry filed with no ticket always reads stale.
        return e.is(LedgerEntry.State.CAPSULE) && e.ticket() != 0L && e.ticket() == ticket
                ? null : STALE_CAPSULE;
    }

    /** The guard for a parked bond: the entry must be parked at this very bay. */
    public @Nullable String checkParked(UUID companionId, HomePos bay) {
        LedgerEntry e = entries.get(companionId);
        if (e == null) {
            // An unknown bond passes unless it was erased.
            return tombstones.containsKey(companionId) ? STALE_RECORD : null;
        }
        return e.is(LedgerEntry.State.PARKED)
                && e.bay().isPresent()
                && e.bay().get().equals(bay)
                ? null : STALE_RECORD;
    }

    // ---------------- the shared verdict ----------------

    /**
     * Judge a loaded body against the bond it claims. {@code owner} is the
     * owner the body reports; null or a different owner is always stale.
     */
    public Verdict verdict(UUID companionId, UUID entityId, @Nullable UUID owner,
                           BayProbe bays) {
        LedgerEntry e = entries.get(companionId);
        // Erasures are consulted only when there is no entry, and every state transition that
        // files an entry clears the erasure.
        if (e == null) return tombstones.containsKey(companionId) ? Verdict.ERASED : Verdict.ADOPT;
        // The owner check comes before the body check, so even the recorded live body reads STALE
        // under another owner.
        if (owner == null || !e.owner().equals(owner)) return Verdict.STALE;
        if (e.liveAs(entityId)) return Verdict.OK;
        // The body the bond was lost with turned up again.
        if (e.is(LedgerEntry.State.LOST)
                && e.entity().isPresent() && e.entity().get().equals(entityId)) return Verdict.FOUND;
        // Parked, but the bay no longer holds the bond.
        if (e.is(LedgerEntry.State.PARKED)
                && e.bay().isPresent()
                && bays.probe(e.bay().get(), companionId) == BayState.MISSING) return Verdict.FOUND;
        return Verdict.STALE;
    }

    // ---------------- transitions ----------------

    /** Adopt a companion that stood in the world, or is being deployed, right now. */
    public void live(CompanionRecord record, UUID entityId, HomePos at, long now, long millis) {
        LedgerEntry old = entries.get(record.companionId());
        // Keeps the prior ticket, or 0 for a new bond. Only toCapsule mints tickets.
        long ticket = old == null ? 0L : old.ticket();
        // A bond in the world is no longer erased.
        tombstones.remove(record.companionId());
        put(new LedgerEntry(record.companionId(), record.ownerId(),
                LedgerEntry.State.LIVE, ticket, Optional.of(entityId), Optional.empty(),
                Optional.of(at), now, now, 0L, millis,
                ReclaimRecords.forLedger(record)));
    }

    /** Whether a live bond's snapshot is due a refresh. */
    public boolean touchDue(UUID companionId, long now) {
        LedgerEntry e = entries.get(companionId);
        // A clock that moved back (e.g. a world reload) also counts as due.
        return e != null && e.is(LedgerEntry.State.LIVE)
                && (now - e.lastSeenTick() >= TOUCH_INTERVAL_TICKS
                    || now < e.lastSeenTick());
    }

    /**
     * Refresh a live bond's snapshot and position, only when this entity is
     * its live body. Throttled by {@link #TOUCH_INTERVAL_TICKS} unless forced.
     *
     * @return true if the entry was refreshed
     */
    public boolean touch(
            CompanionRecord record, UUID entityId, HomePos at, long now, long millis, boolean force) {
        LedgerEntry e = entries.get(record.companionId());
        if (e == null || !e.liveAs(entityId)) return false;
        // Inside the throttle only while the clock runs forward. Example: lastSeenTick 1000 and
        // now 1150 gives 150 < 200, so nothing changes; now 900 means the clock went back, so the
        // entry is refreshed. This must stay in step with touchDue.
        if (!force && now - e.lastSeenTick() < TOUCH_INTERVAL_TICKS && now >= e.lastSeenTick()) {
            return false; // inside the throttle, and not a clock thrown back: a bare noop
        }
        // clockFrom takes the later of now and the stored value, so a restart set by ownerJoined
        // beyond now survives a refresh. The body id is kept from the entry, not taken from the
        // argument.
        put(new LedgerEntry(e.companionId(), record.ownerId(), LedgerEntry.State.LIVE, e.ticket(), e.entity(),
                Optional.empty(), Optional.of(at), now, Math.max(now, e.clockFrom()), 0L, millis,
                ReclaimRecords.forLedger(record)));
        return true;
    }

    /**
     * Go to capsule: returns the new ticket, or 0 when the ledger holds the
     * bond as live in a different body.
     */
    public long recall(CompanionRecord record, UUID entityId, long now, long millis) {
        LedgerEntry prior = entries.get(record.companionId());
        // An unknown bond is filed as a capsule too. A 0 return signals refusal, which holds only
        // while the ticket supplier never yields 0.
        if (prior != null && !prior.liveAs(entityId)) return 0L;
        return toCapsule(record, now, millis);
    }

    public boolean park(CompanionRecord record, UUID entityId, HomePos bay, long now, long millis) {
        LedgerEntry prior = entries.get(record.companionId());
        if (prior != null && !prior.liveAs(entityId)) return false;
        adoptParked(record, bay, now, millis);
        return true;
    }

    /** Unconditional form of the above. */
    public void adoptParked(CompanionRecord record, HomePos bay, long now, long millis) {
        LedgerEntry prior = entries.get(record.companionId());
        long ticket = prior == null ? 0L : prior.ticket();
        // A parked bond is no longer erased.
        tombstones.remove(record.companionId());
        put(new LedgerEntry(record.companionId(), record.ownerId(),
                LedgerEntry.State.PARKED, ticket, Optional.empty(), Optional.of(bay),
                Optional.of(bay), now, now, 0L, millis,
                ReclaimRecords.forLedger(record)));
    }

    /**
     * Hand a filed bond out of its bay as a capsule. An unknown bond gets a
     * capsule unless it was erased, in which case it is unbound; a known bond
     * only gets one when it is parked at this very bay.
     */
    public HandOutResult handOut(CompanionRecord record, HomePos bay, long now, long millis) {
        LedgerEntry e = entries.get(record.companionId());
        if (e == null) {
            if (tombstones.containsKey(record.companionId())) {
                // An erased bond gets no capsule and its ticket is 0.
                return new HandOutResult(HandOut.UNBIND, 0L);
            }
            return new HandOutResult(HandOut.CAPSULE, toCapsule(record, now, millis));
        }
        // A known bond not parked at this very bay gets neither capsule nor unbind.
        if (!e.is(LedgerEntry.State.PARKED) || e.bay().isEmpty() || !e.bay().get().equals(bay)) {
            return new HandOutResult(HandOut.REFUSE, 0L);
        }
        return new HandOutResult(HandOut.CAPSULE, toCapsule(record, now, millis));
    }

    /** What a hand-out resolved to, with the minted ticket or 0. */
    public record HandOutResult(HandOut action, long ticket) {}

    /**
     * File the bond as a capsule under a freshly minted ticket, keeping its
     * last known position.
     *
     * @return the new ticket
     */
    public long toCapsule(CompanionRecord record, long now, long millis) {
        LedgerEntry e = entries.get(record.companionId());
        // A fresh ticket on every call, so a capsule carrying the previous ticket fails
        // checkCapsule from now on.
        long ticket = tickets.getAsLong();
        // The position carries over, so a later sweep or reclaim still knows where the bond last
        // stood.
        Optional<HomePos> at = e == null ? Optional.empty() : e.lastKnown();
        // A filed bond is no longer erased.
        tombstones.remove(record.companionId());
        put(new LedgerEntry(record.companionId(), record.ownerId(),
                LedgerEntry.State.CAPSULE, ticket, Optional.empty(),
                Optional.empty(), at, now, now, 0L, millis,
                ReclaimRecords.forLedger(record)));
        return ticket;
    }

    /** A body stood in the parking bay. */
    public void parked(CompanionRecord record, HomePos bay, long now, long millis) {
        adoptParked(record, bay, now, millis);
    }

    /**
     * The bond's live body died: the bond becomes Lost where it fell, with its
     * snapshot's health marked dead.
     *
     * @return true if the entity was the body we knew.
     */
    public boolean died(CompanionRecord record, UUID entityId, HomePos at, long now, long millis) {
        LedgerEntry prior = entries.get(record.companionId());
        if (prior == null || !prior.liveAs(entityId)) return false;
        // The body id stays on the Lost entry so FOUND can match it. lostAtTick is set to now,
        // which orders lostOf.
        put(new LedgerEntry(prior.companionId(), prior.owner(),
                LedgerEntry.State.LOST, prior.ticket(), prior.entity(), Optional.empty(),
                Optional.of(at), now, now, now, millis,
                ReclaimRecords.forLedger(record).withHealth(-1.0F)));
        return true;
    }

    /**
     * Any LIVE bond that has gone unseen for longer than {@code lostTicks}
     * while its owner is online, or whose entry was not touched for longer
     * than {@code offlineMillis}, becomes LOST. Only the first case keeps the
     * last known position.
     *
     * @return the bonds that just became Lost.
     */
    public List<LedgerEntry> sweepLost(long now, long lostTicks,
                                       java.util.function.Predicate<UUID> ownerOnline,
                                       long millis, long offlineMillis) {
        List<LedgerEntry> lost = new java.util.ArrayList<>();
        // Iterates a snapshot of the values, so the puts below never touch the collection being
        // walked.
        for (LedgerEntry e : List.copyOf(entries.values())) {
            if (!e.is(LedgerEntry.State.LIVE)) continue;
            boolean online = ownerOnline.test(e.owner());
            // The lost clock counts from the later of last sighting and last restart, and only
            // while the owner is online. Example: lastSeenTick 1000, clockFrom 5000, now 5500,
            // lostTicks 1000 gives 500, which is not over the limit, so the bond stays live.
            boolean strandedUnderPlayer = online
                    && now - Math.max(e.lastSeenTick(), e.clockFrom()) > lostTicks;
            // This measures wall-clock millis since the last write, whether or not the owner is
            // online. With the Long.MAX_VALUE limit it can never be true.
            boolean strandedWhileAway = millis - e.touchedAt() > offlineMillis;
            if (!strandedUnderPlayer && !strandedWhileAway) continue;
            // Unlike toLost, the body id is kept, so verdict can answer FOUND if that same body
            // loads again.
            LedgerEntry held = new LedgerEntry(e.companionId(), e.owner(), LedgerEntry.State.LOST,
                    e.ticket(), e.entity(), Optional.empty(),
                    strandedUnderPlayer ? e.lastKnown() : Optional.empty(),
                    e.lastSeenTick(), e.clockFrom(), now, millis, e.snapshot());
            put(held);
            lost.add(held);
        }
        return lost;
    }

    /** The sweep without an offline limit. */
    public List<LedgerEntry> sweepLost(long now, long lostTicks,
                                       java.util.function.Predicate<UUID> ownerOnline,
                                       long millis) {
        return sweepLost(now, lostTicks, ownerOnline, millis, Long.MAX_VALUE);
    }

    /**
     * Parked bonds whose bay the probe reports missing become Lost.
     *
     * @return the bonds that just became Lost.
     */
    public List<LedgerEntry> sweepOrphanedParked(BayProbe bays, long now, long millis) {
        List<LedgerEntry> lost = new java.util.ArrayList<>();
        for (LedgerEntry e : List.copyOf(entries.values())) {
            if (!e.is(LedgerEntry.State.PARKED)
                    || e.bay().isEmpty()
                    || bays.probe(e.bay().get(), e.companionId()) != BayState.MISSING) continue;
            lost.add(toLost(e, now, millis));
        }
        return lost;
    }

    /**
     * Let a bond go into the Lost state, where the owner can reclaim it.
     *
     * @return false if the bond is unknown or already Lost
     */
    public boolean release(UUID companionId, long now, long millis) {
        LedgerEntry e = entries.get(companionId);
        // Live, parked and capsule bonds can all be released.
        if (e == null || e.is(LedgerEntry.State.LOST)) return false;
        toLost(e, now, millis);
        return true;
    }

    /**
     * The last known position and snapshot are kept, so a later reclaim can rebuild the bond.
     */
    private LedgerEntry toLost(LedgerEntry from, long now, long millis) {
        // The body is dropped: a released bond stays Lost until reclaimed, and a standing body is stale.
        LedgerEntry held = new LedgerEntry(from.companionId(), from.owner(), LedgerEntry.State.LOST,
                from.ticket(), Optional.empty(), Optional.empty(), from.lastKnown(),
                from.lastSeenTick(), from.clockFrom(), now, millis, from.snapshot());
        put(held);
        return held;
    }

    /** A joining owner restarts the lost clock of their live bonds at {@code now}. */
    public void ownerJoined(UUID owner, long now) {
        for (LedgerEntry e : List.copyOf(entries.values())) {
            if (!e.owner().equals(owner)) continue;
            if (!e.is(LedgerEntry.State.LIVE)) continue;
            // Only moves the lost clock forward; a clockFrom already at or past now is left as it
            // is.
            if (e.clockFrom() < now) {
                // Each restarted bond goes through put, so the listener runs once per entry, not
                // once per owner.
                put(new LedgerEntry(e.companionId(), e.owner(), e.state(), e.ticket(), e.entity(),
                        e.bay(), e.lastKnown(), e.lastSeenTick(), now, e.lostAtTick(),
                        e.touchedAt(), e.snapshot()));
            }
        }
    }

    /** The outcome of a reclaim: the record and its new ticket, or a refusal reason. */
    public record Reclaim(@Nullable CompanionRecord record, long ticket, String reason) {
        public boolean ok() { return record != null; }
        public @Nullable CompanionRecord record() { return record; }
    }

    /**
     * Bring an owner's Lost bond back as a capsule built from its snapshot.
     * Only Lost bonds may be reclaimed.
     */
    public Reclaim reclaim(UUID owner, UUID companionId, long now, long millis) {
        LedgerEntry e = entries.get(companionId);
        if (e == null || !e.owner().equals(owner)) {
            return new Reclaim(null, 0L, "gui.nerocompanion.reason.not_owner");
        }
        if (!e.is(LedgerEntry.State.LOST)) {
            return new Reclaim(null, 0L, NOT_LOST);
        }
        CompanionRecord snapshot = e.snapshot();
        // The capsule is built from the stored snapshot, not from any live record.
        long ticket = toCapsule(snapshot, now, millis);
        return new Reclaim(snapshot, ticket, "");
    }

    /** Drop one bond's entry, without tombstoning it. */
    public void forget(UUID companionId) {
        if (entries.remove(companionId) != null) changed();
    }

    /**
     * Erase every bond of an owner, tombstoning each so it is refused later.
     *
     * @param millis wall-clock millis recorded for each erasure
     * @return how many bonds were forgotten.
     */
    public int forgetOwner(UUID owner, long millis) {
        int forgotten = 0;
        for (LedgerEntry e : List.copyOf(entries.values())) {
            if (!e.owner().equals(owner)) continue;
            // Each removed bond is erased with the same timestamp, so trimming ranks them by
            // insertion order.
            entries.remove(e.companionId());
            tombstones.put(e.companionId(), millis);
            forgotten++;
        }
        trimTombstones();
        // The listener runs once for the whole owner, not once per bond.
        if (forgotten > 0) changed();
        return forgotten;
    }

    /** {@link #forgetOwner(UUID, long)} at the current wall-clock time. */
    public int forgetOwner(UUID owner) {
        return forgetOwner(owner, System.currentTimeMillis());
    }

    /** Evict the oldest erasures once over the bound. */
    private void trimTombstones() {
        // Each eviction rescans every erasure, and the trim runs once after a whole batch has been
        // added.
        while (tombstones.size() > MAX_TOMBSTONES) {
            // The entry with the earliest timestamp; ties go to the first inserted.
            java.util.UUID oldest = null;
            long at = Long.MAX_VALUE;
            for (Map.Entry<java.util.UUID, Long> e : tombstones.entrySet()) {
                if (e.getValue() < at) { at = e.getValue(); oldest = e.getKey(); }
            }
            tombstones.remove(oldest);
        }
    }

    /**
     * The retention sweep: drops capsule and Lost entries and tombstones not
     * touched within {@code retentionMillis}.
     *
     * @return how many entries and tombstones were dropped.
     */
    public int purgeUntouched(long now, long retentionMillis) {
        int before = entries.size() + tombstones.size();
        // Only capsule and Lost entries age out; live and parked entries are kept however old they
        // are. Here now is wall-clock millis, compared against touchedAt.
        entries.values().removeIf(e -> (e.is(LedgerEntry.State.CAPSULE) || e.is(LedgerEntry.State.LOST))
                && now - e.touchedAt() > retentionMillis);
        // Erasures age out on the same wall-clock retention.
        tombstones.values().removeIf(at -> now - at > retentionMillis);
        int purged = before - entries.size() - tombstones.size();
        if (purged > 0) changed();
        return purged;
    }

    // ---------------- internal ----------------

    private void put(LedgerEntry e) {
        entries.put(e.companionId(), e);
        changed();
    }
}
