// Stand-in for Minecraft's PartPose (net.minecraft.client.model.geom): a model part's resting offset (pixels) and
// rotation (radians). Written from the project's calls.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {

    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0, 0, 0);
    }
}
