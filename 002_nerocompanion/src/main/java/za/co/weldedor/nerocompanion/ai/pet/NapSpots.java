package za.co.weldedor.nerocompanion.ai.pet;

import java.util.function.IntPredicate;

/**
 * Where a pet naps, as pure logic (no Minecraft objects). {@link PetNapGoal} resolves each input from the
 * world and calls these.
 * <p>
 * Against a <em>companion bay</em> the pet rests on a free tile {@link #firstFree beside} the bay, never on top.
 * On a <em>charging pad</em> ({@link Source#HOME_PAD}/{@link Source#LAST_PAD}) it rests on the block above the pad.
 */
public final class NapSpots {

    /** Why a spot was chosen — telling the goal where to bed. */
    public enum Source {
        /** The pet's home is a usable charging pad: rest on the block above it. */
        HOME_PAD,
        /** The pad it last napped on is usable: rest on the block above it. */
        LAST_PAD,
        /** The home is a companion bay: rest on a free tile beside it. */
        BESIDE_BAY,
        /** No nap spot. */
        NONE
    }

    private NapSpots() {}

    /**
     * Picks the nap spot type for a pet.
     *
     * @param homeIsPad   the pet's home is a charging pad
     * @param lastPadUsable its remembered pad sits intact near the pet
     * @param homeIsBay   its home is a companion bay
     */
    public static Source choose(boolean homeIsPad, boolean lastPadUsable, boolean homeIsBay) {
        // Order is the priority: home pad, then last pad, then bay. Later flags are ignored once
        // an earlier one is true.
        if (homeIsPad) return Source.HOME_PAD;
        if (lastPadUsable) return Source.LAST_PAD;
        return homeIsBay ? Source.BESIDE_BAY : Source.NONE;
    }

    /**
     * The index of the first free tile among the four beside-bay offsets, or {@code -1} for none.
     * {@code free} is consulted in order, only up to the first free tile.
     */
    public static int firstFree(IntPredicate free) {
        // Stops at the first free index, so later offsets are never tested and the row order in
        // BESIDE sets the preference.
        for (int i = 0; i < BESIDE.length; i++) {
            if (free.test(i)) return i;
        }
        // No free tile. Callers must check for -1 before indexing BESIDE.
        return -1;
    }

    /** The four ground tiles beside a bay ({@code -z,+x,+z,-x}, all level with it); the first free one is used. */
    public static final int[][] BESIDE = {{0, 0, -1}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}};
}
