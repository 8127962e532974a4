package za.co.weldedor.nerocompanion.budget;

import java.util.concurrent.atomic.AtomicLong;

/**
 * /companion budget profiler.
 *
 * <p>Measures the tick cost spent in companion spans and publishes a rolling report.
 *
 * <p>Threading: {@link #start()}/{@link #stop(long)} may run on whichever thread services a
 * companion, so the window accumulators are lock-free atomics.
 * {@link #endServerTick()} is called once per server tick and publishes a rolling report, so the
 * dump reflects a warm window, not boot.
 */
public final class BudgetProbe {
    /** Window length: publish a report every N ticks (≈5 s at 20 TPS). */
    public static final int WINDOW_TICKS = 100;

    private static final AtomicLong WINDOW_NANOS = new AtomicLong();
    private static final AtomicLong WINDOW_SAMPLES = new AtomicLong();
    private static final AtomicLong WINDOW_TICKS_SEEN = new AtomicLong();
    /**
     * The field is volatile so a reader on another thread sees the whole new Report once it is
     * published. It reads all zeros until the first window closes.
     */
    private static volatile Report last = new Report(0, 0, 0);

    private BudgetProbe() {
    }

    /** Begin a timed span; pass the result to {@link #stop(long)}. */
    public static long start() {
        return System.nanoTime();
    }

    /** End a span and fold it into the current window. */
    public static void stop(long startNanos) {
        // This is a monotonic nanoTime difference, not wall-clock time, so clock changes cannot
        // make a span negative.
        WINDOW_NANOS.addAndGet(System.nanoTime() - startNanos);
        WINDOW_SAMPLES.incrementAndGet();
    }

    /**
     * Called once per server tick. Publishes a report every {@link #WINDOW_TICKS} ticks and
     * resets the window.
     */
    public static void endServerTick() {
        // The counter reaches WINDOW_TICKS on the 100th call, so calls 1 to 99 of each window
        // return here and only the 100th publishes.
        if (WINDOW_TICKS_SEEN.incrementAndGet() < WINDOW_TICKS) return;
        long ticks = WINDOW_TICKS_SEEN.getAndSet(0);
        long nanos = WINDOW_NANOS.getAndSet(0);
        long samples = WINDOW_SAMPLES.getAndSet(0);
        // For example, 250,000,000 ns over 100 ticks gives 2.5 ms per tick. Dividing by the ticks
        // actually counted keeps the mean right whatever that count is.
        last = new Report(nanos / 1e6 / ticks, samples, ticks);
    }

    /** Most recently published window; zeroed Report until one window has closed. */
    public static Report lastReport() {
        return last;
    }

    /**
     * @param totalMsPerTick mean ms spent in measured spans, per server tick
     * @param companionTicks number of measured spans in the window
     * @param serverTicks    ticks covered by the window
     */
    public record Report(double totalMsPerTick, long companionTicks, long serverTicks) {
        /** Mean ms per measured span — the per-companion cost to watch. */
        public double msPerCompanionTick() {
            // This rebuilds total ms (mean × ticks) and spreads it over the spans: 2.5 ms × 100
            // ticks / 50 spans = 5 ms per span. With zero spans it reads 0 rather than dividing by
            // zero.
            return companionTicks == 0 ? 0 : totalMsPerTick * serverTicks / companionTicks;
        }
    }
}
