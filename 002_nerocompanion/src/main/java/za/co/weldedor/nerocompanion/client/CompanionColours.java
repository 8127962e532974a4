/*
 * Holds the fixed ARGB colours used by the client drawing code. Every value has a top byte of
 * 0xFF, so each colour is fully opaque.
 */
package za.co.weldedor.nerocompanion.client;

/** The shared dark + teal opaque palette, as static ARGB constants. */
public final class CompanionColours {

    // Surfaces.
    public static final int PANEL = 0xFF141C26;
    public static final int EDGE = 0xFF2A3A4D;
    public static final int INK = 0xFF05080D;
    public static final int TROUGH = 0xFF0B1119;

    // Text.
    public static final int TITLE = 0xFFE8ECF4;
    public static final int SUBTLE = 0xFF8A93A6;

    // Buttons.
    public static final int BUTTON_BODY = 0xFF0C1E2B;
    public static final int BUTTON_HOVER = 0xFF16344A;
    public static final int BUTTON_EDGE = 0xFF2E4A5A;
    public static final int EDGE_HOT = 0xFF5F8FAD;
    public static final int SELECTED_BODY = 0xFF123042;

    // Disabled controls.
    public static final int DISABLED_BODY = 0xFF12161F;
    public static final int DISABLED_EDGE = 0xFF262B33;
    /**
     * DISABLED_TEXT is close to SUBTLE but not equal to it, so changing one leaves the other as it
     * is.
     */
    public static final int DISABLED_TEXT = 0xFF8A94A2;

    // Actions.
    public static final int PRIMARY_EDGE = 0xFF56CCC4;
    public static final int OK_TEXT = 0xFF7CE08A;
    public static final int DENY_TEXT = 0xFFFF7A7A;

    // Energy colours.
    public static final int ENERGY_HI = 0xFF56CCC4;
    /**
     * ENERGY_HI has the same value as PRIMARY_EDGE and COMPANION_TEAL, and ENERGY_SLEEP has the
     * same value as TEAL_DIM. They are separate constants, so changing one does not change the
     * others.
     */
    public static final int ENERGY_MID = 0xFFFFB347;
    public static final int ENERGY_LOW = 0xFFFF5C5C;
    /**
     * ENERGY_FULL has the same value as OK_GREEN.
     */
    public static final int ENERGY_FULL = 0xFF58E07A;
    public static final int ENERGY_SLEEP = 0xFF2F6C68;

    // Chips.
    public static final int CHIP_STAT = 0xFF7FD7FF;
    /**
     * CHIP_CAP has the same value as ENERGY_MID.
     */
    public static final int CHIP_CAP = 0xFFFFB347;
    public static final int CHIP_COS = 0xFFFF8CCF;

    // Accent: the teal.
    public static final int TEAL_DIM = 0xFF2F6C68;
    public static final int TEAL_BRIGHT = 0xFF9FF5EE;
    public static final int COMPANION_TEAL = 0xFF56CCC4;

    // Status.
    public static final int OK_GREEN = 0xFF58E07A;

    public static final int WHITE = 0xFFFFFFFF;

    /**
     * The class holds only constants, so the private constructor keeps it from being created.
     */
    private CompanionColours() {
    }
}
