package za.co.weldedor.nerocompanion.client.screen;

/**
 * Geometry of the radial wheel, with no game draw state on it.
 */
public final class RadialLayout {

    /**
     * Pick results: NONE and HUB are negative, wedges are 0 to 7, and RECALL is 8. Callers test "<
     * 0" to mean hub or nothing.
     */
    public static final int NONE = -2;
    public static final int HUB = -1;
    public static final int RECALL = 8;

    /** Radius of the wheel, in pixels. */
    public static final int OUTER = 40;

    /** Inside this the mouse is over the hub. */
    public static final int INNER = 10;

    /** How far the mouse must move from where it started before it counts as moved. */
    public static final int MOVE_PX = 4;

    /** Distance below the centre of the hint line. */
    public static final int LINE_Y = 52;

    public static final int PILL_X = -56;
    public static final int PILL_Y = 64;
    public static final int PILL_W = 112;
    public static final int PILL_H = 14;

    /** Room kept above the centre. */
    static final int ABOVE = 68;

    /** The whole of the recall pill below the centre. */
    static final int BELOW = 78;

    /** The bottom strip the centre is kept clear of. */
    static final int BOTTOM_CLEAR = 62;

    /** What an input event leads to. */
    public enum Action {
        CONFIRM,
        CLOSE,
        STAY_OPEN
    }

    private RadialLayout() {
    }

    /**
     * The wheel's centre for a screen height: the middle, pulled up to keep the
     * bottom strip clear, but never less than {@link #ABOVE} from the top.
     */
    public static int centreY(final int height) {
        // Example: height 480 gives min(240, 340) = 240. Height 240 gives min(120, 100) = 100.
        // Height 200 gives 60, raised to 68.
        return Math.max(ABOVE, Math.min(height / 2, height - BOTTOM_CLEAR - BELOW));
    }

    /** {@code deltaX} and {@code deltaY} are taken from the point the wheel opened at. */
    public static boolean movedOff(final double deltaX, final double deltaY) {
        return Math.abs(deltaX) >= MOVE_PX || Math.abs(deltaY) >= MOVE_PX;
    }

    /**
     * The target at an offset from the centre, or {@link #NONE} while the mouse
     * has neither moved nor clicked.
     *
     * @param previous the target already held; far outside the wheel a wedge is
     *                 only picked while one is held
     */
    public static int pick(final double deltaX, final double deltaY,
                           final boolean onWheel, final boolean pressed, final int previous) {
        // Until the mouse has moved or a button is pressed, nothing is picked, whatever lies under
        // the cursor at open.
        if (!onWheel && !pressed) {
            return NONE;
        }
        // The pill lies 64 to 77 px below the centre, outside the wheel. It is tested before any
        // distance rule so it is always reachable.
        if (deltaX >= RECALL_PILL_X0 && deltaY >= PILL_Y
                && deltaX < RECALL_PILL_X1 && deltaY < RECALL_PILL_Y1) {
            return RECALL;
        }
        final double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        if (dist < INNER) {
            return onWheel || pressed ? HUB : NONE;
        }
        // Beyond 70 px, a wedge is picked only when one is already held. Hub, nothing or recall
        // held gives NONE.
        if (dist > OUTER + 30 && previous < 0) {
            return NONE;
        }
        // atan2(dx, -dy) puts 0 degrees straight up and increases clockwise, because screen y
        // grows downward.
        final double angle = Math.toDegrees(Math.atan2(deltaX, -deltaY));
        final double positive = angle < 0 ? angle + 360 : angle;
        // The 22.5 offset centres each 45-degree wedge on its direction, and % 8 folds 337.5 and
        // above back into wedge 0. Example: dx = 20, dy = 0 gives 90 degrees, and floor(112.5 /
        // 45) = 2.
        return (int) Math.floor((positive + 22.5) / 45) % 8;
    }

    private static final int RECALL_PILL_X0 = PILL_X;
    private static final int RECALL_PILL_X1 = PILL_X + PILL_W;
    private static final int RECALL_PILL_Y1 = PILL_Y + PILL_H;

    /** A click closes when nothing is picked and confirms otherwise. */
    public static Action onClick(final int picked) {
        return picked == NONE ? Action.CLOSE : Action.CONFIRM;
    }

    /**
     * A release of the use button leaves the wheel open when nothing is picked
     * and confirms otherwise.
     */
    public static Action onUseRelease(final int picked) {
        return picked == NONE ? Action.STAY_OPEN : Action.CONFIRM;
    }
}
