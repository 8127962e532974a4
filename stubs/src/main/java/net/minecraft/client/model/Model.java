// Stand-in for Minecraft's Model (net.minecraft.client.model): a baked part tree driven by a render state, and the
// render type its texture is drawn with. Written from the project's calls.
package net.minecraft.client.model;

import java.util.List;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model<S> {

    protected final ModelPart root;
    private final Function<Identifier, RenderType> renderType;
    private final List<ModelPart> allParts;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
        this.allParts = root.getAllParts();
    }

    public final RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    /** Poses the parts for {@code state}; the base puts every part back to its baked pose. */
    public void setupAnim(S state) {
        resetPose();
    }

    public final void resetPose() {
        for (ModelPart part : allParts) {
            part.resetPose();
        }
    }

    public final void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(poseStack, buffer, light, overlay, color);
    }
}
