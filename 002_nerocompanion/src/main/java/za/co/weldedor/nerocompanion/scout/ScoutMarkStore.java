package za.co.weldedor.nerocompanion.scout;

import java.util.List;

import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Retention of the bot's mark ring with a TTL clock: batches replace wholesale, auto-expire after their TTL,
 * and {@link #clear()} drops the ring at once.
 */
public final class ScoutMarkStore {

    /** Ceiling on a received TTL, in ticks. */
    public static final int MAX_TTL_TICKS = 100;

    private List<Payloads.Mark> marks = List.of();
    /**
     * Long.MIN_VALUE makes a fresh store report an empty ring.
     */
    private long expiresAt = Long.MIN_VALUE;

    /** Replaces the ring; an empty batch clears it. Received TTLs are clamped to
     * {@code [0, MAX_TTL_TICKS]} and batches to {@link ScoutMarkSet#MAX_MARKS} marks. */
    public void receive(List<Payloads.Mark> batch, int ttlTicks, long now) {
        // A negative TTL clamps to 0. Since active expires at now >= expiresAt, a zero-TTL batch
        // is already gone on the tick it arrives.
        int ttl = Math.max(0, Math.min(MAX_TTL_TICKS, ttlTicks));
        List<Payloads.Mark> copy = batch.size() > ScoutMarkSet.MAX_MARKS
                ? batch.subList(0, ScoutMarkSet.MAX_MARKS) : batch;
        // The copy is detached from the caller's list, so later edits to the batch do not change
        // the ring.
        this.marks = List.copyOf(copy);
        this.expiresAt = now + ttl;
    }

    /** The live ring — empty once expired. */
    public List<Payloads.Mark> active(long now) {
        if (now >= expiresAt) {
            marks = List.of();
            return marks;
        }
        return marks;
    }

    /** Immediate drop. */
    public void clear() {
        marks = List.of();
        expiresAt = Long.MIN_VALUE;
    }
}
