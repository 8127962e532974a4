package za.co.weldedor.nerocompanion.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Raw quads. Every vertex samples the middle of the white texture, so a tint is just a colour.
 */
public final class Quads {
    /** The white texture sampled by every quad. */
    public static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("nerocompanion", "textures/misc/white.png");

    /** Packed light with sky and block light both at 15. */
    public static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Static helpers only; never instantiated.
     */
    private Quads() {
    }

    /** Clockwise quarter turns from north for a horizontal facing. */
    public static int quarterTurns(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0; // NORTH, and anything vertical a caller manages to hand us
        };
    }

    /**
     * Rotate a pixel offset about the block centre by quarter turns and convert it to block units.
     */
    private static float[] rotate(float xPx, float zPx, int turns) {
        float x = xPx, z = zPx;
        for (int i = 0; i < turns; i++) {
            float nx = 16f - z;
            z = x;
            x = nx;
        }
        return new float[]{x / 16f, z / 16f};
    }

    private static void vertex(
            VertexConsumer c,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            int argb,
            int light,
            float nx,
            float ny,
            float nz) {
        // The colour is packed ARGB but is set as red, green, blue, alpha. The UV is fixed at the
        // texture centre so every pixel samples the same white texel.
        c.addVertex(pose, x, y, z)
                .setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24 & 0xFF)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** A horizontal face at {@code yPx}, facing up. */
    public static void floor(
            VertexConsumer c,
            PoseStack.Pose pose,
            int turns,
            float x0,
            float z0,
            float x1,
            float z1,
            float yPx,
            int argb,
            int light) {
        // Corners go (x0,z0), (x0,z1), (x1,z1), (x1,z0), counter-clockwise seen from above, so the
        // single-sided face shows from above. Rotation keeps the winding.
        float[] a = rotate(x0, z0, turns);
        float[] b = rotate(x0, z1, turns);
        float[] cc = rotate(x1, z1, turns);
        float[] d = rotate(x1, z0, turns);
        float y = yPx / 16f;

        vertex(c, pose, a[0], y, a[1], argb, light, 0, 1, 0);
        vertex(c, pose, b[0], y, b[1], argb, light, 0, 1, 0);
        vertex(c, pose, cc[0], y, cc[1], argb, light, 0, 1, 0);
        vertex(c, pose, d[0], y, d[1], argb, light, 0, 1, 0);
    }

    /**
     * A double-sided vertical face parallel to the block's X axis at {@code zPx}, spanning
     * {@code x0..x1} and {@code y0Px..y1Px}.
     */
    public static void wall(
            VertexConsumer c,
            PoseStack.Pose pose,
            int turns,
            float zPx,
            float x0,
            float x1,
            float y0Px,
            float y1Px,
            int argb,
            int light) {
        float[] p = rotate(x0, zPx, turns);
        float[] q = rotate(x1, zPx, turns);
        float py = y0Px / 16f, my = y1Px / 16f;

        // One side, facing -Z.
        vertex(c, pose, p[0], py, p[1], argb, light, 0, 0, -1);
        vertex(c, pose, p[0], my, p[1], argb, light, 0, 0, -1);
        vertex(c, pose, q[0], my, q[1], argb, light, 0, 0, -1);
        vertex(c, pose, q[0], py, q[1], argb, light, 0, 0, -1);
        // And the other side.
        vertex(c, pose, q[0], py, q[1], argb, light, 0, 0, 1);
        vertex(c, pose, q[0], my, q[1], argb, light, 0, 0, 1);
        vertex(c, pose, p[0], my, p[1], argb, light, 0, 0, 1);
        vertex(c, pose, p[0], py, p[1], argb, light, 0, 0, 1);
    }

    /** An axis-aligned box: front wall, top and both end caps. */
    public static void box(
            VertexConsumer c,
            PoseStack.Pose pose,
            int turns,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            int argb,
            int light) {
        // All coordinates are in pixels. Only the z0 wall is drawn; there is no back wall and no
        // bottom face.
        wall(c, pose, turns, z0, x0, x1, y0, y1, argb, light); // north
        floor(c, pose, turns, x0, z0, x1, z1, y1, darker(argb), light); // top, darkened
        // Two end caps, so an edge-on view is a rectangle rather than a sliver.
        sideX(c, pose, turns, x0, y0, y1, z0, z1, darker(argb), light);
        sideX(c, pose, turns, x1, y0, y1, z0, z1, darker(argb), light);
    }

    /**
     * Same two-sided scheme as wall, but on the plane x = xPx, spanning z0..z1.
     */
    private static void sideX(
            VertexConsumer c,
            PoseStack.Pose pose,
            int turns,
            float xPx,
            float y0Px,
            float y1Px,
            float z0,
            float z1,
            int argb,
            int light) {
        float[] p = rotate(xPx, z0, turns);
        float[] q = rotate(xPx, z1, turns);
        float py = y0Px / 16f, my = y1Px / 16f;
        vertex(c, pose, p[0], py, p[1], argb, light, 1, 0, 0);
        vertex(c, pose, p[0], my, p[1], argb, light, 1, 0, 0);
        vertex(c, pose, q[0], my, q[1], argb, light, 1, 0, 0);
        vertex(c, pose, q[0], py, q[1], argb, light, 1, 0, 0);
        vertex(c, pose, q[0], py, q[1], argb, light, -1, 0, 0);
        vertex(c, pose, q[0], my, q[1], argb, light, -1, 0, 0);
        vertex(c, pose, p[0], my, p[1], argb, light, -1, 0, 0);
        vertex(c, pose, p[0], py, p[1], argb, light, -1, 0, 0);
    }

    /**
     * Scales each colour channel by 0.75 with truncation and keeps alpha. For example, 0xFF80C0FF
     * becomes 0xFF6090BF (128 to 96, 192 to 144, 255 to 191).
     */
    private static int darker(int argb) {
        int rr = (int) ((argb >> 16 & 0xFF) * 0.75f);
        int gg = (int) ((argb >> 8 & 0xFF) * 0.75f);
        int bb = (int) ((argb & 0xFF) * 0.75f);
        return (argb & 0xFF000000) | (rr << 16) | (gg << 8) | bb;
    }
}
