/*
 * Tests CapPolicy.canDeploy against a RecoveryBook filled with live bonds. The first rule broken
 * decides the denial reason, in the order already deployed, per-player cap, then per-region cap.
 * Regions are squares of 8 by 8 chunks, which is 128 blocks on a side.
 */
package za.co.weldedor.nerocompanion.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook;

class CapPolicyTest {

    private static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");
    /**
     * With these limits, two bonds are enough to fill both the owner's allowance and one region,
     * as the checks below show.
     */
    private static final CompanionLimits LIMITS = new CompanionLimits(2, 2, 32, 64, 10, 96);

    private static CompanionRecord record(UUID owner) {
        return CompanionRecord.fresh(Identifier.fromNamespaceAndPath("nerocompanion", "drone"), owner,
                CompanionMode.FOLLOW, 0, 0);
    }

    @Test
    void theFirstViolatedLimitDecidesAgainstTheLedger() {
        RecoveryBook book = new RecoveryBook();
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        HomePos here = new HomePos(OVERWORLD, new BlockPos(5, 64, 5));
        RegionKey region = RecoveryBook.regionOf(here);
        CompanionRecord a = record(owner);
        CompanionRecord next = record(owner);
        book.live(a, UUID.randomUUID(), here, 0, 0);

        // A bond that is already live is denied as already_deployed. A new id for the same owner
        // is allowed while the owner has only one bond.
        assertEquals(Decision.deny("already_deployed"), CapPolicy.canDeploy(book, owner, a.companionId(), region, LIMITS));
        assertEquals(Decision.ALLOW, CapPolicy.canDeploy(book, owner, next.companionId(), region, LIMITS));

        // A second bond 5,000 blocks away, in another region, fills the owner's cap without adding
        // to this region.
        book.live(record(owner), UUID.randomUUID(), new HomePos(OVERWORLD, new BlockPos(5_000, 64, 5)), 0, 0);
        assertEquals(Decision.deny("player_cap"), CapPolicy.canDeploy(book, owner, next.companionId(), region, LIMITS));

        // Another owner's bond here brings the region to two live bonds, so that owner is denied
        // by the region cap, not the player cap.
        book.live(record(other), UUID.randomUUID(), here, 0, 0);
        UUID theirNext = record(other).companionId();
        assertEquals(Decision.deny("region_cap"), CapPolicy.canDeploy(book, other, theirNext, region, LIMITS));
        // bonds not seen lately do not fill a region
        assertEquals(Decision.ALLOW, CapPolicy.canDeploy(book.counter(10_000, 0), other, theirNext, region, LIMITS));
        // Passing 20,000 instead of 0 as the second argument to counter makes the same bonds count
        // again, and the region is full.
        assertEquals(Decision.deny("region_cap"),
                CapPolicy.canDeploy(book.counter(10_000, 20_000), other, theirNext, region, LIMITS));
    }

    @Test
    void regionsAreEightByEightChunks() {
        // Blocks 0 to 127 fall in region 0 and block 128 starts region 1. Negative coordinates
        // round down: -1 and -128 are region -1, and -129 is region -2.
        assertEquals(new RegionKey("d", 0, 0), RegionKey.ofBlock("d", 127, 0));
        assertEquals(new RegionKey("d", 1, -1), RegionKey.ofBlock("d", 128, -1));
        assertEquals(new RegionKey("d", -1, -2), RegionKey.ofBlock("d", -128, -129));
    }
}
