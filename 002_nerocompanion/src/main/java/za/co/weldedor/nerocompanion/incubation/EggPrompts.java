package za.co.weldedor.nerocompanion.incubation;

/**
 * The pure core of the interact-twice-to-commit confirmation gate for incubators.
 */
public final class EggPrompts {
    /** How long a first placement stays confirmable — see {@link #confirms}. */
    public static final int CONFIRM_TICKS = 60;

    private EggPrompts() {}

    /**
     * Whether a placement at {@code now} confirms a pending prompt.
     *
     * Both conditions are required:
     *  - {@code prevAt} is the position of the remembered prompt and must equal {@code at};
     *  - {@code now} must be no earlier than {@code prevTime} and at most
     *    {@link #CONFIRM_TICKS} game ticks after it.
     */
    public static boolean confirms(Object prevAt, long prevTime, Object at, long now) {
        // A null prevAt means no prompt is pending. A now earlier than prevTime never confirms.
        // For example, a prompt at tick 100 confirms at ticks 100 through 160 inclusive.
        return prevAt != null
                && prevAt.equals(at)
                && now >= prevTime
                && now - prevTime <= CONFIRM_TICKS;
    }
}
