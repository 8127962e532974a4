package za.co.weldedor.nerocompanion.ai.repair;

import java.util.List;
import java.util.OptionalInt;

/**
 * Pure, stateless maths for repairing worn gear. Kept free of any {@code net.minecraft}
 * reference so the budget, repair throughput, reach, and most-damaged selection can be
 * tested on a plain JVM.
 */
public final class RepairMath {

    /** FE per durability point. */
    public static final long FE_PER_POINT = 2L;

    /** Durability points restored per repair tick at 1× chip speed. */
    public static final int POINTS_PER_TICK = 2;

    /** Reserve fraction (percent) of capacity the bot never spends. */
    public static final int RESERVE_PERCENT = 10;

    /** Re-scan the owner's gear for the worst slot this often (ticks). */
    public static final int SCAN_INTERVAL = 40;

    /** Base repair reach (blocks), before the chip range bonus. */
    public static final int BASE_RANGE = 6;

    private RepairMath() {
    }

    /** FE a bot must hold back ({@code capacity × percent/100}, rounded up so a tiny
     *  percentage of a big battery still reserves something). */
    public static long reserve(long capacity, int reservePercent) {
        long cap = Math.max(0L, capacity);
        // A negative capacity counts as 0 and the percent is clamped to 0..100, so the reserve is
        // never negative and never above capacity.
        long pct = Math.max(0, Math.min(100, reservePercent));
        // Ceiling division. Capacity 1000 at 10% reserves 100. Capacity 5 at 10% gives (50 + 99) /
        // 100 = 1, not 0.
        return (cap * pct + 99L) / 100L;
    }

    /** FE cost to buy {@code points} durability points. */
    public static long cost(int points) {
        return Math.max(0, points) * FE_PER_POINT;
    }

    /**
     * The number of durability points the bot can pay for this tick, while never spending
     * the reserve, clamped to {@code wanted}.
     */
    public static int affordablePoints(long stored, long capacity, int wanted) {
        if (wanted <= 0) {
            return 0;
        }
        // Example: stored 150 and capacity 1000 give a reserve of 100 and 50 spendable, which is
        // 25 points at 2 FE each, clamped to wanted.
        long spendable = stored - reserve(capacity, RESERVE_PERCENT);
        // This also covers stored already below the reserve, where spendable is negative.
        if (spendable < FE_PER_POINT) {
            return 0;
        }
        return (int) Math.min(wanted, spendable / FE_PER_POINT);
    }

    /** Durability points restored this tick at {@code speedMultiplier} (at least one). */
    public static int pointsPerTick(double speedMultiplier) {
        // Negative multipliers count as zero, and the result floors at 1, so any chip loadout
        // still makes progress.
        return Math.max(1, (int) Math.round(POINTS_PER_TICK * Math.max(0.0, speedMultiplier)));
    }

    /** Effective repair reach for a bot with {@code rangeBonus}. */
    public static int range(int rangeBonus) {
        return BASE_RANGE + Math.max(0, rangeBonus);
    }

    // -- Most-damaged selection (pure, NBT-free) --------------------------------

    /** One candidate equipment/inventory slot, reduced to the ints the targeter needs. */
    public record Slot(int index, boolean damageable, int damage, int maxDamage) {
        /** True if this slot is damage-bearing gear with durability actually worn. */
        boolean repairable() {
            return damageable && maxDamage > 0 && damage > 0;
        }
    }

    /**
     * Pick the worst (most-damaged) slot among {@code slots}, or empty if none needs
     * repair. "Worst" is the highest damage ratio {@code damage/maxDamage}, compared by
     * cross-multiplication (no float division); ties break toward greater absolute
     * damage, then the earlier slot. Durability-less items and undamaged gear are skipped.
     */
    public static OptionalInt mostDamaged(List<Slot> slots) {
        Slot best = null;
        for (Slot s : slots) {
            if (!s.repairable()) {
                continue;
            }
            if (best == null || worse(s, best)) {
                best = s;
            }
        }
        return best == null ? OptionalInt.empty() : OptionalInt.of(best.index());
    }

    /** True if {@code a} is more damaged (per {@link #mostDamaged}'s ordering) than {@code b}. */
    private static boolean worse(Slot a, Slot b) {
        // Cross-multiplying compares ratios exactly, and long avoids int overflow. Example: 30/100
        // vs 10/25 gives 30×25 = 750 < 10×100 = 1000, so the second is worse.
        long lIn = (long) a.damage() * b.maxDamage();
        long lOut = (long) b.damage() * a.maxDamage();
        if (lIn != lOut) {
            return lIn > lOut;
        }
        // Strict > keeps the earlier slot on a full tie, because slots are visited in list order.
        return a.damage() > b.damage();
    }
}
