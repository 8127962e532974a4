package za.co.weldedor.nerocompanion.scout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Mark selection for the scan ring: while ore is present the nearest hostiles claim half of the budget and
 * ore takes what follows, with remaining hostiles filling any leftover slots. Pure and bounded.
 */
public final class ScoutMarkSet {

    /** Search radius of a full ring, in blocks. */
    public static final int RADIUS = 16;

    /** Runtime cap on marks (larger configured caps clamp to this). */
    public static final int MAX_MARKS = 32;

    /** Default mark lifetime in ticks. */
    public static final int TTL_TICKS = 40;

    /** Rebuild cadence in ticks. */
    public static final int REBUILD_TICKS = 10;

    /** A candidate for ring selection with its squared distance from the bot. */
    public record Candidate(BlockPos pos, int kind, double distanceSq) {}

    private ScoutMarkSet() {}

    /**
     * Selects up to {@link #MAX_MARKS} marks from the raw hostile and ore candidate lists, each list taken
     * nearest first. Dedups by block position and drops anything beyond {@code radius}.
     */
    public static List<Payloads.Mark> build(List<Candidate> hostiles, List<Candidate> ores, double radius) {
        return build(hostiles, ores, radius, MAX_MARKS);
    }

    /** Builds a ring bounded by {@code max}, clamped to {@code [0, MAX_MARKS]}. */
    public static List<Payloads.Mark> build(List<Candidate> hostiles, List<Candidate> ores,
            double radius, int max) {
        // A negative max gives an empty ring; anything over 32 is cut to 32.
        int cap = Math.max(0, Math.min(MAX_MARKS, max));
        double limit = radius * radius;
        List<Candidate> h = sorted(hostiles, limit);
        List<Candidate> o = sorted(ores, limit);
        // With ore present, hostiles first get half the cap; ores then fill, and remaining hostiles take what is left.
        List<Payloads.Mark> out = new ArrayList<>(Math.min(cap, h.size() + o.size()));
        Set<BlockPos> seen = new HashSet<>();
        // Without ore, hostiles get the whole cap. With ore and cap 32, up to 16 hostiles go
        // first, then ores, then further hostiles if room is left. An odd cap rounds the hostile
        // half down: cap 5 gives 2.
        int hostileBudget = o.isEmpty() ? cap : (cap / 2);
        int hi = 0;
        while (hi < h.size() && out.size() < hostileBudget) {
            add(out, seen, h.get(hi), cap);
            hi++;
        }
        for (Candidate c : o) {
            add(out, seen, c, cap);
        }
        while (hi < h.size()) {
            add(out, seen, h.get(hi), cap);
            hi++;
        }
        return List.copyOf(out);
    }

    private static List<Candidate> sorted(List<Candidate> in, double limit) {
        List<Candidate> list = new ArrayList<>();
        for (Candidate c : in) {
            // Null entries are dropped and the radius boundary is inclusive. List.sort is stable,
            // so equal distances keep input order.
            if (c != null && c.distanceSq() <= limit) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingDouble(Candidate::distanceSq));
        return list;
    }

    private static void add(List<Payloads.Mark> out, Set<BlockPos> seen, Candidate c, int cap) {
        if (out.size() >= cap) {
            return;
        }
        // Dedup is by position, so an ore and a hostile on the same block give one mark, taken
        // from whichever list is added first.
        if (seen.add(c.pos().immutable())) {
            out.add(new Payloads.Mark(c.pos().immutable(), c.kind()));
        }
    }
}
