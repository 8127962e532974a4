package za.co.weldedor.nerocompanion.ai.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.job.CompanionJob;

/**
 * A pet's fetch outing as a {@link CompanionJob}. While it exists the pet is carrying a ball back to
 * its owner; {@link PetFetchGoal} drives the trip and, on delivery, clears the job.
 */
public record FetchJob(ItemStack carried) implements CompanionJob {

    /**
     * The id this job reports from jobType, and the key PetWork registers CODEC under; the two
     * must stay the same value.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("nerocompanion", "pet_fetch_job");

    /**
     * The carried stack is the job's only field, so a decoded job holds exactly the ball the pet
     * scooped up.
     */
    public static final Codec<FetchJob> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.CODEC.fieldOf("carried").forGetter(FetchJob::carried)
    ).apply(i, FetchJob::new));

    @Override
    public Identifier jobType() { return ID; }
}
