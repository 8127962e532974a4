/*
 * Holds one mounted chip, an item id plus a tier, and the codec that saves and loads it.
 */
package za.co.weldedor.nerocompanion.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

/**
 * One mounted chip: the chip item id and its tier.
 */
public record ChipStack(ResourceLocation chip, int tier) {
    public static final int MIN_TIER = 1;
    public static final int MAX_TIER = 3;

    /**
     * A missing tier decodes as 1; a stored tier outside 1 to 3 fails decoding rather than being
     * clamped.
     */
    public static final Codec<ChipStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("chip").forGetter(ChipStack::chip),
            Codec.intRange(MIN_TIER, MAX_TIER).optionalFieldOf("tier", 1).forGetter(ChipStack::tier)
    ).apply(i, ChipStack::new));
}
