/*
 * Tests RecoveryBook, the ledger that tracks each companion bond as LIVE, CAPSULE, PARKED or LOST.
 * Each test drives one or more entries through these states with explicit tick and time arguments,
 * then checks the guard results, tickets, verdicts and sweep lists that come back. Every test gets
 * a fresh book whose ticket supplier counts up from 100, and a record whose owner and two body ids
 * are random. Entries are read back through get and the state helper; dirtiness, tombstones and
 * retention are checked through the book's public queries.
 */
package za.co.weldedor.nerocompanion.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry.State;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook.BayState;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook.HandOut;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook.Verdict;

class RecoveryBookTest {

    private static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");
    /**
     * AT is where the body stands; BAY and OTHER_BAY are two bays five blocks apart in the same
     * dimension, so a bay check can only pass or fail on the exact position.
     */
    private static final HomePos AT = new HomePos(OVERWORLD, new BlockPos(10, 64, 10));
    private static final HomePos BAY = new HomePos(OVERWORLD, new BlockPos(0, 64, 0));
    private static final HomePos OTHER_BAY = new HomePos(OVERWORLD, new BlockPos(5, 64, 0));

    private final UUID owner = UUID.randomUUID();
    private final UUID body = UUID.randomUUID();
    private final UUID otherBody = UUID.randomUUID();
    /**
     * incrementAndGet returns the next value, so the book's tickets run 101, 102 and so on. JUnit
     * builds a new test instance for each method, so every test starts again at 101.
     */
    private final AtomicLong nextTicket = new AtomicLong(100);
    private final RecoveryBook book = new RecoveryBook(nextTicket::incrementAndGet);
    private final CompanionRecord record = record(owner);

    /**
     * The tests expect each call to give a new companion id, which lets them file several distinct
     * bonds under one owner.
     */
    private static CompanionRecord record(UUID owner) {
        return CompanionRecord.fresh(Identifier.fromNamespaceAndPath("nerocompanion", "mining_bot"), owner,
                CompanionMode.FOLLOW, 1000, 1);
    }

    private UUID id() {
        return record.companionId();
    }

    /**
     * orElseThrow makes a test fail at once when the entry is missing, instead of going on with a
     * null state.
     */
    private State state() {
        return book.get(id()).orElseThrow().state();
    }

    @Test
    void recallFilesALiveBodyAsACapsuleWhoseTicketTheGuardChecks() {
        // With no entry yet, both guards pass whatever ticket is offered; null means no objection.
        assertNull(book.checkFresh(id()));
        assertNull(book.checkCapsule(id(), 5));
        book.live(record, body, AT, 10, 1_000);
        // Once the bond is live, a fresh deploy and a capsule deploy are both refused with
        // ALREADY_OUT, even with ticket 0.
        assertEquals(RecoveryBook.ALREADY_OUT, book.checkFresh(id()));
        assertEquals(RecoveryBook.ALREADY_OUT, book.checkCapsule(id(), 0));

        // Clearing dirty first lets the next step show that a refused recall changes nothing.
        // Recalling with a body other than the live one returns ticket 0, leaves the state LIVE
        // and does not mark the book dirty.
        book.clearDirty();
        assertEquals(0L, book.recall(record, otherBody, 20, 2_000));
        assertEquals(State.LIVE, state());
        assertFalse(book.dirty());

        // A recall from the live body draws ticket 101, marks the book dirty and keeps AT as the
        // last known position. Only that exact ticket is then accepted; 102 is STALE_CAPSULE.
        long ticket = book.recall(record, body, 20, 2_000);
        assertEquals(101L, ticket);
        assertTrue(book.dirty());
        assertEquals(State.CAPSULE, state());
        assertEquals(Optional.of(AT), book.get(id()).orElseThrow().lastKnown());
        assertNull(book.checkCapsule(id(), ticket));
        assertEquals(RecoveryBook.STALE_CAPSULE, book.checkCapsule(id(), ticket + 1));

        // With a supplier that only returns 0, the capsule is filed but ticket 0 is still judged
        // stale, so 0 never passes as a ticket.
        RecoveryBook zeroTickets = new RecoveryBook(() -> 0L);
        zeroTickets.toCapsule(record, 0, 0);
        assertEquals(RecoveryBook.STALE_CAPSULE, zeroTickets.checkCapsule(id(), 0L));
    }

