// Stand-in for Minecraft's Fluids (net.minecraft.world.level.material): the vanilla fluids, registered when this
// class loads. Written from the project's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {

    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid());
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid());
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new Fluid());

    private Fluids() {
    }
}
