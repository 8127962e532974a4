// Stand-in for Minecraft's LivingEntityRenderState (net.minecraft.client.renderer.entity.state): a living entity's
// frame: body and head turn, and where it is in its walk cycle. Written from the project's calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {

    public float bodyRot;
    /** Head yaw relative to the body, degrees. */
    public float yRot;
    /** Head pitch, degrees. */
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1F;
}