    @Test
    void parkedBondsAreHandedOutOnlyAtTheirOwnBay() {
        book.live(record, body, AT, 0, 0);
        // Like recall, parking only succeeds for the body the entry holds as live.
        assertFalse(book.park(record, otherBody, BAY, 5, 5));
        assertTrue(book.park(record, body, BAY, 5, 5));
        assertEquals(State.PARKED, state());
        // A parked bond passes checkParked only at the bay it was parked at; any other bay gets
        // STALE_RECORD.
        assertNull(book.checkParked(id(), BAY));
        assertEquals(RecoveryBook.STALE_RECORD, book.checkParked(id(), OTHER_BAY));

        // handOut at the wrong bay refuses with ticket 0. At the right bay it turns the bond into
        // a capsule with the next ticket, 101. A second handOut is then refused because the entry
        // is no longer parked.
        assertEquals(new RecoveryBook.HandOutResult(HandOut.REFUSE, 0L), book.handOut(record, OTHER_BAY, 6, 6));
        assertEquals(new RecoveryBook.HandOutResult(HandOut.CAPSULE, 101L), book.handOut(record, BAY, 6, 6));
        assertEquals(HandOut.REFUSE, book.handOut(record, BAY, 7, 7).action()); // now a capsule, not parked

        // A record the book has never seen passes the bay check and is handed out as a capsule.
        // After forgetOwner, the same id is STALE_RECORD and handOut answers UNBIND with ticket 0.
        CompanionRecord stranger = record(owner);
        assertNull(book.checkParked(stranger.companionId(), BAY));
        assertEquals(HandOut.CAPSULE, book.handOut(stranger, BAY, 8, 8).action());
        book.forgetOwner(owner, 9);
        assertEquals(RecoveryBook.STALE_RECORD, book.checkParked(stranger.companionId(), BAY));
        assertEquals(new RecoveryBook.HandOutResult(HandOut.UNBIND, 0L), book.handOut(stranger, BAY, 10, 10));
    }

    @Test
    void verdictJudgesABodyAgainstItsBond() {
        // The probe always reports the bay as MISSING, so every verdict up to the last parked case
        // depends only on the ledger entry.
        RecoveryBook.BayProbe missing = (bay, id) -> BayState.MISSING;
        // With no entry at all, the body is to be adopted.
        assertEquals(Verdict.ADOPT, book.verdict(id(), body, owner, RecoveryBook.BayProbe.UNKNOWN));
        book.live(record, body, AT, 0, 0);
        // For a LIVE entry, only the matching body with the matching owner is OK. Another body, a
        // null owner or a different owner is STALE.
        assertEquals(Verdict.OK, book.verdict(id(), body, owner, missing));
        assertEquals(Verdict.STALE, book.verdict(id(), otherBody, owner, missing));
        assertEquals(Verdict.STALE, book.verdict(id(), body, null, missing));
        assertEquals(Verdict.STALE, book.verdict(id(), body, UUID.randomUUID(), missing));

        // After the body dies the entry is LOST: that same body is FOUND and any other body stays
        // STALE.
        book.died(record, body, AT, 10, 10);
        assertEquals(Verdict.FOUND, book.verdict(id(), body, owner, missing));
        assertEquals(Verdict.STALE, book.verdict(id(), otherBody, owner, missing));

        // After adoptParked, even a different body is FOUND while the bay is reported MISSING. The
        // same body is STALE when the probe says the bay HOLDS the bond.
        book.adoptParked(record, BAY, 20, 20);
        assertEquals(Verdict.FOUND, book.verdict(id(), otherBody, owner, missing));
        assertEquals(Verdict.STALE, book.verdict(id(), otherBody, owner, (bay, id) -> BayState.HOLDS));

        // After forgetOwner the id is ERASED, even for the body that was live.
        book.forgetOwner(owner, 30);
        assertEquals(Verdict.ERASED, book.verdict(id(), body, owner, missing));
    }

