// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): the client's renderer for
// each entity type, and drawing one entity: read it into a fresh render state, then submit it at its place relative
// to the camera into a collector that draws nothing. Written from the project's calls.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {

    private final Camera camera;
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Map.of();

    public EntityRenderDispatcher(Camera camera) {
        this.camera = camera;
    }

    /** Builds every registered renderer again (the game does this when resources load). */
    public void rebuild(Font font) {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this, font));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    /** Renders {@code entity} through its renderer, if it has one. */
    public void renderEntity(Entity entity, float partialTick) {
        EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
        if (renderer != null) {
            render(renderer, entity, partialTick);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity, S extends EntityRenderState> void render(EntityRenderer<T, S> renderer, Entity entity,
                                                                      float partialTick) {
        S state = renderer.createRenderState();
        renderer.extractRenderState((T) entity, state, partialTick);
        CameraRenderState cameraState = camera.renderState();
        PoseStack poseStack = new PoseStack();
        Vec3 at = cameraState.pos;
        // The game also adds the renderer's render offset here and submits the shadow; this stub
        // does neither.
        poseStack.translate(state.x - at.x, state.y - at.y, state.z - at.z);
        renderer.submit(state, poseStack, new SubmitNodeCollector(), cameraState);
    }
}
