/*
 * Ties a block position to a dimension id, so a home can be saved, built from a live level and
 * tested against the level something is in.
 */
package za.co.weldedor.nerocompanion.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * A block position in a given dimension.
 */
public record HomePos(ResourceLocation dimension, BlockPos pos) {
    /**
     * Both fields must be present to decode.
     */
    public static final Codec<HomePos> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("dimension").forGetter(HomePos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(HomePos::pos)
    ).apply(i, HomePos::new));

    public HomePos { pos = pos.immutable(); } // never retain a live mutable pos

    public static HomePos of(Level level, BlockPos pos) {
        return new HomePos(level.dimension().location(), pos);
    }

    /**
     * Compares dimension ids only, so any position in the same dimension passes.
     */
    public boolean isIn(Level level) {
        return dimension.equals(level.dimension().location());
    }
}