    @Test
    void aBodyThatDiesOrGoesUnseenBecomesLost() {
        // A death is ignored, and false returned, when there is no entry or when the dying body is
        // not the live one.
        assertFalse(book.died(record, body, AT, 10, 10));
        book.live(record, body, AT, 0, 0);
        assertFalse(book.died(record, otherBody, AT, 10, 10));
        // The death records tick 10 as lostAtTick and replaces the last known position AT with the
        // death spot BAY.
        assertTrue(book.died(record, body, BAY, 10, 10));
        LedgerEntry lost = book.get(id()).orElseThrow();
        assertEquals(State.LOST, lost.state());
        assertEquals(10L, lost.lostAtTick());
        assertEquals(Optional.of(BAY), lost.lastKnown());

        // Three live bonds for the sweep: one whose owner is online, one whose owner is away, and
        // one stamped 9,000 through the fifth argument of live where the others have 0.
        UUID away = UUID.randomUUID();
        CompanionRecord online = record(owner);
        CompanionRecord offline = record(away);
        CompanionRecord recent = record(away);
        book.live(online, UUID.randomUUID(), AT, 0, 0);
        book.live(offline, UUID.randomUUID(), AT, 0, 0);
        book.live(recent, UUID.randomUUID(), AT, 0, 9_000);
        // At tick 1,000 with a 500-tick limit, the online and away bonds are swept, and the test
        // expects them in the order they were filed. The bond that is already LOST is not listed
        // again. recent stays LIVE: its 9,000 stamp is only 1,000 behind 10,000, against a limit
        // of 5,000.
        List<LedgerEntry> swept = book.sweepLost(1_000, 500, owner::equals, 10_000, 5_000);
        assertEquals(List.of(online.companionId(), offline.companionId()),
                swept.stream().map(LedgerEntry::companionId).toList());
        // A swept bond keeps its last known position when its owner is online, and loses it when
        // its owner is away.
        assertEquals(Optional.of(AT), book.get(online.companionId()).orElseThrow().lastKnown());
        assertEquals(Optional.empty(), book.get(offline.companionId()).orElseThrow().lastKnown());
        assertEquals(State.LIVE, book.get(recent.companionId()).orElseThrow().state());
    }

    @Test
    void aJoiningOwnerRestartsTheLostClock() {
        book.live(record, body, AT, 0, 0);
        // Joining at tick 900 restarts the 500-tick clock. At tick 1,000 only 100 ticks have
        // passed, so nothing is swept; at 1,401 it is 501, so the bond is swept.
        book.ownerJoined(owner, 900);
        assertEquals(List.of(), book.sweepLost(1_000, 500, u -> true, 0));
        assertEquals(1, book.sweepLost(1_401, 500, u -> true, 0).size());
    }

    @Test
    void onlyTheOwnerReclaimsALostBond() {
        UUID stranger = UUID.randomUUID();
        // Releasing an unknown id fails. A live bond can be released once, and a second release
        // fails.
        assertFalse(book.release(id(), 0, 0));
        book.live(record, body, AT, 0, 0);
        // A bond that is still live cannot be reclaimed; the reason given is NOT_LOST.
        assertEquals(RecoveryBook.NOT_LOST, book.reclaim(owner, id(), 1, 1).reason());
        assertTrue(book.release(id(), 5, 5));
        assertFalse(book.release(id(), 6, 6));
        // Only the owner can reclaim a released bond.
        assertFalse(book.reclaim(stranger, id(), 7, 7).ok());

        // A successful reclaim returns the record and a ticket, and leaves the entry a CAPSULE
        // that accepts that ticket.
        RecoveryBook.Reclaim back = book.reclaim(owner, id(), 8, 8);
        assertTrue(back.ok());
        assertEquals(id(), back.record().companionId());
        assertEquals(State.CAPSULE, state());
        assertNull(book.checkCapsule(id(), back.ticket()));
    }

    @Test
    void lostBondsAreListedEarliestFirstAndParkedOrphansJoinThem() {
        CompanionRecord later = record(owner);
        CompanionRecord parked = record(owner);
        // later dies at tick 50 and record at tick 20, and parked sits at a bay, so the list order
        // can be checked against the death ticks.
        book.live(later, body, AT, 0, 0);
        book.died(later, body, AT, 50, 0);
        book.live(record, otherBody, AT, 0, 0);
        book.died(record, otherBody, AT, 20, 0);
        book.adoptParked(parked, BAY, 0, 0);
        // The orphan sweep takes parked bonds only when the probe reports their bay MISSING; while
        // the bay HOLDS the bond, nothing is swept.
        assertEquals(List.of(), book.sweepOrphanedParked((bay, id) -> BayState.HOLDS, 60, 0));
        assertEquals(1, book.sweepOrphanedParked((bay, id) -> BayState.MISSING, 70, 0).size());
        // lostOf puts record (died at 20) before later (died at 50), then the parked bond swept at
        // 70. An owner with no bonds gets an empty list.
        assertEquals(List.of(id(), later.companionId(), parked.companionId()),
                book.lostOf(owner).stream().map(LedgerEntry::companionId).toList());
        assertEquals(List.of(), book.lostOf(UUID.randomUUID()));
    }

