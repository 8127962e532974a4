package za.co.weldedor.nerocompanion.scout;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * The lamp's place/retract policy as pure logic: where the bot's light block should sit, and when it may
 * move.
 *
 * <p>A move to a new wanted position happens only when at least {@link #MIN_INTERVAL_TICKS} have passed
 * since the last change, and the wanted position has either held steady for {@link #STABLE_TICKS} or sits
 * at least {@link #JUMP_DISTANCE} from the lit one (or nothing is lit). When nothing is wanted, a lit block
 * is retracted at once.
 *
 * <p>At most one position is ever remembered as lit: the old light is removed before a new one is placed.
 *
 * @param <P> the block position type
 */
public final class LampModel<P> {

    /** Ticks a wanted position must hold steady before it may become a place target (~0.5 s). */
    public static final int STABLE_TICKS = 10;

    /** Minimum ticks between consecutive place changes — the no-flicker interval (~0.5 s). */
    public static final int MIN_INTERVAL_TICKS = 10;

    /** How far a new wanted position must sit from the lit one to skip the settling wait, as measured by
     *  {@link World#distance}. */
    public static final int JUMP_DISTANCE = 2;

    /** Sentinel that has aged out of every window, so the first real change is never blocked. */
    private static final long NEVER = Long.MIN_VALUE / 4;

    @Nullable
    private P lit;

    @Nullable
    private P candidate;

    /**
     * Both stamps start at NEVER, so the first update is due and settled at once. Long.MIN_VALUE/4
     * keeps now minus it from overflowing.
     */
    private long candidateSince = NEVER;
    private long lastChange = NEVER;

    public Optional<P> lit() {
        return Optional.ofNullable(lit);
    }

    /** Seed the tracked light from a saved position; the next update drops it if it is unloaded or no
     *  longer ours. */
    public void remember(@Nullable P pos) {
        lit = pos;
    }

    /**
     * Advances one tick. Returns whether the tracked light position changed (callers persist on change).
     *
     * @param want the position to light, or null to retract any light
     */
    public boolean update(@Nullable P want, long now, World<P> world) {
        P before = lit;
        // Verification runs first, so a mined or unloaded light is forgotten before deciding, and
        // that counts as a change in the return value.
        dropIfGone(world);
        if (want == null) {
            // Retracting also clears the candidate, so the next want restarts the settling wait.
            candidate = null;
            if (lit != null) {
                world.remove(lit);
                lit = null;
                lastChange = now;
            }
            return !Objects.equals(before, lit);
        }
        // The settle timer restarts only when the wanted position changes; repeating the same want
        // lets it age toward STABLE_TICKS.
        if (!want.equals(candidate)) {
            candidate = want;
            candidateSince = now;
        }
        if (want.equals(lit)) {
            return !Objects.equals(before, lit);
        }
        boolean due = now - lastChange >= MIN_INTERVAL_TICKS;
        boolean settled = now - candidateSince >= STABLE_TICKS;
        // With no light yet, the want counts as far, so the first placement waits only on the
        // interval, not on settling.
        boolean far = lit == null || world.distance(lit, want) >= JUMP_DISTANCE;
        if (due && (settled || far)) {
            // The old light goes before the new one is placed, keeping at most one lit block. If
            // placement then fails, the bot is left with no light.
            if (lit != null) {
                world.remove(lit);
                lit = null;
            }
            if (world.isLoaded(want) && world.isAir(want) && world.mayPlace(want) && world.place(want)) {
                lit = want;
            }
            // Advances even when placement failed, so a failing spot is retried no sooner than
            // MIN_INTERVAL_TICKS later. With lastChange 95 and a one-block move wanted at tick
            // 100, the move waits until tick 110 because 1 < JUMP_DISTANCE.
            lastChange = now;
        }
        return !Objects.equals(before, lit);
    }

    /**
     * Immediate retract: the light block is removed now if the chunk is loaded and the block is ours; an
     * unloaded position is orphaned instead.
     *
     * @return whether the tracked light position changed (callers persist on change)
     */
    public boolean clear(World<P> world) {
        candidate = null;
        if (lit == null) {
            return false;
        }
        // An unloaded light is orphaned, and a loaded block that is no longer ours is left
        // untouched; either way tracking is dropped and true is returned.
        if (!world.isLoaded(lit)) {
            world.orphan(lit);
        } else if (world.isOurLight(lit)) {
            world.remove(lit);
        }
        lit = null;
        return true;
    }

    /**
     * Sheds a remembered light that can no longer be verified: unloaded means it is orphaned and forgotten;
     * loaded but not ours (e.g. someone mined it) means it is simply forgotten.
     */
    private void dropIfGone(World<P> world) {
        if (lit == null) {
            return;
        }
        if (!world.isLoaded(lit)) {
            world.orphan(lit);
            lit = null;
        } else if (!world.isOurLight(lit)) {
            lit = null;
        }
    }

    /** The thin world the policy needs. */
    public interface World<P> {
        boolean isLoaded(P pos);

        boolean isAir(P pos);

        boolean isOurLight(P pos);

        boolean mayPlace(P pos);

        boolean place(P pos);

        void remove(P pos);

        int distance(P from, P to);

        /** The tracked light became unreachable (unloaded): release its claim without touching the block. */
        void orphan(P pos);
    }
}
