/*
 * Draws what sits in a four-port bay block. extractRenderState copies the display slots into a
 * State, along with a quarter-turn count taken from FACING. It also resolves one capsule icon for
 * each occupied port. submit emits a dark recess and a status LED for each occupied port as custom
 * geometry turned by that count. It then draws each resolved icon, rotated the same way. Icon
 * stacks come from a static cache keyed by blueprint string.
 */
package za.co.weldedor.nerocompanion.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.charge.CompanionBayBlock;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerocompanion.registry.ModItems;

/**
 * The bay's four ports. Each occupied port is drawn as a dark recess with a
 * status LED and the icon of the capsule it holds.
 */
public class CompanionBayRenderer implements BlockEntityRenderer<CompanionBayBlockEntity, CompanionBayRenderer.State> {

    private static final RenderType SOLID = RenderTypes.entityTranslucentEmissive(Quads.WHITE);

    /** View distance in blocks. */
    private static final int RANGE = 24;

    /** Lower-left corner of each port, in FACING-local pixels. */
    private static final int[][] PORTS = {{2, 9}, {9, 9}, {2, 2}, {9, 2}};

    /** Width of a capsule icon, in pixels. */
    private static final float ICON_PX = 4.5F;

    /**
     * Per-frame snapshot; the four icon holders and ready flags are reused every frame, one per
     * PORTS entry.
     */
    public static class State extends BlockEntityRenderState {
        public int turns;
        public List<CompanionBayBlockEntity.DisplaySlot> slots = List.of();
        /** One reusable icon holder per port. */
        public final ItemStackRenderState[] icons = {
                new ItemStackRenderState(), new ItemStackRenderState(),
                new ItemStackRenderState(), new ItemStackRenderState()};
        /** Whether each port's icon was resolved this frame. */
        public final boolean[] iconReady = new boolean[4];
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public int getViewDistance() {
        return RANGE;
    }

    @Override
    public AABB getRenderBoundingBox(CompanionBayBlockEntity be) {
        return new AABB(be.getBlockPos()).inflate(0.1);
    }

    @Override
    public boolean shouldRender(CompanionBayBlockEntity be, Vec3 cameraPos) {
        // An empty bay draws nothing; otherwise the camera must be within RANGE of the block
        // centre, 576 when squared.
        boolean any = false;
        for (CompanionBayBlockEntity.DisplaySlot slot : be.display()) {
            any |= slot.occupied();
        }
        if (!any) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        double dx = cameraPos.x - pos.getX() - 0.5;
        double dy = cameraPos.y - pos.getY() - 0.5;
        double dz = cameraPos.z - pos.getZ() - 0.5;
        return dx * dx + dy * dy + dz * dz <= (double) RANGE * RANGE;
    }

    @Override
    public void extractRenderState(CompanionBayBlockEntity be, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, breaking);
        // A state without FACING is treated as NORTH.
        Direction facing = be.getBlockState().hasProperty(CompanionBayBlock.FACING)
                ? be.getBlockState().getValue(CompanionBayBlock.FACING) : Direction.NORTH;
        state.turns = Quads.quarterTurns(facing);

        state.slots = be.display();
        // Icons are resolved from a cached capsule stack per blueprint type.
        Level level = be.getLevel();
        // Each port's model seed is the block's packed position cut to an int, plus the port
        // index.
        int seed = (int) be.getBlockPos().asLong();
        for (int i = 0; i < state.icons.length; i++) {
            // A port gets an icon only if its slot exists, is occupied and the level is present.
            // The flag is rewritten every frame, so an emptied port stops showing its icon.
            boolean occupied = i < state.slots.size() && state.slots.get(i).occupied() && level != null;
            state.iconReady[i] = occupied;
            if (occupied) {
                ItemStack topItem = capsuleFor(state.slots.get(i).type());
                Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                        state.icons[i], topItem, ItemDisplayContext.FIXED, level, null, seed + i);
            }
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector submitNodeCollector, CameraRenderState renderState) {
        List<CompanionBayBlockEntity.DisplaySlot> slots = state.slots;
        int turns = state.turns;
        submitNodeCollector.order(0).submitCustomGeometry(pose, SOLID, (last, vb) -> {
            // Bounded by both the slot list and the four PORTS, so any extra slots are ignored.
            for (int i = 0; i < slots.size() && i < PORTS.length; i++) {
                CompanionBayBlockEntity.DisplaySlot slot = slots.get(i);
                if (!slot.occupied()) continue;
                int x = PORTS[i][0];
                int y = PORTS[i][1];
                // Dark recess, then the status LED in its corner.
                Quads.wall(vb, last, turns, -0.05f, x + 0.25f, x + 5.25f, y + 0.25f, y + 5.25f, 0xFF05080D, 15728880);
                // States 2 and 1 each get their own LED colour; any other value falls back to the
                // third.
                int led = slot.state() == 2 ? 0xFF58E07A
                        : slot.state() == 1 ? 0xFF56CCC4 : 0xFF2F6C68;
                // The one-pixel LED sits 5 to 6 pixels past the port corner, at a different depth
                // offset from the recess.
                Quads.wall(vb, last, turns, -0.65f, x + 5.0f, x + 6.0f, y + 5.0f, y + 6.0f, led, 15728880);
            }
        });
        // Each occupied port shows the icon of its capsule.
        for (int i = 0; i < slots.size() && i < PORTS.length; i++) {
            if (!state.iconReady[i]) continue;
            pose.pushPose();
            // Turning about the block's vertical centre line by the same quarter turns as the
            // quads keeps each icon over its port for any facing.
            pose.translate(0.5f, 0f, 0.5f);
            pose.rotate(Axis.YP.rotationDegrees(-90f * turns));
            pose.translate(-0.5f, 0f, -0.5f);
            // Centre the icon in its port; pixel coordinates are divided by 16 into block units.
            float half = 2.25f;
            // Port corner plus 0.5 plus half the icon width is the recess centre; for port {2, 9}
            // that is (4.75, 11.75) pixels, about (0.297, 0.734) blocks.
            pose.translate((PORTS[i][0] + 0.5f + half) / 16.0f, (PORTS[i][1] + 0.5f + half) / 16.0f, -0.025f);
            // The icon is scaled to 4.5 pixels, or 0.28125 of a block.
            float scale = ICON_PX / 16.0f;
            pose.scale(scale, scale, scale);
            // Icons take the block's own light, unlike the full-bright quads.
            state.icons[i].submit(pose, submitNodeCollector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    /** Capsule stacks cached per blueprint type. */
    private static final Map<String, ItemStack> CAPSULES = new HashMap<>();

    /** A shared capsule stack carrying the given blueprint id, if it parses. */
    static ItemStack capsuleFor(String type) {
        // The first request for a type builds and caches the stack. Later requests return that
        // same instance, so every port showing the type shares it.
        return CAPSULES.computeIfAbsent(type, key -> {
            ItemStack stack = new ItemStack(ModItems.CAPSULE.get());
            Identifier id = Identifier.tryParse(key);
            // A type that fails to parse still caches a capsule, just without a blueprint.
            if (id != null) ModDataComponents.BLUEPRINT.set(stack, id);
            return stack;
        });
    }
}
