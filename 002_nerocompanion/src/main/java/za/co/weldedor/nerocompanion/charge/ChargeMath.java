package za.co.weldedor.nerocompanion.charge;

import java.util.ArrayList;
import java.util.List;

/**
 * The companion charging model — every formula as pure static math, shared by the pad,
 * the bay and the crank.
 */
public final class ChargeMath {

    private ChargeMath() {}

    // ---- Tunables ----

    public static final long PAD_BUFFER_FE = 100_000L;
    public static final long PAD_DOCKED_FE_PER_TICK = 400L;
    public static final long PAD_NEARBY_FE_PER_TICK = 100L;
    public static final int PAD_NEARBY_MAX = 4;
    public static final double PAD_NEARBY_RANGE = 3.0;

    public static final long BAY_BUFFER_FE = 200_000L;
    public static final long BAY_FE_PER_TICK = 200L;
    public static final int BAY_SLOTS = 4;

    public static final long CRANK_FE = 60L;
    public static final int CRANK_COOLDOWN_TICKS = 5;           // anti-spam (~4/s)
    public static final float CRANK_EXHAUSTION = 0.05F;         // per press

    /** One charge request: how much FE a companion still needs, whether it's docked, how far. */
    public record Want(long missingFe, boolean docked, double distance) {}

    /**
     * Split the pad's per-tick buffer budget across wanting companions. The first docked one gets priority
     * (up to {@value PAD_DOCKED_FE_PER_TICK}/t, capped by its missing FE); then up to {@value PAD_NEARBY_MAX}
     * nearby companions within {@value PAD_NEARBY_RANGE} blocks, nearest first, at
     * {@value PAD_NEARBY_FE_PER_TICK}/t. Returns FE granted per input index; sum never exceeds the budget.
     */
    public static long[] padPlan(long availableFe, List<Want> wants) {
        long[] out = new long[wants.size()];
        long left = Math.max(0, availableFe);
        int docked = -1;
        // Only the first docked want gets priority. Any later docked ones fall through to the
        // nearby pass.
        for (int i = 0; i < wants.size(); i++) if (wants.get(i).docked()) { docked = i; break; }
        if (docked >= 0) {
            // A negative missingFe counts as 0. Example: 350 FE left and 1000 missing gives 350.
            long give = Math.min(left, Math.min(PAD_DOCKED_FE_PER_TICK, Math.max(0, wants.get(docked).missingFe())));
            out[docked] = give;
            left -= give;
        }
        List<Integer> near = new ArrayList<>();
        for (int i = 0; i < wants.size(); i++) {
            Want w = wants.get(i);
            if (i != docked && w.distance() <= PAD_NEARBY_RANGE && w.missingFe() > 0) near.add(i);
        }
        // List.sort is stable, so companions at equal distance keep their input order.
        near.sort((a, b) -> Double.compare(wants.get(a).distance(), wants.get(b).distance()));
        int served = 0;
        for (int i : near) {
            // PAD_NEARBY_MAX caps how many are served, not how many are in range; an exhausted
            // budget stops early.
            if (served >= PAD_NEARBY_MAX || left <= 0) break;
            // Example: 150 FE left and two nearby wants of 500 give 100 then 50.
            long give = Math.min(left, Math.min(PAD_NEARBY_FE_PER_TICK, wants.get(i).missingFe()));
            out[i] = give;
            left -= give;
            served++;
        }
        return out;
    }

    /**
     * Split the bay's per-tick budget across resident companions in slot order until it runs out.
     * Each gets up to {@value BAY_FE_PER_TICK}/t capped by its missing FE.
     */
    public static long[] bayPlan(long availableFe, long[] missingFe) {
        long[] out = new long[missingFe.length];
        long left = Math.max(0, availableFe);
        // Slot order decides who is served. Example: 500 FE and four wants of 1000 give 200, 200,
        // 100, 0.
        for (int i = 0; i < missingFe.length && left > 0; i++) {
            long give = Math.min(left, Math.min(BAY_FE_PER_TICK, Math.max(0, missingFe[i])));
            out[i] = give;
            left -= give;
        }
        return out;
    }

    /** FE a crank press delivers to one companion (0 when already full). */
    public static long crank(long missingFe) {
        return Math.max(0, Math.min(CRANK_FE, missingFe));
    }

    /** Whether the crank is off cooldown since its last use. */
    public static boolean crankReady(long lastUseGameTime, long gameTime) {
        return gameTime - lastUseGameTime >= CRANK_COOLDOWN_TICKS;
    }

    // ---- Unit conversions at the NeroEnergy/FE boundary ----

    /** FE a NeroEnergy buffer can supply right now. */
    public static long feAvailable(long storedNe, double neToFeRatio) {
        // Floor never reports more FE than is stored. Example: 3 NE at ratio 2.5 gives 7 FE.
        return neToFeRatio <= 0 ? 0 : (long) Math.floor(storedNe * neToFeRatio);
    }

    /** Smallest NeroEnergy amount whose conversion yields at least {@code fe} (ceil). */
    public static long neCost(long fe, double neToFeRatio) {
        // Ceil means the buffer is never charged less than the FE delivered. Example: 7 FE at
        // ratio 2.5 gives 3 NE. A non-positive ratio makes any FE unaffordable.
        return neToFeRatio <= 0 ? Long.MAX_VALUE : (long) Math.ceil(fe / neToFeRatio);
    }

    /** Buffer capacity in stored-form NeroEnergy for an FE buffer size (at least 1). */
    public static int bufferNe(long feBuffer, double neToFeRatio) {
        // A non-positive ratio falls back to 1:1. The result is clamped to int and is at least 1.
        // Example: 100000 FE at ratio 2.5 gives 40000 NE.
        long ne = neToFeRatio <= 0 ? feBuffer : Math.round(feBuffer / neToFeRatio);
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, ne));
    }

    /** Ceil ticks to fill {@code missingFe} at {@code fePerTick} (0 if the rate is not positive). */
    public static long ticksToFull(long missingFe, long fePerTick) {
        // Ceil division. Example: 1001 missing at 200/t gives 6 ticks.
        return fePerTick <= 0 ? 0 : (missingFe + fePerTick - 1) / fePerTick;
    }
}
