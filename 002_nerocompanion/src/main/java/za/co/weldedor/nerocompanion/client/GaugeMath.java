package za.co.weldedor.nerocompanion.client;

import java.util.Locale;

/**
 * Pure math behind the gauges, rate readouts and tooltips — no Minecraft classes.
 */
public final class GaugeMath {
    public static final int TICKS_PER_SECOND = 20;

    private GaugeMath() {
    }

    // --- number formatting -------------------------------------------------

    /** Exact thousands-grouped value. */
    public static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** Compact magnitude for the gauge readouts (1.2M, 340k, 950). */
    public static String compact(long value) {
        if (value == Long.MIN_VALUE) return "-" + compact(Long.MAX_VALUE); // Math.abs overflow guard
        long a = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        if (a < 1_000) return sign + a;
        String[] suffix = {"k", "M", "G", "T", "P", "E"};
        double v = a;
        int s = -1;
        // Example: 1,234,567 divides twice to 1.234567 with s = 1, giving "1.2M". Past "E" the
        // loop stops and the value stays in E.
        while (v >= 1_000 && s < suffix.length - 1) {
            v /= 1_000;
            s++;
        }
        // rounding 999.97k would print 1000k — roll over to the next magnitude instead
        if (v >= 999.95 && s < suffix.length - 1) {
            v /= 1_000;
            s++;
        }
        // One decimal under 100, none above: 12,340 gives "12.3k", 340,200 gives "340k". Example
        // of the rollover: 999,960 becomes 0.99996 and prints "1M", since decimal() drops ".0".
        return sign + decimal(v, v < 100 ? 1 : 0) + suffix[s];
    }

    /** Signed compact rate; magnitudes below 0.05 (and NaN or infinite rates) read "0". */
    public static String signedRate(double perTick) {
        if (Double.isNaN(perTick) || Double.isInfinite(perTick)) return "0";
        double a = Math.abs(perTick);
        if (a < 0.05) return "0";
        String body;
        if (a < 10) body = decimal(a, 1);
        else if (a < 1_000) body = Long.toString(Math.round(a));
        else body = compact(Math.round(a));
        // body is always unsigned; the sign comes from perTick, and the zero cases returned "0"
        // above.
        return (perTick > 0 ? "+" : "-") + body;
    }

    /** Unsigned compact rate. */
    public static String rate(double perTick) {
        // With the argument made positive, the result is either "0" or carries a "+", which is
        // stripped.
        String signed = signedRate(Math.abs(perTick));
        return signed.startsWith("+") ? signed.substring(1) : signed;
    }

    /** 0..100 for the gauge bars, clamped. */
    public static int percent(long amount, long capacity) {
        if (capacity <= 0) return 0;
        // Negative amounts read 0. The product is computed in double, so amount * 100 cannot
        // overflow a long. Example: 1 of 3 gives 33.
        long p = Math.round(Math.max(0, amount) * 100.0 / capacity);
        return (int) Math.max(0, Math.min(100, p));
    }

    /** A permille (0..1000, clamped) put back on the scale of the given capacity. */
    public static long fromPermille(int permille, long capacity) {
        if (capacity <= 0) return 0;
        int p = Math.max(0, Math.min(1000, permille));
        // Example: permille 500 of capacity 12,000 gives 6,000.
        return Math.round(capacity * (p / 1000.0));
    }

    /** An amount in mB as a count of units of the given size; 0 for a non-positive unit size. */
    public static double units(long mbPerTick, int feToMb) {
        return feToMb <= 0 ? 0 : mbPerTick / (double) feToMb;
    }

    /** Unit counts: compact at 1,000+, one decimal below. */
    public static String unitCount(double units) {
        if (units < 0) return "-" + unitCount(-units);
        if (units >= 1_000) return compact(Math.round(units));
        double rounded = Math.round(units * 10.0) / 10.0;
        // A whole value drops its decimal: 2.96 rounds to 3.0 and prints "3", while 2.34 prints
        // "2.3".
        return decimal(rounded, rounded == Math.rint(rounded) ? 0 : 1);
    }

    // --- estimates ---------------------------------------------------------

    /**
     * Ticks until the buffer fills (positive rate) or empties (negative rate), from a 0..1000
     * permille. -1 = no estimate, for a NaN or vanishing rate.
     */
    public static long ticksRemaining(int permille, double perTick) {
        if (Double.isNaN(perTick) || Math.abs(perTick) < 1.0e-6) return -1;
        int p = Math.max(0, Math.min(1000, permille));
        // perTick is in permille per tick. Example: permille 750 rising at 5 per tick leaves 250 /
        // 5 = 50 ticks.
        double ticks = perTick > 0 ? (1000 - p) / perTick : p / -perTick;
        return (long) Math.ceil(ticks);
    }

