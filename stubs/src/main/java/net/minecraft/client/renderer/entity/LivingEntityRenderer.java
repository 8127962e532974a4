// Stand-in for Minecraft's LivingEntityRenderer (net.minecraft.client.renderer.entity): a living entity drawn with
// one model and its layers: turned to its body yaw, scaled, flipped into model space, the model submitted with the
// texture's render type (not while invisible), then each layer. Head turn and pitch come from the entity; the walk
// cycle is estimated from how far it moved this tick (the stand-in's entities keep no walk animation).
// Written from the project's calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState,
        M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {

    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float body = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float head = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        state.bodyRot = body;
        state.yRot = Mth.wrapDegrees(head - body);
        state.xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        state.walkAnimationSpeed = Math.min(1F, (float) Math.sqrt(dx * dx + dz * dz) * 4F);
        state.walkAnimationPos = state.ageInTicks * state.walkAnimationSpeed;
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(180F - state.bodyRot));
        // state.scale is never applied in this stub; the game scales by it before turning the
        // body.
        scale(state, poseStack);
        poseStack.scale(-1F, -1F, 1F);
        poseStack.translate(0F, -1.501F, 0F);
        RenderType type = getRenderType(state);
        if (type != null) {
            collector.submitModel(model, state, poseStack, type, state.lightCoords, OverlayTexture.NO_OVERLAY,
                    0xFFFFFFFF);
        }
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    protected @Nullable RenderType getRenderType(S state) {
        // Invisible always means undrawn in this stub; the game still draws a translucent model
        // for a player who can see it.
        return state.isInvisible ? null : model.renderType(getTextureLocation(state));
    }

    protected void scale(S state, PoseStack poseStack) {
    }
}
