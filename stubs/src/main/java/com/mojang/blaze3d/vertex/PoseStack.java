// Stand-in for Mojang's PoseStack (com.mojang.blaze3d.vertex): a stack of model transforms (position matrix plus
// normal matrix) that renderers push, move, turn and pop. Real matrix work on JOML. Written from the project's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {

    /** One entry of the stack. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        stack.push(stack.peek().copy());
    }

    public void popPose() {
        if (stack.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0 && !(x == y && y == z)) {
            pose.normal.scale(1F / x, 1F / y, 1F / z);
        } else if (x < 0 || y < 0 || z < 0) {
            pose.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        }
    }

    public void rotate(Quaternionf rotation) {
        Pose pose = last();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }
}
