package za.co.weldedor.nerocompanion.mining;

/**
 * Detect-and-report for a mining runner that stops making progress. Pure and Minecraft-free so the logic is testable.
 *
 * <p>Two consecutive no-path observations, or six observations with neither a distance gain nor movement, resolve to
 * stuck.
 */
public final class StuckTracker {
    public static final int NO_PATH_LIMIT = 2;
    public static final int NO_PROGRESS_LIMIT = 6;
    public static final int GIVE_UP_AFTER = 8;
    private static final double PROGRESS = 0.5;

    /**
     * MAX_VALUE makes the first finite distance count as a gain, so noProgress starts at 0.
     */
    private double bestDistance = Double.MAX_VALUE;
    private int noPath;
    private int noProgress;
    private int unreachableInARow;

    /**
     * unreachableInARow is left as is; only reached() clears it.
     */
    public void reset() {
        bestDistance = Double.MAX_VALUE;
        noPath = 0;
        noProgress = 0;
    }

    /**
     * Feed one observation: whether a path exists, the current distance to the goal and the distance moved since the
     * last one. Returns {@code true} once stuck.
     */
    public boolean check(boolean pathFound, double distance, double movedSinceLast) {
        noPath = pathFound ? 0 : noPath + 1;
        // Progress means beating the best distance by more than 0.5, or moving more than 0.5.
        // Example: best 10.0, now 9.6, moved 0.2 counts as no progress.
        if (distance < bestDistance - PROGRESS || movedSinceLast > PROGRESS) {
            noProgress = 0;
        } else {
            noProgress++;
        }
        bestDistance = Math.min(bestDistance, distance);
        // This is not latched. A found path clears noPath, but noProgress keeps climbing until
        // there is progress or a reset.
        return noPath >= NO_PATH_LIMIT || noProgress >= NO_PROGRESS_LIMIT;
    }

    /**
     * Report an unreachable target; {@code true} once the bot should give up wandering to it.
     */
    public boolean unreachable() {
        unreachableInARow++;
        // True from the eighth consecutive report onward until reached() is called.
        return unreachableInARow >= GIVE_UP_AFTER;
    }

    /** The target was reachable; reset the give-up counter. */
    public void reached() {
        unreachableInARow = 0;
    }

    public int unreachableInARow() {
        return unreachableInARow;
    }
}
