package za.co.weldedor.nerocompanion.personality;

import java.util.Locale;

/**
 * The six personality flavours. A companion's trait is derived from its seed.
 */
public enum Trait {
    CURIOUS(0xFF56CCC4),   // peers into nearby block entities - teal
    LOYAL(0xFF58E07A),     // stays close, salutes a watching owner - green
    GRUMPY(0xFFFFB347),    // keeps its distance, suspicious of strangers - amber
    SLEEPY(0xFFB48CFF),    // soft violet
    SHOWOFF(0xFFFF8CCF),   // extra flips, poses under the owner's gaze - pink
    SHY(0xFF7FD7FF);       // trails behind, hides on strangers - pale blue

    /**
     * COUNT must equal the number of constants. fromSeed indexes VALUES with it, so a larger value
     * throws and a smaller one leaves traits unreachable.
     */
    public static final int COUNT = 6;

    private static final Trait[] VALUES = values();

    private final int colour;
    private final String id;

    Trait(int colour) {
        this.colour = colour;
        this.id = name().toLowerCase(Locale.ROOT);
    }

    public String id() {
        return id;
    }

    /** 0xAARRGGBB tint. */
    public int colour() {
        return colour;
    }

    /** Stable trait from a seed. */
    public static Trait fromSeed(long seed) {
        // floorMod keeps negative seeds in range. For example, seed -1 gives 5, which is SHY,
        // while % would give -1.
        return VALUES[Math.floorMod(seed, COUNT)];
    }

    /** Index-safe lookup for synced state; out-of-range degrades to CURIOUS, never throws. */
    public static Trait byIndex(int index) {
        return index >= 0 && index < VALUES.length ? VALUES[index] : CURIOUS;
    }
}
