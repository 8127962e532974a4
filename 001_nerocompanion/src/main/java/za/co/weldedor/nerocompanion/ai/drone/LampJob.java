package za.co.weldedor.nerocompanion.ai.drone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.job.CompanionJob;

/**
 * The lamp's persisted work log: the light blocks the drone still believes it owns, lit spot first.
 */
public record LampJob(List<LampJob.Spot> spots) implements CompanionJob {

    public static final ResourceLocation TYPE = ResourceLocation.fromNamespaceAndPath("nerocompanion", "drone_lamp");

    /** Most spots the entry holds: the lit spot plus the orphaned ones. */
    public static final int MAX_SPOTS = 3;

    /**
     * Field names "spots", "dim" and "pos" are the saved keys; renaming them breaks existing
     * saves.
     */
    public static final Codec<LampJob> CODEC = RecordCodecBuilder.create(i -> i.group(
            Spot.CODEC.listOf().fieldOf("spots").forGetter(LampJob::spots)
    ).apply(i, LampJob::new));

    /** One lantern spot: the dimension it hangs in and the block it lights. */
    public record Spot(ResourceLocation dimension, BlockPos pos) {

        public static final Codec<Spot> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("dim").forGetter(Spot::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Spot::pos)
        ).apply(i, Spot::new));
    }

    /** Defensive copy, bounded to capacity — an over-long list is truncated. */
    public LampJob {
        // The first MAX_SPOTS entries are kept, and the lit spot is first. Decoding goes through
        // this constructor, so loaded lists are capped too.
        spots = List.copyOf(spots.size() > MAX_SPOTS ? spots.subList(0, MAX_SPOTS) : spots);
    }

    @Override
    public ResourceLocation jobType() {
        return TYPE;
    }
}
