package za.co.weldedor.nerocompanion.client.gui;

/**
 * The panel's number grammar.
 *
 * FE values get thin-space digit grouping. Durations are returned as
 * translation keys plus arguments, so the phrase and its order live in
 * a lang file.
 */
public final class UiFormat {

    /** Thin space between FE digit groups. */
    public static final char THIN_SPACE = '\u2009';

    private UiFormat() {}

    /** FE with thin-space grouping every three digits. */
    public static String fe(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder out = new StringBuilder();
        // Right-align the grouping, then pin the leading group.
        int lead = digits.length() % 3;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) out.append(THIN_SPACE);
            out.append(digits.charAt(i));
        }
        // The sign goes back on after grouping, so it never sits inside a group.
        return value < 0 ? "-" + out : out.toString();
    }

    /**
     * A span in minutes as translatable parts: a key under
     * {@code gui.nerocompanion.time} plus its args.
     */
    public record Duration(String key, Object[] args) {}

    /**
     * The duration parts for a span: {@code under_minute} below one
     * minute, otherwise rounded minutes as {@code min}, or hours and
     * minutes as {@code hours} from sixty minutes on.
     */
    public static Duration duration(double minutes) {
        if (minutes < 1.0) return new Duration("gui.nerocompanion.time.under_minute", new Object[0]);
        // Rounding happens before the hour check, so 59.6 becomes 60 and reads as 1 hour 0
        // minutes.
        long rounded = Math.round(minutes);
        if (rounded >= 60) {
            return new Duration("gui.nerocompanion.time.hours", new Object[] { rounded / 60, rounded % 60 });
        }
        return new Duration("gui.nerocompanion.time.min", new Object[] { rounded });
    }

    /** A same-geometry fill width: {@code pct} 0..100 mapped onto {@code innerWidth}. */
    public static int fill(int pct, int innerWidth) {
        // Out-of-range pct is clamped. Example: pct 50 with innerWidth 37 gives 18.5, which rounds
        // to 19.
        int clamped = Math.max(0, Math.min(100, pct));
        return (int) Math.round(clamped / 100.0 * innerWidth);
    }
}
