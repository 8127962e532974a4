// Stand-in for Minecraft's BlockEntityRendererProvider (net.minecraft.client.renderer.blockentity): makes the
// renderer of one block-entity type. Written from the project's calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {

    BlockEntityRenderer<T, S> create(Context context);

    /** What a renderer may use while being made. */
    final class Context {
        private final Font font;

        public Context(Font font) {
            this.font = font;
        }
    }
}
