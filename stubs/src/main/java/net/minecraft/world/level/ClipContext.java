// Stand-in for Minecraft's ClipContext (net.minecraft.world.level): the ray a level clip traces and what stops it.
// Written from the project's calls.
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {

    /** Which blocks stop the ray. */
    public enum Block { COLLIDER, OUTLINE }

    /** Whether fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final @Nullable Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /**
     * Here SOURCE_ONLY also stops at flowing fluid; Minecraft's stops only at source blocks.
     */
    public boolean stopsAtFluid() {
        return fluid != Fluid.NONE;
    }
}
