package za.co.weldedor.nerocompanion.job;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import za.co.weldedor.nerocompanion.entity.HomePos;

/**
 * Shared job-contract NBT vocabulary: the discriminated {@code job_type} /
 * {@code job} body, the {@code bound} anchor, and the {@code cargo} hold.
 *
 * <p>The keys below are written into the entity's {@code CompoundTag} and
 * persisted to disk, so their string values must not change without a
 * save migration.
 */
public final class JobData {

    /** Job-contract type id ({@code job_type}). */
    public static final String KEY_JOB_TYPE = "job_type";

    /** Job-contract body ({@code job}). */
    public static final String KEY_JOB = "job";

    /** Optional job anchor ({@code bound}). */
    public static final String KEY_BOUND = "bound";

    /** Slot-keyed cargo mirror ({@code cargo}). */
    public static final String KEY_CARGO = "cargo";

    /** Upper bound (exclusive) on a persisted cargo slot index. */
    public static final int MAX_CARGO_INDEX = 256;

    private JobData() {
    }

    /**
     * Reads the persisted {@code bound} anchor. A present-but-unreadable tag
     * yields empty.
     */
    public static Optional<HomePos> readBound(CompoundTag jobData) {
        Tag tag = jobData.get(KEY_BOUND);
        if (tag == null) {
            return Optional.empty();
        }
        // A bound tag that fails HomePos.CODEC reads as empty rather than raising an error, so a
        // corrupt anchor behaves as no anchor.
        return HomePos.CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    /** Persists (or clears) the {@code bound} anchor on the UNWRAPPED {@code jobData}. */
    public static void writeBound(CompoundTag jobData, Optional<HomePos> bound) {
        jobData.remove(KEY_BOUND);
        // An empty Optional, or a position that fails to encode, leaves the key removed.
        bound.flatMap(pos -> HomePos.CODEC.encodeStart(NbtOps.INSTANCE, pos).result())
                .ifPresent(encoded -> jobData.put(KEY_BOUND, encoded));
    }

    private record Slot<T>(int slot, T stack) {
    }

    /** Slot-keyed cargo codec derived from an item codec: {@code slot} (int) + {@code item}. */
    private static <T> Codec<Slot<T>> slotCodec(Codec<T> stackCodec) {
        // The slot index is stored with each item, so gaps in the hold survive a round trip.
        return RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("slot").forGetter(Slot::slot),
                stackCodec.fieldOf("item").forGetter(Slot::stack)
        ).apply(instance, Slot::new));
    }

    /**
     * Reads the cargo mirror from {@code jobData}, returning a best-effort
     * slot-ordered hold padded with {@code empty}. Entries outside {@code [0,
     * MAX_CARGO_INDEX)} or that fail to decode are ignored; the list grows to
     * the highest kept slot + 1.
     */
    public static <T> List<T> readCargo(CompoundTag jobData, Codec<T> stackCodec, DynamicOps<Tag> ops, T empty) {
        List<T> slots = new ArrayList<>();
        Tag tag = jobData.get(KEY_CARGO);
        if (tag == null) {
            return slots;
        }
        // A cargo tag that is not a list yields no entries and so an empty hold.
        List<Tag> entries = ops.getStream(tag).result().map(stream -> stream.toList()).orElse(List.of());
        Codec<Slot<T>> codec = slotCodec(stackCodec);
        for (Tag entry : entries) {
            Optional<Slot<T>> read = codec.parse(ops, entry).result();
            // The slot bound also caps how far the list can grow. A corrupt index such as
            // 1_000_000 is skipped instead of padding a million entries.
            if (read.isEmpty() || read.get().slot() < 0 || read.get().slot() >= MAX_CARGO_INDEX) {
                continue;
            }
            int index = read.get().slot();
            // Pads with empty up to the index. Entries at slots 0 and 3 give [a, empty, empty, b].
            // A later entry for the same slot overwrites the earlier one.
            while (slots.size() <= index) {
                slots.add(empty);
            }
            slots.set(index, read.get().stack());
        }
        return slots;
    }

    /**
     * Writes (or clears) the cargo mirror on the UNWRAPPED {@code jobData}.
     * Empty and {@code null} slots drop out; nothing is written when no slot
     * holds anything.
     */
    public static <T> void writeCargo(CompoundTag jobData, List<T> slots, Predicate<T> isEmpty,
                                      Codec<T> stackCodec, DynamicOps<Tag> ops) {
        jobData.remove(KEY_CARGO);
        List<Slot<T>> stored = new ArrayList<>();
        // The list position becomes the stored slot, so skipped empty slots come back as padding
        // in readCargo.
        for (int i = 0; i < slots.size(); i++) {
            T stack = slots.get(i);
            if (stack == null || isEmpty.test(stack)) {
                continue;
            }
            stored.add(new Slot<>(i, stack));
        }
        // With nothing held, no cargo key is written at all. readCargo reads that absence as an
        // empty list.
        if (stored.isEmpty()) {
            return;
        }
        // If encoding fails, the cargo key stays removed.
        slotCodec(stackCodec).listOf().encodeStart(ops, stored)
                .result().ifPresent(encoded -> jobData.put(KEY_CARGO, encoded));
    }

    /** Held non-empty items at slot indices {@code >= size}, in slot order. */
    public static <T> List<T> overflow(List<T> slots, int size, Predicate<T> isEmpty) {
        List<T> spill = new ArrayList<>();
        // A negative size counts as 0, so every held item spills. For example, slots [a, empty, b,
        // c] with size 2 give [b, c].
        for (int i = Math.max(0, size); i < slots.size(); i++) {
            T stack = slots.get(i);
            if (stack != null && !isEmpty.test(stack)) {
                spill.add(stack);
            }
        }
        return spill;
    }
}
