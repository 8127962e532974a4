/*
 * Pairs a dimension identifier with a block position, saved by a codec under the keys dimension
 * and pos; of builds one from a level, and isIn compares the stored dimension with a level's.
 */
package za.co.weldedor.nerocompanion.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** A location: dimension id plus an immutable position. */
public record HomePos(Identifier dimension, BlockPos pos) {
	public static final Codec<HomePos> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Identifier.CODEC.fieldOf("dimension").forGetter(HomePos::dimension),
			BlockPos.CODEC.fieldOf("pos").forGetter(HomePos::pos)
	).apply(instance, HomePos::new));

	/**
	 * Storing an immutable position keeps later changes to a mutable BlockPos from moving the
	 * home.
	 */
	public HomePos { pos = pos.immutable(); }

	public static HomePos of(Level level, BlockPos pos) {
		return new HomePos(level.dimension().identifier(), pos);
	}

	/**
	 * Only the dimension is compared; the position plays no part.
	 */
	public boolean isIn(Level level) {
		return this.dimension.equals(level.dimension().identifier());
	}
}
