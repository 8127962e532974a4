package za.co.weldedor.nerocompanion.client.emote;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.client.render.Quads;

/**
 * A small bubble floating above the companion's head with an emote icon (or the line itself) inside -
 * so a player can see at a glance that the companion said something without squinting at chat.
 *
 * <p>The panel and tail are quads tinted by the companion's trait, so each personality carries its own
 * colour. The face is one or two emote icons, or the localised line itself when
 * {@code nerocompanion:textures/gui/emotes.png} is absent.</p>
 */
public class EmoteBubbleLayer extends RenderLayer<CompanionRenderer.State, EntityModel<LivingEntityRenderState>> {

    /** Render distance, in blocks. */
    public static final double RANGE = 24D;

    /** How far above the model's top the bubble's tail ends. */
    private static final float ABOVE = 0.55F;

    /** Off-white for the text fallback. */
    private static final int TEXT_COLOUR = 0xFFE8FCFA;

    /**
     * Emissive so the bubble ignores world lighting. Both types are built once and shared by every
     * companion.
     */
    private static final RenderType PANEL = RenderTypes.entityTranslucentEmissive(Quads.WHITE);
    private static final RenderType ICONS = RenderTypes.entityTranslucentEmissive(BubbleArt.EMOTES);

    public EmoteBubbleLayer(RenderLayerParent<CompanionRenderer.State, EntityModel<LivingEntityRenderState>> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       CompanionRenderer.State state, float yRot, float xRot) {
        if (state.isInvisible) {
            return;
        }
        // Squared distances avoid a square root, so the limit is 24² = 576.
        if (state.distanceToCameraSq > RANGE * RANGE) {
            return;
        }
        // Order 2 draws the text after the panel (0) and icons (1), so it lands over the plate.
        submitBubble(
                poseStack, collector,
                (pose, line, x, y, argb) -> collector.order(2)
                        .submitText(pose, x, y, line, false, Font.DisplayMode.NORMAL, BubbleArt.FULL_BRIGHT, argb, 0, 0),
                state.companion.entityId, state.boundingBoxHeight, state.companion.ageInTicks);
    }

    /** Draws one line of text in the bubble's text space, in the given colour. */
    @FunctionalInterface
    interface TextOut {
        void draw(PoseStack pose, FormattedCharSequence line, float x, float y, int argb);
    }

    /**
     * One bubble above the companion. {@code height} is the full-size model's own, so the pose's current
     * scale is divided back out to measure against it.
     */
    static void submitBubble(PoseStack poseStack, SubmitNodeCollector collector, TextOut text,
                             int entityId, float height, float ageInTicks) {
        // Only say what is in the air now: if the voice is silent, this is too.
        EmoteBubbles.Bubble bubble = EmoteBubbles.active(entityId);
        if (bubble == null) {
            return;
        }
        // Only the fractional part of the entity's age is used, as the partial tick. For example,
        // 105.4 gives 0.4. The whole ticks come from the bubble clock.
        float age = EmoteBubbles.age(bubble, ageInTicks - (float) Math.floor(ageInTicks));
        float scale = EmoteBubbles.scale(age);
        float alpha = EmoteBubbles.alpha(age);
        // At age 0 the scale is exactly 0, so a fresh bubble skips its first frame here.
        if (scale <= 0F || alpha <= 0F) {
            return;
        }

        // Pushed only after every early return, so this push always meets the pop at the end.
        poseStack.pushPose();
        // Puts the tail's tip ABOVE over the model's top.
        float modelScale = Math.max(0.001F, poseStack.last().pose().getScale(new Vector3f()).y);
        // Dividing by the pose's y scale turns world units into pose units. For example, height
        // 1.8 at scale 0.5 moves (1.8 + 0.55) / 0.5 = 4.7.
        poseStack.translate(0F, 1.501F - (height + ABOVE) / modelScale, 0F);

        // Billboard in place, keeping the translation just applied.
        PoseStack.Pose last = poseStack.last();
        Vector3f origin = last.pose().getTranslation(new Vector3f());
        Quaternionf camera = Minecraft.getInstance().gameRenderer.mainCamera().rotation();
        // Rotation and scale from the entity pose are discarded. The bubble faces the camera and
        // sizes only by its pop-in scale.
        last.pose().identity().translate(origin).rotate(camera).scale(scale);
        // The normal matrix must be rotated the same way, or normals no longer match the facing
        // quads.
        last.normal().identity().rotate(camera);

        // The border takes the trait's colour.
        int border = bubble.trait().colour();

        if (BubbleArt.emotesPresent()) {
            // The face: one icon, or two side by side.
            boolean two = bubble.second() != null;
            float hw = BubbleArt.iconHalfWidth(two);
            float hh = BubbleArt.iconHalfHeight();
            // The tail then runs from y = 0 to the panel's bottom edge, so its tip stays on the
            // anchor point.
            float cy = BubbleArt.TAIL + hh;

            collector.order(0).submitCustomGeometry(poseStack, PANEL,
                    (pose, c) -> BubbleArt.panel(pose, c, hw, hh, cy, border, alpha));
            collector.order(1).submitCustomGeometry(poseStack, ICONS,
                    (pose, c) -> BubbleArt.icons(pose, c, bubble.first(), bubble.second(), cy, alpha));
        } else {
            // No sheet to draw from: show the words the icons were built from. Nothing is withheld from a
            // player for not owning the texture.
            BubbleText.Layout layout = bubble.text().get(bubble.key());
            // Padding is 3 text pixels each side. For example, width 60 gives (30 + 3) × 0.016 =
            // 0.528.
            float hw = (layout.widthPx() / 2F + 3F) * BubbleText.SCALE;
            float hh = (layout.heightPx() / 2F + 3F) * BubbleText.SCALE;
            float cy = BubbleArt.TAIL + hh;

            collector.order(0).submitCustomGeometry(poseStack, PANEL,
                    (pose, c) -> BubbleArt.panel(pose, c, hw, hh, cy, border, alpha));

            // The text drops out at alpha 0.1 while the panel fades on to zero.
            if (alpha > 0.1F) {
                // The text sits just in front of the panel, scaled to text pixels with y flipped.
                int colour = BubbleArt.argb(TEXT_COLOUR, alpha);
                poseStack.pushPose();
                // Moves to the text block's top edge. The negative y scale below makes each row
                // step downward.
                poseStack.translate(0F, cy + layout.heightPx() / 2F * BubbleText.SCALE, 0.003F);
                poseStack.scale(BubbleText.SCALE, -BubbleText.SCALE, BubbleText.SCALE);
                Font font = Minecraft.getInstance().font;
                int row = 0;
                for (FormattedCharSequence line : layout.lines()) {
                    // Each line is centred on its own width, not on the widest line.
                    text.draw(poseStack, line, -font.width(line) / 2F, row * font.lineHeight, colour);
                    row++;
                }
                poseStack.popPose();
            }
        }

        poseStack.popPose();
    }
}
