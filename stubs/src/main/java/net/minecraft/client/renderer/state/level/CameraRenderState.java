// Stand-in for Minecraft's CameraRenderState (net.minecraft.client.renderer.state.level): where the camera is and
// which way it faces for this frame. Written from the project's calls.
package net.minecraft.client.renderer.state.level;

import org.joml.Quaternionf;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {

    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
}
