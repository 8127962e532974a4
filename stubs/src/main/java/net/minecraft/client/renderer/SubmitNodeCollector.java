// Stand-in for Minecraft's SubmitNodeCollector (net.minecraft.client.renderer): where renderers hand over what to
// draw this frame. Nothing is drawn here, but what is handed over still runs: a submitted model is posed for its
// state (setupAnim) and walked, custom geometry is written into a vertex consumer that drops every vertex, and text
// is dropped. Written from the project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public class SubmitNodeCollector {

    /** Writes geometry for one submission. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    /** Submissions drawn in a given order among the frame's (the order does not matter here). */
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int color) {
        // Runs at once here; Minecraft stores the submission and poses and draws the model later
        // in the frame.
        model.setupAnim(state);
        model.renderToBuffer(poseStack, VertexConsumer.NONE, light, overlay, color);
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), VertexConsumer.NONE);
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int light, int color, int backgroundColor,
                           int outlineColor) {
    }
}
