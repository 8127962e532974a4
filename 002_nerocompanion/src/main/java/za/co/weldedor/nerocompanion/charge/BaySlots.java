package za.co.weldedor.nerocompanion.charge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;

/**
 * The charging-bay's companion slots — a pure capped-4-slot container.
 * At most one record per companionId; an index is stable for fast entity↔slot lookups.
 * <p>
 * Park/unpark rules: anyone may PARK; only the OWNER may UNPARK (see {@link #mayUnpark}).
 */
public final class BaySlots {

    /**
     * Tied to ChargeMath.BAY_SLOTS, so the bay's slot count and the bay plan always agree.
     */
    public static final int SIZE = ChargeMath.BAY_SLOTS;

    /** (int slot index, CompanionRecord) — an explicit slot map, so each record keeps its slot. */
    private record Slot(int index, CompanionRecord record) {
        /**
         * intRange rejects any index outside 0..SIZE-1 while decoding, so fromSlots can index the
         * array without its own bounds check.
         */
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, SIZE - 1).fieldOf("slot").forGetter(Slot::index),
                CompanionRecord.CODEC.fieldOf("companion").forGetter(Slot::record)).apply(i, Slot::new));
    }

    /**
     * Only occupied slots are saved, each with its index, so gaps left by unpark survive a save
     * and load.
     */
    public static final Codec<BaySlots> CODEC = Slot.CODEC.listOf().xmap(BaySlots::fromSlots, BaySlots::toSlots);

    private final CompanionRecord[] slots = new CompanionRecord[SIZE];

    private static BaySlots fromSlots(List<Slot> list) {
        BaySlots b = new BaySlots();
        for (Slot s : list) {
            if (b.slots[s.index()] != null) continue;          // duplicate index: keep the first
            if (b.indexOf(s.record().companionId()) >= 0) continue; // duplicate id: keep the first
            b.slots[s.index()] = s.record();
        }
        return b;
    }

    private List<Slot> toSlots() {
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < SIZE; i++) if (slots[i] != null) out.add(new Slot(i, slots[i]));
        return out;
    }

    public Optional<CompanionRecord> get(int index) {
        if (index < 0 || index >= SIZE) return Optional.empty();
        return Optional.ofNullable(slots[index]);
    }

    /**
     * Returns -1 when absent; park, unpark and the decoder depend on that as their "not here"
     * signal.
     */
    public int indexOf(UUID companionId) {
        for (int i = 0; i < SIZE; i++) {
            if (slots[i] != null && slots[i].companionId().equals(companionId)) return i;
        }
        return -1;
    }

    public int occupied() {
        int n = 0;
        for (CompanionRecord r : slots) if (r != null) n++;
        return n;
    }

    public boolean isFull() {
        return occupied() >= SIZE;
    }

    /** Host a companion. Returns the slot index, or -1 if the bay is full or the companion is already docked. */
    public int park(CompanionRecord record) {
        // Checked before looking for a free slot, so one companion can never hold two slots.
        if (indexOf(record.companionId()) >= 0) return -1;     // already in a slot
        // Takes the lowest free index, which refills gaps left by unpark before later slots.
        for (int i = 0; i < SIZE; i++) {
            if (slots[i] == null) {
                slots[i] = record;
                return i;
            }
        }
        return -1; // full
    }

    /** Remove a companion from the bay. Empty if it wasn't docked here. */
    public Optional<CompanionRecord> unpark(UUID companionId) {
        int i = indexOf(companionId);
        if (i < 0) return Optional.empty();
        CompanionRecord r = slots[i];
        // Only this slot is cleared; other residents keep their indices.
        slots[i] = null;
        return Optional.of(r);
    }

    /** Overwrite the record in a slot with an updated copy of the same companion. No-op for an empty slot. */
    public void set(int index, CompanionRecord record) {
        if (index < 0 || index >= SIZE || slots[index] == null) return;
        // Keeps the one-record-per-companionId rule that park and the decoder also enforce.
        if (!slots[index].companionId().equals(record.companionId())) return; // can't swap identities in-slot
        slots[index] = record;
    }

    /** Eject every resident, emptying all slots. */
    public List<CompanionRecord> drain() {
        List<CompanionRecord> out = new ArrayList<>();
        for (int i = 0; i < SIZE; i++) {
            if (slots[i] != null) {
                out.add(slots[i]);
                slots[i] = null;
            }
        }
        return out;
    }

    /**
     * The ownership rule, kept separate from slot capacity so callers can distinguish
     * "not yours" from "bay full". True only when the record has an owner and it is {@code player}.
     */
    public static boolean mayUnpark(CompanionRecord record, UUID player) {
        // An unowned record can never be unparked, and a null player is always refused.
        return player != null && !CompanionRecord.NO_OWNER.equals(record.ownerId())
                && record.ownerId().equals(player);
    }

    /** A copy of {@code r} with a new energy value — records are immutable, so the bay swaps whole records. */
    public static CompanionRecord withEnergy(CompanionRecord r, long energyFe) {
        // Every CompanionRecord component must be passed in order; a new component has to be added
        // here too.
        return new CompanionRecord(r.schema(), r.companionId(), r.ownerId(), r.type(), r.mode(),
                energyFe, r.chips(), r.bondPoints(), r.name(), r.skin(), r.hat(), r.personalitySeed(),
                r.home(), r.jobData(), r.health());
    }
}
