package za.co.weldedor.nerocompanion.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.client.CompanionRenderInfo;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.client.model.CompanionGeometry;
import za.co.weldedor.nerocompanion.look.Look;

/**
 * Draws the companion's hat on the active model's head attachment chain, with an
 * optional glow texture drawn through the fullbright emissive layer.
 */
public class HatLayer extends RenderLayer<CompanionRenderer.State, EntityModel<LivingEntityRenderState>> {
    /** Hat models keyed by hat path, resolved lazily - an empty value caches "no model". */
    private static final Map<String, Optional<ModelPart>> MODELS = new HashMap<>();

    private final CompanionRenderer renderer;

    public HatLayer(CompanionRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    /** The hat's baked part, or null when there is no model for it. */
    @Nullable
    public static synchronized ModelPart model(String path) {
        return MODELS.computeIfAbsent(path, hat -> {
            LayerDefinition defined = CompanionGeometry.hat(hat);
            return defined == null ? Optional.empty() : Optional.of(defined.bakeRoot());
        }).orElse(null);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       CompanionRenderer.State state, float yRot, float xRot) {
        // Same invisibility gate the body model obeys - a hat must not float over it.
        if (state.isInvisible) {
            return;
        }
        CompanionRenderInfo info = state.companion;
        if (!info.companion || info.hat.isEmpty()) {
            return;
        }
        // An unparseable hat id draws nothing.
        ResourceLocation id = ResourceLocation.tryParse(info.hat);
        if (id == null) {
            return;
        }
        // Models are keyed by path only, so hats in different namespaces with the same path share
        // a model.
        ModelPart hat = model(id.getPath());
        if (hat == null || renderer.current().base().hatChain().isEmpty()) {
            // No hat model or no head chain to attach to: nothing to draw.
            return;
        }
        Look look = ClientLooks.hat(info.hat);
        // Without a look or its texture, falls back to
        // nerocompanion:textures/entity/hat/<path>.png.
        ResourceLocation texture = look != null ? look.texture(renderer.type()).orElse(standard(id)) : standard(id);
        ResourceLocation glow = look != null ? look.glow(renderer.type()).orElse(null) : null;

        // Every path after this push reaches the matching pop, so the chain transforms do not leak
        // to later layers.
        poseStack.pushPose();
        // Follow the model's head chain so the hat moves with it.
        for (ModelPart part : renderer.current().base().hatChain()) {
            part.translateAndRotate(poseStack);
        }
        // Per-type hat scale.
        float scale = CompanionGeometry.hatScale(renderer.type());
        poseStack.scale(scale, scale, scale);
        if ("halo_ring".equals(id.getPath())) {
            // Gentle sway for the halo.
            float sway = Mth.sin(info.ageInTicks * 0.05f) * 0.02f;
            // Rotates both the pose and normal matrices so lighting stays consistent with the
            // sway. The sway is at most 0.02 rad, with a period of about 126 ticks.
            poseStack.last().pose().rotateY(sway);
            poseStack.last().normal().rotateY(sway);
        }

        RenderType base = getParentModel().renderType(texture);
        collector.order(0).submitCustomGeometry(poseStack, base,
                (pose, consumer) -> render(hat, pose, consumer, light, -1));
        if (glow != null) {
            RenderType emissive = RenderType.entityTranslucentEmissive(glow);
            collector.order(1).submitCustomGeometry(poseStack, emissive,
                    (pose, consumer) -> render(hat, pose, consumer, GlowEyesLayer.FULL_BRIGHT, -1));
        }
        poseStack.popPose();
    }

    private static ResourceLocation standard(ResourceLocation hat) {
        return ResourceLocation.fromNamespaceAndPath("nerocompanion",
                "textures/entity/hat/" + hat.getPath() + ".png");
    }

    /** The vertex-consumer callback has no matrix stack of its own. */
    private static void render(ModelPart part, PoseStack.Pose pose, VertexConsumer consumer, int light, int colour) {
        PoseStack scratch = new PoseStack();
        // Copies both matrices; copying only the pose would leave normals untransformed.
        scratch.last().pose().set(pose.pose());
        scratch.last().normal().set(pose.normal());
        part.render(scratch, consumer, light, OverlayTexture.NO_OVERLAY, colour);
    }
}
