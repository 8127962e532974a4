// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): the fluid in a block (a source; levels
// are not modelled). Written from the project's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {

    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }

    /** The block this fluid stands as on its own (water, lava, or air for no fluid). */
    public BlockState createLegacyBlock() {
        if (type == Fluids.WATER) {
            return Blocks.WATER.defaultBlockState();
        }
        return type == Fluids.LAVA ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + type + "}";
    }
}
