package za.co.weldedor.nerocompanion.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Adapter that routes render-state style renderers through the immediate-mode block entity renderer API. */
public interface LegacyBlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState>
        extends BlockEntityRenderer<T> {
    /** Create the reusable legacy render state. */
    S createRenderState();

    /** Extract per-frame data from the block entity. */
    default void extractRenderState(T be, S state, float partialTick, Vec3 cameraPos,
                                    ModelFeatureRenderer.CrumblingOverlay breakProgress) {}

    /** Submit immediate-mode draw calls. */
    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState);

    @Override
    default void render(T be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, Vec3 cameraPos) {
        // A fresh state is made on every render call, so no data carries over between frames.
        S state = createRenderState();
        // Light is set before extraction, so extractRenderState can read it or replace it.
        state.lightCoords = light;
        // No crumbling overlay exists here; implementations must accept a null breakProgress.
        extractRenderState(be, state, partialTick, cameraPos, null);
        submit(state, poseStack, new SubmitNodeCollector(buffers), CameraRenderState.INSTANCE);
    }
}