    /** Human time span: "8s" (one decimal under ten seconds), "3m 20s", "2h 05m". Negative renders "?". */
    public static String duration(long ticks) {
        if (ticks < 0) return "?";
        double seconds = ticks / 20.0;
        // Rounds up to a tenth, with a 0.1s floor so a span never reads "0s". 45 ticks gives
        // "2.3s", and 40 ticks gives "2s".
        if (seconds < 10.0) return decimal(Math.max(0.1, Math.ceil(seconds * 10.0) / 10.0), 1) + "s";
        long s = (long) Math.ceil(seconds);
        if (s < 60) return s + "s";
        if (s < 3600) return String.format(Locale.ROOT, "%dm %02ds", s / 60, s % 60);
        // Minutes are truncated, not rounded: 7,530 s gives "2h 05m".
        return String.format(Locale.ROOT, "%dh %02dm", s / 3600, (s % 3600) / 60);
    }

    /**
     * Sign of a rate against a deadband: +1 climbing, -1 draining, 0 settled (within the band).
     */
    public static int trend(double rate, double deadband) {
        // Only the deadband's magnitude counts, and a rate equal to it counts as settled.
        if (Double.isNaN(rate) || Math.abs(rate) <= Math.abs(deadband)) return 0;
        return rate > 0 ? 1 : -1;
    }

    /** A long clamped to the int range. */
    public static int clampInt(long v) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }

    // --- rate window -------------------------------------------------------

    /**
     * A rolling window of (tick, value) samples for live rates: about one second of history, at
     * least two samples. A counter that jumps by more than {@code jumpReset} between samples is
     * treated as a reset and clears the window, so the next sample opens a fresh history.
     */
    public static final class RateWindow {
        public static final int WINDOW_TICKS = 20;
        /** A gap this long between samples (or time going backwards) starts a fresh history. */
        public static final int GAP_TICKS = 40;
        /**
         * One slot more than WINDOW_TICKS, so samples taken every tick can span the full 20 ticks.
         */
        private final long[] ticks = new long[WINDOW_TICKS + 1];
        private final long[] values = new long[WINDOW_TICKS + 1];
        private final long jumpReset;
        private int head;
        private int size;

        public RateWindow() {
            this(Long.MAX_VALUE);
        }

        public RateWindow(long jumpReset) {
            this.jumpReset = jumpReset <= 0 ? Long.MAX_VALUE : jumpReset;
        }

        public void sample(long tick, long value) {
            if (size > 0) {
                int last = Math.floorMod(head - 1, ticks.length);
                if (tick == ticks[last]) return; // same tick re-sent: keep the first value
                long delta = value - values[last];
                // The reset happens before the store, so the current sample becomes the first of
                // the fresh history.
                if (tick < ticks[last] || tick - ticks[last] >= GAP_TICKS
                        || (jumpReset != Long.MAX_VALUE && Math.abs(delta) > jumpReset)) {
                    reset();
                }
            }
            ticks[head] = tick;
            values[head] = value;
            head = (head + 1) % ticks.length;
            size = Math.min(ticks.length, size + 1);
            // keep about WINDOW_TICKS of history (and always at least two samples)
            while (size > 2 && tick - ticks[oldestIndex()] > WINDOW_TICKS) size--;
        }

        public void reset() {
            size = 0;
            head = 0;
        }

        public int size() {
            return size;
        }

        /** Tick span covered by the window. */
        public long span() {
            if (size < 2) return 0;
            return ticks[Math.floorMod(head - 1, ticks.length)] - ticks[oldestIndex()];
        }

        /** Value change per tick across the window; 0 with fewer than two samples. */
        public double perTick() {
            long span = span();
            if (span <= 0) return 0;
            long newest = values[Math.floorMod(head - 1, ticks.length)];
            long oldest = values[oldestIndex()];
            // Example: values 100 then 140 over a 20-tick span give 2.0 per tick, or 40 per
            // second.
            return (newest - oldest) / (double) span;
        }

        public double perSecond() {
            return perTick() * TICKS_PER_SECOND;
        }

        private int oldestIndex() {
            // floorMod keeps the index in range after head wraps below size.
            return Math.floorMod(head - size, ticks.length);
        }
    }

    private static String decimal(double v, int digits) {
        String s = String.format(Locale.ROOT, "%." + digits + "f", v);
        if (digits > 0 && s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return s;
    }
}
