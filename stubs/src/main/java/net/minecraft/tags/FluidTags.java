// Stand-in for Minecraft's FluidTags (net.minecraft.tags): vanilla fluid tags. Written from the project's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {

    public static final TagKey<Fluid> LAVA = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("lava"));

    private FluidTags() {
    }
}
