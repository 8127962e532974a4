package za.co.weldedor.nerocompanion.ai.pet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.job.CompanionJob;

/**
 * "I'm carrying back what I fetched" - the {@linkplain CompanionJob job} a pet takes with a thrown
 * ball. Carrying the ball IS the memory: serialised like any other job, so a pet mid-fetch
 * survives save/reload. {@link PetFetchGoal} runs while it has one and hands it back when the
 * owner is reached. The ownership check lives on the seek side, so this job only says "deliver".
 */
public record FetchJob(ItemStack carried) implements CompanionJob {

    /**
     * Key that jobType returns; PetWork registers CODEC under this same id.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "nerocompanion", "pet_fetch_job");

    /**
     * Only the carried stack is stored, so a reload restores exactly the ball the pet held, with
     * its count and components.
     */
    public static final Codec<FetchJob> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.CODEC.fieldOf("carried").forGetter(FetchJob::carried)
    ).apply(i, FetchJob::new));

    @Override
    public ResourceLocation jobType() {
        return ID;
    }
}
