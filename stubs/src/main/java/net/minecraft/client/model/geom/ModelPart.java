// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom): one baked part of a model: its boxes, its
// named children, and its current pose (offset in pixels, rotation in radians), which animation code moves and
// resetPose puts back. Rendering walks the tree through the pose stack as the game does; the boxes write no
// vertices (nothing is drawn). Written from the project's calls.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {

    /** One box, as laid out in a CubeListBuilder. */
    public record Cube(int texU, int texV, float minX, float minY, float minZ, float width, float height, float depth,
                       boolean mirror) {
    }

    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1F;
    public float yScale = 1F;
    public float zScale = 1F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** This part and every part below it, this one first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        all.add(this);
        for (ModelPart child : children.values()) {
            all.addAll(child.getAllParts());
        }
        return all;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
        resetPose();
    }

    /** Back to the pose the part was baked with. */
    public void resetPose() {
        x = initialPose.x();
        y = initialPose.y();
        z = initialPose.z();
        xRot = initialPose.xRot();
        yRot = initialPose.yRot();
        zRot = initialPose.zRot();
        xScale = 1F;
        yScale = 1F;
        zScale = 1F;
    }

    /** Moves the pose stack into this part's space: offset (pixels to blocks), then Z, Y, X rotation, then scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16F, y / 16F, z / 16F);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            poseStack.rotate(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1F || yScale != 1F || zScale != 1F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    /** Walks this part and its children as drawing would (visible parts only); no vertices are written. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        // skipDraw is never read here; in the game it skips only this part's own boxes, and its
        // children are still drawn.
        if (!visible || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (ModelPart child : children.values()) {
            child.render(poseStack, buffer, light, overlay, color);
        }
        poseStack.popPose();
    }
}
