/*
 * Persisted companion job listing lamp light spots still to be cleaned up, each spot being a
 * dimension plus a block position. The codec stores them as a "spots" list of entries with "dim"
 * and "pos" fields. Decoding goes through the compact constructor, so loaded data obeys the same
 * bound as newly built jobs.
 */
package za.co.weldedor.nerocompanion.ai.drone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.job.CompanionJob;

/** The drone lamp's unfinished business: light spots still to clean up, bounded to {@link #MAX_SPOTS}. */
public record LampJob(List<Spot> spots) implements CompanionJob {
    public static final Identifier TYPE = Identifier.fromNamespaceAndPath("nerocompanion", "drone_lamp");
    public static final int MAX_SPOTS = 3;

    public record Spot(Identifier dimension, BlockPos pos) {
        public static final Codec<Spot> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("dim").forGetter(Spot::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(Spot::pos)
        ).apply(i, Spot::new));
    }

    public static final Codec<LampJob> CODEC = RecordCodecBuilder.create(i -> i.group(
        Spot.CODEC.listOf().fieldOf("spots").forGetter(LampJob::spots)
    ).apply(i, LampJob::new));

    public LampJob {
        // Keeps only the first MAX_SPOTS entries, so five spots become the first three.
        // List.copyOf makes the result unmodifiable and throws on null elements.
        spots = List.copyOf(spots.size() > MAX_SPOTS ? spots.subList(0, MAX_SPOTS) : spots);
    }

    @Override public Identifier jobType() {
        return TYPE;
    }
}
