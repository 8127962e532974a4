// Stand-in for Minecraft's EntityRenderState (net.minecraft.client.renderer.entity.state): what a renderer read
// from an entity for one frame. Written from the project's calls.
package net.minecraft.client.renderer.entity.state;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {

    public @Nullable EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public int lightCoords = 0xF000F0;
}
