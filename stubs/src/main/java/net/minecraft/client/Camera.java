// Stand-in for Minecraft's Camera (net.minecraft.client): where the view is: at the player's eyes, facing where the
// player looks (first person). Written from the project's calls.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {

    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Puts the camera at {@code entity}'s eyes, looking where it looks. */
    public void setup(Entity entity, float partialTick) {
        position = entity.getEyePosition(partialTick);
        yRot = entity.getYRot();
        xRot = entity.getXRot();
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0F);
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /** This frame's camera, as renderers get it. */
    public CameraRenderState renderState() {
        CameraRenderState state = new CameraRenderState();
        state.pos = position;
        state.orientation = new Quaternionf(rotation);
        return state;
    }
}
