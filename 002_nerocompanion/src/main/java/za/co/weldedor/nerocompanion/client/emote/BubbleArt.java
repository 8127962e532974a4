package za.co.weldedor.nerocompanion.client.emote;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.personality.Emote;

/** Geometry for an emote bubble: the bordered panel with its tail, and the emote sprites on it. */
final class BubbleArt {
    /** The emote sheet the sprites live on: 8 columns × 4 rows of 16×16 cells, 128×64 overall. */
    static final Identifier EMOTES = Identifier.fromNamespaceAndPath("nerocompanion", "textures/gui/emotes.png");

    /** Light for a quad that glows on its own. */
    static final int FULL_BRIGHT = 0xF000F0;

    /** One pixel of a sprite, in panel units. */
    private static final float PX = 0.025F;
    /** The panel fill: a near-black. */
    private static final int FILL = 0x141C26;

    /**
     * Null until the first call resolves it. After that the answer is fixed, so an image that
     * appears later is not picked up.
     */
    private static Boolean emotesPresent;

    private BubbleArt() {
    }

    /**
     * Whether the sprite sheet can be read, cached once it resolves. Checked rather than assumed so that
     * a pack which never ships the image degrades to the text form ({@link EmoteBubbleLayer} uses this).
     */
    static boolean emotesPresent() {
        Boolean present = emotesPresent;
        if (present == null) {
            present = Minecraft.getInstance().getResourceManager().getResource(EMOTES).isPresent();
            emotesPresent = present;
        }
        return present;
    }

    /** The panel's horizontal half-extent, wider when it holds two icons. */
    static float iconHalfWidth(boolean twoIcons) {
        // A single icon is 16 px plus a pixel each side, which gives 20. Two icons centred at ±4
        // px span 24 px, which gives 28. For example, 20 × 0.025 / 2 = 0.25 units.
        float widthPx = (twoIcons ? 28F : 20F);
        return widthPx * PX / 2F;
    }

    /** The panel's vertical half-extent: a 16-px icon band with a pixel above and below. */
    static float iconHalfHeight() {
        // 18 × 0.025 / 2 = 0.225 units.
        return 18F * PX / 2F;
    }

    /**
     * A dark plate with a one-pixel border in the trait's colour and a small tail dropping from the middle
     * of its bottom edge. Centred on x = 0.
     *
     * @param cy the panel's centre height
     */
    static void panel(PoseStack.Pose pose, VertexConsumer c, float hw, float hh, float cy,
            int traitArgb, float alpha) {
        int border = argb(traitArgb, alpha);
        int fill = argb(0xFF000000 | FILL, alpha * 0.92F);
        // The z steps of 0, 0.001 and 0.002 (icons) stack the layers front to back, so the fill
        // hides the border's middle and the icons sit over the fill.
        quad(pose, c, -hw, cy - hh, hw, cy + hh, 0F, 0.5F, 0.5F, 0.5F, 0.5F, border);
        // Inset by a pixel so the border in the trait's colour frames the plate.
        quad(pose, c, -hw + PX, cy - hh + PX, hw - PX, cy + hh - PX, 0.001F, 0.5F, 0.5F, 0.5F, 0.5F, fill);
        // The tail that points at the companion.
        quad(pose, c, -PX * 1.5F, cy - hh - TAIL, PX * 1.5F, cy - hh, 0F, 0.5F, 0.5F, 0.5F, 0.5F, border);
    }

    /** The panel's tail length. */
    static final float TAIL = 3 * PX;

    /**
     * One or two emote sprites, sampled from the sheet at their cells and slightly in front of the panel.
     *
     * @param cy the panel's centre, as handed to {@link #panel}
     */
    static void icons(PoseStack.Pose pose, VertexConsumer c, Emote first, @Nullable Emote second,
            float cy, float alpha) {
        if (second == null) {
            icon(pose, c, first, 0F, cy, alpha);
        } else {
            icon(pose, c, first, -4 * PX, cy, alpha);
            icon(pose, c, second, 4 * PX, cy, alpha);
        }
    }

    private static void icon(PoseStack.Pose pose, VertexConsumer c, Emote emote, float cx, float cy, float alpha) {
        float half = 8 * PX;
        // The sheet is 128 × 64, so for example column 3 starts at u = 0.375 and row 2 starts at v
        // = 0.5.
        float u0 = emote.column() * 16F / 128F;
        float v0 = emote.row() * 16F / 64F;
        // The fade rides on the vertex colour that modulates the texels.
        quad(pose, c, cx - half, cy - half, cx + half, cy + half, 0.002F,
                u0, v0, u0 + 16F / 128F, v0 + 16F / 64F, argb(0xFFFFFFFF, alpha));
    }

    /** Scales an ARGB colour's alpha by {@code alpha}. */
    static int argb(int argb, float alpha) {
        // Alpha is clamped to 0..1 so an overshooting fade can't push the product past 255 or
        // below zero. For example, 0xFF at 0.5 gives 127.
        int a = (int) (((argb >>> 24) & 0xFF) * Math.max(0F, Math.min(1F, alpha)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** A flat textured quad of one colour, with its normal along +z. */
    private static void quad(PoseStack.Pose pose, VertexConsumer c,
            float x0, float y0, float x1, float y1, float z,
            float u0, float v0, float u1, float v1, int argb) {
        // v1 goes on the lower edge because texture v runs downward while y runs upward. Swapping
        // them would draw the sprite upside down.
        vertex(pose, c, x0, y0, z, u0, v1, argb);
        vertex(pose, c, x1, y0, z, u1, v1, argb);
        vertex(pose, c, x1, y1, z, u1, v0, argb);
        vertex(pose, c, x0, y1, z, u0, v0, argb);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer c,
            float x, float y, float z, float u, float v, int argb) {
        // setColor takes red, green, blue, alpha in that order, unlike the packed ARGB int.
        c.addVertex(pose, x, y, z)
                .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0F, 0F, 1F);
    }

}
