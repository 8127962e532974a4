/*
 * Checks that LedgerEntry's NBT codec keeps every field of a ledger entry, including the embedded
 * CompanionRecord, and that it rejects an unknown state or an entry with no record.
 */
package za.co.weldedor.nerocompanion.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;

class LedgerEntryTest {

    private static final CompanionRecord RECORD = CompanionRecord.fresh(
            Identifier.fromNamespaceAndPath("nerocompanion", "carry_bot"), UUID.randomUUID(), CompanionMode.CARRY, 10, 3);

    private static LedgerEntry roundTrip(LedgerEntry entry) {
        return LedgerEntry.CODEC.parse(NbtOps.INSTANCE,
                LedgerEntry.CODEC.encodeStart(NbtOps.INSTANCE, entry).getOrThrow()).getOrThrow();
    }

    @Test
    void entriesRoundTripThroughNbt() {
        HomePos bay = new HomePos(Identifier.withDefaultNamespace("overworld"), new BlockPos(1, -64, -2));
        HomePos at = new HomePos(Identifier.fromNamespaceAndPath("nerospace", "moon"), new BlockPos(-30_000, 300, 7));
        // Fills all three optional positions with extreme coordinates and uses a negative long and
        // a large long, so round-tripping checks that none of them are cut short.
        LedgerEntry parked = new LedgerEntry(RECORD.companionId(), RECORD.ownerId(), LedgerEntry.State.PARKED,
                -9L, Optional.empty(), Optional.of(bay), Optional.of(at), 40, 41, 0, 1_700_000_000_000L, RECORD);
        // The live entry has the optional UUID present and both positions absent, which checks the
        // opposite case of each optional.
        LedgerEntry live = new LedgerEntry(RECORD.companionId(), RECORD.ownerId(), LedgerEntry.State.LIVE,
                0L, Optional.of(UUID.randomUUID()), Optional.empty(), Optional.empty(), 0, 0, 0, 0, RECORD);
        assertEquals(parked, roundTrip(parked));
        assertEquals(live, roundTrip(live));
    }

    @Test
    void anUnknownStateOrAMissingRecordIsRefused() {
        CompoundTag tag = (CompoundTag) LedgerEntry.CODEC.encodeStart(NbtOps.INSTANCE, new LedgerEntry(
                RECORD.companionId(), RECORD.ownerId(), LedgerEntry.State.LOST, 5L, Optional.empty(),
                Optional.empty(), Optional.empty(), 1, 2, 3, 4, RECORD)).getOrThrow();
        // The state is written as a lowercase string.
        assertEquals("lost", tag.getStringOr("state", ""));
        tag.putString("state", "stolen");
        assertTrue(LedgerEntry.CODEC.parse(NbtOps.INSTANCE, tag).isError());
        // Setting the state to capsule and removing the record key must also make parsing fail.
        tag.putString("state", "capsule");
        tag.remove("record");
        assertTrue(LedgerEntry.CODEC.parse(NbtOps.INSTANCE, tag).isError());
    }
}
