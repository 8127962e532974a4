/*
 * Draws a pulsing ring over a pad block while it is charging. Each frame extractRenderState copies
 * the CHARGING flag and a time-based pulse into a State. submit then reads only that State and
 * emits four full-bright strips whose alpha follows the pulse.
 */
package za.co.weldedor.nerocompanion.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.charge.ChargingPadBlock;
import za.co.weldedor.nerocompanion.charge.ChargingPadBlockEntity;

/**
 * The pad's light: a pulsing, full-bright ring drawn just above the pad
 * while it is charging.
 */
public class ChargingPadRenderer implements BlockEntityRenderer<ChargingPadBlockEntity, ChargingPadRenderer.State> {

    /** Emissive translucent geometry for the glowing ring. */
    private static final RenderType GLOW = RenderTypes.entityTranslucentEmissive(Quads.WHITE);

    private static final int RANGE = 32;

    /**
     * Snapshot filled in extractRenderState, so submit never touches the block entity.
     */
    public static class State extends BlockEntityRenderState {
        public boolean charging;
        public float pulse;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public int getViewDistance() {
        return RANGE;
    }

    @Override
    public AABB getRenderBoundingBox(ChargingPadBlockEntity be) {
        return new AABB(be.getBlockPos());
    }

    @Override
    public boolean shouldRender(ChargingPadBlockEntity be, Vec3 cameraPos) {
        // Idle pads draw nothing, so the distance test is skipped for them.
        if (!be.getBlockState().getValue(ChargingPadBlock.CHARGING)) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        // Offsets run to the block's centre; comparing squared distance with 1024 avoids a square
        // root.
        double dx = cameraPos.x - pos.getX() - 0.5;
        double dy = cameraPos.y - pos.getY() - 0.5;
        double dz = cameraPos.z - pos.getZ() - 0.5;
        return dx * dx + dy * dy + dz * dz <= 32.0 * 32.0;
    }

    @Override
    public void extractRenderState(ChargingPadBlockEntity be, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, breaking);
        state.charging = be.getBlockState().getValue(ChargingPadBlock.CHARGING);
        // A missing level gives time 0, so the pulse still has a value.
        long time = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        // The modulo keeps the float small so the partial tick keeps its precision in old worlds;
        // e.g. time 10 at partial 0 gives t = 1.5 and a pulse of about 1.0.
        float t = (time % 628L + partialTick) * 0.15f;
        state.pulse = 0.6f + 0.4f * Mth.sin(t);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector submitNodeCollector, CameraRenderState renderState) {
        if (!state.charging) {
            return;
        }
        // The pulse runs 0.2 to 1.0, which maps to alpha 51 up to 255.
        int alpha = (int) (Math.max(0.2F, Math.min(1.0F, state.pulse)) * 255.0F);
        // Alpha fills the top byte of the packed colour, above the fixed RGB bits.
        int colour = (alpha << 24) | 0x7fe8ff;
        submitNodeCollector.order(0).submitCustomGeometry(pose, GLOW, (last, vb) -> {
            float lift = 2.05f;
            // Read as pixel corners, two strips span 3 to 13 and the two sides only 4 to 12, so
            // the ring's corners are not covered twice.
            Quads.floor(vb, last, 0, 3,  3,  13, 4,  lift, colour, 15728880);
            Quads.floor(vb, last, 0, 3,  12, 13, 13, lift, colour, 15728880);
            Quads.floor(vb, last, 0, 3,  4,  4,  12, lift, colour, 15728880);
            Quads.floor(vb, last, 0, 12, 4,  13, 12, lift, colour, 15728880);
        });
    }
}
