package za.co.weldedor.nerocompanion.incubation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * An egg cooking in an incubator, owned by its placer. Progress is whole ticks.
 *
 * Construction CLAMPS {@code elapsedTicks} into {@code [0, HATCH_TICKS]}, so a corrupt or
 * hand-edited counter floors cleanly at "just placed" or "ready" — it can never cook
 * forever, wrap negative, or read a nonsense percentage.
 */
public record Incubation(UUID owner, int elapsedTicks) {
    /** Ticks from placement to a ready egg. ~5 minutes. */
    public static final int HATCH_TICKS = 6000;

    /**
     * Codec for the persisted form. {@code elapsedTicks} is stored as "ticks", optional and
     * defaulting to 0.
     */
    public static final Codec<Incubation> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(Incubation::owner),
            Codec.INT.optionalFieldOf("ticks", 0).forGetter(Incubation::elapsedTicks)
    ).apply(i, Incubation::new));

    public Incubation {
        // This runs on every construction, codec decoding included, so out-of-range saved values
        // are clamped on load.
        elapsedTicks = clamp(elapsedTicks);
    }

    /** A fresh egg stamped by {@code owner}, resuming from {@code carriedTicks}. */
    public static Incubation start(UUID owner, int carriedTicks) {
        // carriedTicks is clamped by the constructor, so a value at or above HATCH_TICKS gives an
        // egg that is already ready.
        return new Incubation(owner, carriedTicks);
    }

    /** Advance by {@code ticks} (non-positive ignored), clamped to {@link #HATCH_TICKS}. */
    public Incubation advance(int ticks) {
        // The sum is done in long, so a huge tick count cannot overflow int. For example, 5990 +
        // 20 gives 6000, not 6010.
        return ticks <= 0
                ? this
                : new Incubation(owner, (int) Math.min((long) HATCH_TICKS, (long) elapsedTicks + ticks));
    }

    /** True once the egg is ready to hatch. */
    public boolean ready() {
        return elapsedTicks >= HATCH_TICKS;
    }

    /** Hatch progress in {@code [0, 1]}. */
    public float progress() {
        return progressOf(elapsedTicks);
    }

    /** Ticks still to cook (0 when ready). */
    public int remainingTicks() {
        // Never negative, because elapsedTicks is clamped.
        return HATCH_TICKS - elapsedTicks;
    }

    /** Clamped progress fraction for any tick count. */
    public static float progressOf(int ticks) {
        // For example, 3000 ticks gives 0.5, and -5 ticks gives 0.
        return clamp(ticks) / (float) HATCH_TICKS;
    }

    /**
     * Visual growth stage for a progress fraction: 0 small, 1 mid, 2 verge-of-hatching.
     */
    public static int stageOf(float progress) {
        // The 0.5 threshold is 3000 ticks and 0.9 is 5400 ticks. Both are inclusive.
        return progress >= 0.9f ? 2 : progress >= 0.5f ? 1 : 0;
    }

    /** Clamp raw ticks into {@code [0, HATCH_TICKS]}. */
    public static int clamp(int ticks) {
        return Math.max(0, Math.min(HATCH_TICKS, ticks));
    }
}