    @Test
    void touchRefreshesOnlyTheLiveBodyOutsideTheThrottle() {
        book.live(record, body, AT, 1_000, 0);
        // The live entry was stamped at tick 1,000, so at 1,100 no touch is due. A touch with the
        // last argument false changes nothing.
        assertFalse(book.touchDue(id(), 1_100));
        assertFalse(book.touch(record, body, BAY, 1_100, 0, false));
        // Even with the last argument true, only the live body can touch; the touch then moves the
        // last known position to BAY.
        assertFalse(book.touch(record, otherBody, BAY, 1_100, 0, true));
        assertTrue(book.touch(record, body, BAY, 1_100, 0, true));
        assertEquals(Optional.of(BAY), book.get(id()).orElseThrow().lastKnown());
        // touchDue is true again by tick 1,300. It is also true when the tick is earlier than the
        // stamp, so a clock that ran backwards does not block touches.
        assertTrue(book.touchDue(id(), 1_300));
        assertTrue(book.touchDue(id(), 50)); // the clock went back
        // The touch at tick 50 succeeds without the last argument and sets lastSeenTick back to
        // 50.
        assertTrue(book.touch(record, body, AT, 50, 0, false));
        assertEquals(50L, book.get(id()).orElseThrow().lastSeenTick());
    }

    @Test
    void erasureTombstonesWhileAPurgeDoesNot() {
        UUID other = UUID.randomUUID();
        CompanionRecord theirs = record(other);
        book.live(record, body, AT, 0, 0);
        book.live(theirs, otherBody, AT, 0, 0);
        // purgeOwner removes the other owner's one bond and leaves no tombstone. forgetOwner
        // removes this owner's bond and tombstones it at 500, leaving the book empty.
        assertEquals(1, book.purgeOwner(other));
        assertFalse(book.isTombstoned(theirs.companionId()));
        assertEquals(1, book.forgetOwner(owner, 500));
        assertEquals(Map.of(id(), 500L), book.tombstones());
        assertEquals(0, book.size());
        book.live(record, body, AT, 0, 0); // a bond back in the world is no longer erased
        assertFalse(book.isTombstoned(id()));
    }

    @Test
    void retentionDropsOldCapsulesLostBondsAndTombstones() {
        CompanionRecord capsule = record(owner);
        CompanionRecord lost = record(owner);
        CompanionRecord parked = record(owner);
        CompanionRecord fresh = record(owner);
        UUID erased = UUID.randomUUID();
        // The book is loaded from an empty entry list and one tombstone stamped 100.
        RecoveryBook loaded = new RecoveryBook(List.of(), Map.of(erased, 100L));
        // Four bonds are filed at time 100 (a capsule, a released bond, a live bond and a parked
        // bond), and one capsule is filed at 900.
        loaded.toCapsule(capsule, 0, 100);
        loaded.live(lost, body, AT, 0, 100);
        loaded.release(lost.companionId(), 0, 100);
        loaded.live(record, otherBody, AT, 0, 100);
        loaded.adoptParked(parked, BAY, 0, 100);
        loaded.toCapsule(fresh, 0, 900);
        // The count of 3 is the old capsule, the released bond and the tombstone. The live and
        // parked bonds stay despite their age, and the capsule filed at 900 is within 500 of
        // 1,000.
        assertEquals(3, loaded.purgeUntouched(1_000, 500));
        assertEquals(List.of(record.companionId(), parked.companionId(), fresh.companionId()),
                loaded.all().stream().map(LedgerEntry::companionId).toList());
        assertFalse(loaded.hasTombstones());
    }

    @Test
    void tombstonesBeyondTheBoundEvictTheOldest() {
        Map<UUID, Long> tombstones = new HashMap<>();
        UUID oldest = UUID.randomUUID();
        tombstones.put(oldest, 1L);
        // Fills the map to exactly MAX_TOMBSTONES entries: the oldest is stamped 1, and the rest
        // 1,001 upward.
        for (int i = 1; i < RecoveryBook.MAX_TOMBSTONES; i++) tombstones.put(UUID.randomUUID(), 1_000L + i);
        RecoveryBook full = new RecoveryBook(List.of(), tombstones);
        full.live(record, body, AT, 0, 0);
        // Forgetting the owner adds one more tombstone. The map stays at the bound by dropping the
        // one stamped 1, and the new tombstone is kept.
        full.forgetOwner(owner, 50_000);
        assertEquals(RecoveryBook.MAX_TOMBSTONES, full.tombstones().size());
        assertFalse(full.isTombstoned(oldest));
        assertTrue(full.isTombstoned(id()));
    }
}
