// Stand-in for Minecraft's EntityRendererProvider (net.minecraft.client.renderer.entity): makes the renderer of one
// entity type when the client builds its renderers. Written from the project's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {

    EntityRenderer<T, ?> create(Context context);

    /** What a renderer may use while being made. */
    final class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        /**
         * Never read in this stub; the game's Context returns it from getFont.
         */
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }
    }
}
