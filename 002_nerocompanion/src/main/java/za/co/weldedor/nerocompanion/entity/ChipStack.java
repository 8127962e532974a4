package za.co.weldedor.nerocompanion.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/**
 * One chip socketed into a companion: a chip item id plus a tier (1–3).
 */
public record ChipStack(Identifier chip, int tier) {
	public static final int MIN_TIER = 1;
	public static final int MAX_TIER = 3;

	/**
	 * A missing tier decodes as MIN_TIER. A tier outside 1–3 fails decoding instead of being
	 * clamped.
	 */
	public static final Codec<ChipStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Identifier.CODEC.fieldOf("chip").forGetter(ChipStack::chip),
			Codec.intRange(MIN_TIER, MAX_TIER).optionalFieldOf("tier", MIN_TIER).forGetter(ChipStack::tier)
	).apply(instance, ChipStack::new));
}
