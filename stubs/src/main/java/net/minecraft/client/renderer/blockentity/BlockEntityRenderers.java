// Stand-in for Minecraft's BlockEntityRenderers (net.minecraft.client.renderer.blockentity): which renderer
// provider each block-entity type has (the loaders' renderer registration events add here), and drawing one block
// entity through the renderer built from it. Written from the project's calls.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public final class BlockEntityRenderers {

    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new LinkedHashMap<>();
    private static Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = Map.of();

    private BlockEntityRenderers() {
    }

    public static synchronized <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Builds every registered renderer again (the game does this when resources load). */
    public static synchronized void rebuild(Font font) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> built = new LinkedHashMap<>();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(font);
        PROVIDERS.forEach((type, provider) -> built.put(type, provider.create(context)));
        renderers = built;
    }

    /** Draws {@code blockEntity} through its renderer, when it has one and the renderer wants to. */
    public static void render(BlockEntity blockEntity, float partialTick, CameraRenderState camera) {
        BlockEntityRenderer<?, ?> renderer = renderers.get(blockEntity.getType());
        if (renderer != null) {
            render(renderer, blockEntity, partialTick, camera);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity, S extends BlockEntityRenderState> void render(
            BlockEntityRenderer<T, S> renderer, BlockEntity blockEntity, float partialTick, CameraRenderState camera) {
        T typed = (T) blockEntity;
        if (!renderer.shouldRender(typed, camera.pos)) {
            return;
        }
        S state = renderer.createRenderState();
        // No break progress is ever passed in this stub, so renderers never get a crumbling
        // overlay, unlike the game while a block is being broken.
        renderer.extractRenderState(typed, state, partialTick, camera.pos, null);
        PoseStack poseStack = new PoseStack();
        poseStack.translate(state.blockPos.getX() - camera.pos.x, state.blockPos.getY() - camera.pos.y,
                state.blockPos.getZ() - camera.pos.z);
        renderer.submit(state, poseStack, new SubmitNodeCollector(), camera);
    }
}
