/*
 * Draws a companion's hat as an extra render layer. The model is baked from the hat id's path and
 * shared through a static cache. draw returns early when the entity is invisible or not a
 * companion, when the id is empty or unparseable, when no geometry exists, or when the body has no
 * hat chain. Otherwise it moves the pose along that chain and scales it for the companion type. It
 * then submits a lit base pass at order 0 and, when the look supplies a glow texture, a
 * full-bright pass at order 1.
 */
package za.co.weldedor.nerocompanion.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.client.CompanionRenderInfo;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.client.model.CompanionGeometry;
import za.co.weldedor.nerocompanion.look.Look;

/**
 * The companion's hat: a baked model riding the body's hat chain, textured by
 * the hat look's texture (falling back to {@code textures/entity/hat/<id>.png})
 * with an optional emissive glow pass.
 */
public class HatLayer extends RenderLayer<CompanionRenderer.State, EntityModel<LivingEntityRenderState>> {
	/**
	 * Misses are cached as empty Optionals, so an unknown id is looked up in the geometry only
	 * once. The map is shared by every layer instance, which is why the accessor is synchronized.
	 */
	private static final Map<String, Optional<ModelPart>> MODELS = new HashMap<>();

	private final CompanionRenderer renderer;

	public HatLayer(CompanionRenderer renderer) {
		super(renderer);
		this.renderer = renderer;
	}

	/** The baked hat model for {@code id}, or null for an unknown id. */
	@Nullable
	public static synchronized ModelPart model(String id) {
		return MODELS.computeIfAbsent(id, key -> {
			LayerDefinition layer = CompanionGeometry.hat(key);
			// bakeRoot runs once per path; later calls return the same ModelPart.
			return layer == null ? Optional.empty() : Optional.of(layer.bakeRoot());
		}).orElse(null);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, CompanionRenderer.State state,
			float partialTicks, float bob) {
		if (state.isInvisible) return;
		draw(poseStack, collector, light, state.companion);
	}

	private void draw(PoseStack poseStack, SubmitNodeCollector collector, int light, CompanionRenderInfo info) {
		if (!info.companion || info.hat.isEmpty()) return;
		Identifier id = Identifier.tryParse(info.hat);
		if (id == null) return;
		// Only the path is used, so ids that differ only in namespace share one model.
		ModelPart hat = model(id.getPath());
		if (hat == null || renderer.current().base().hatChain().isEmpty()) return;

		Look look = ClientLooks.hat(info.hat);
		// A texture from the look wins; otherwise "nerocompanion:top_hat" resolves to
		// nerocompanion:textures/entity/hat/top_hat.png.
		Identifier texture = look != null ? look.texture(renderer.type()).orElse(standard(id)) : standard(id);
		Identifier glow = look != null ? look.glow(renderer.type()).orElse(null) : null;

		poseStack.pushPose();
		// Each part's transform is applied in chain order, so the hat ends up in the last part's
		// space.
		for (ModelPart part : renderer.current().base().hatChain()) part.translateAndRotate(poseStack);
		float scale = CompanionGeometry.hatScale(renderer.type());
		poseStack.scale(scale, scale, scale);
		// The halo ring sways slowly about its vertical axis.
		if ("halo_ring".equals(id.getPath())) {
			// At 0.05 rad per tick the sway repeats about every 126 ticks, with a peak of 0.02
			// rad. The normal matrix turns with the pose so the lighting stays consistent.
			float sway = Mth.sin(info.ageInTicks * 0.05F) * 0.02F;
			poseStack.last().pose().rotateY(sway);
			poseStack.last().normal().rotateY(sway);
		}

		var base = getParentModel();
		RenderType baseType = base.renderType(texture);
		collector.order(0).submitCustomGeometry(poseStack, baseType,
				(pose, buffer) -> render(hat, pose, buffer, light, 0xFFFFFFFF));
		if (glow != null) {
			RenderType glowType = RenderTypes.entityTranslucentEmissive(glow);
			collector.order(1).submitCustomGeometry(poseStack, glowType,
					(pose, buffer) -> render(hat, pose, buffer, GlowEyesLayer.FULL_BRIGHT, 0xFFFFFFFF));
		}
		poseStack.popPose();
	}

	private static Identifier standard(Identifier hat) {
		return Identifier.fromNamespaceAndPath("nerocompanion", "textures/entity/hat/" + hat.getPath() + ".png");
	}

	private static void render(ModelPart part, PoseStack.Pose pose, VertexConsumer buffer, int light, int colour) {
		// The deferred callback gets only a Pose, so a fresh stack carries it into
		// ModelPart.render.
		PoseStack stack = new PoseStack();
		stack.last().pose().set(pose.pose());
		stack.last().normal().set(pose.normal());
		part.render(stack, buffer, light, OverlayTexture.NO_OVERLAY, colour);
	}
}
