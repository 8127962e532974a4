package za.co.weldedor.nerocompanion.personality;

import java.util.Locale;

/**
 * The overlay's emote set, laid out in an atlas of 8 columns x 4 rows in declaration order, so
 * the atlas position derives from the ordinal.
 */
public enum Emote {
    /**
     * The declaration order fixes each atlas cell. The 32 constants fill 8x4 exactly, so inserting
     * or reordering moves sprites, and a 33rd would land on a row 4 outside the atlas.
     */
    HEART,
    ZZ,
    QUESTION,
    EXCLAIM,
    ORE,
    DANGER,
    BOLT,
    WRENCH,
    NOTE,
    SWEAT,
    STAR,
    PUFF,
    SPIRAL,
    EYE,
    SPARKLE,
    BOX,
    PICK,
    SHIELD,
    TARGET,
    LEAF,
    DOTS,
    TICK,
    CROSS,
    HOME,
    BALL,
    EGG,
    HAT,
    SUN,
    MOON,
    BLUSH,
    HOURGLASS,
    WAVE;

    /** Atlas columns. */
    public static final int COLUMNS = 8;

    /** Atlas rows. */
    public static final int ROWS = 4;

    /** Lower-case name of the emote. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The atlas column this emote occupies. */
    public int column() {
        // TICK has ordinal 21, so it sits at column 5, row 2.
        return ordinal() % COLUMNS;
    }

    /** The atlas row this emote occupies. */
    public int row() {
        return ordinal() / COLUMNS;
    }
}
