package za.co.weldedor.nerocompanion.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import za.co.weldedor.nerocompanion.client.CompanionRenderInfo;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.client.model.CompanionModel;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * The glow pass, drawn full-bright with the look's emissive texture. Two planes,
 * coloured in code: a translucent band around the body for mode and energy
 * state, and the eyes.
 * <p>
 * Charging breathes the band; low energy blinks it; sleeping or empty shows a
 * dim band. The eyes turn amber and then red as energy falls, flash red on
 * danger and green on a charge flash.
 */
public class GlowEyesLayer extends RenderLayer<CompanionRenderer.State, EntityModel<LivingEntityRenderState>> {
	/** Glow is self-lit: full block and sky light. */
	public static final int FULL_BRIGHT = 0xF000F0;

	/** Colours used by the band and the eyes. */
	public static final int COMPANION_TEAL = 0x56CCC4;
	public static final int TEAL_DIM = 0x2F6C68;    // sleeping/empty band, closed eyes
	public static final int TEAL_BRIGHT = 0xA8F0EA;
	public static final int EYE_WHITE = 0xE8FCFA;   // the blink flash
	public static final int WARN_AMBER = 0xFFB347;  // <=50%
	public static final int LOW_RED = 0xFF5C5C;     // <=25%, <=10%, danger
	public static final int OK_GREEN = 0x58E07A;    // charge flash

	private final CompanionRenderer renderer;
	/**
	 * One render type is kept per glow texture, so each frame reuses it instead of building a new
	 * one.
	 */
	private final Map<Identifier, RenderType> types = new HashMap<>();

	public GlowEyesLayer(CompanionRenderer renderer) {
		super(renderer);
		this.renderer = renderer;
	}

	private RenderType type(Identifier texture) {
		return types.computeIfAbsent(texture, t -> RenderTypes.entityTranslucentEmissive(t));
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, CompanionRenderer.State state,
			float partialTicks, float bob) {
		var info = state.companion;
		if (state.isInvisible || !info.companion) return;
		var models = renderer.current();
		RenderType glowType = type(ClientLooks.glow(renderer.type(), info.skin, info.ageInTicks));

		// The band, skipped when fully transparent.
		int band = bandColour(info);
		// The unsigned shift is needed because a 0xFF alpha makes the packed int negative.
		if (band >>> 24 != 0) submit(collector, models.glowBody(), state, poseStack, glowType, band);

		// The eyes, coloured for the current eye state.
		submit(collector, models.glowEyes(), state, poseStack, glowType,
				eyeColour(info, models.base().activeEye()));
	}

	private static void submit(SubmitNodeCollector collector, CompanionModel model, CompanionRenderer.State state,
			PoseStack poseStack, RenderType type, int argb) {
		// Order 1 matches the hat layer's glow pass, while the base hat geometry uses order 0.
		collector.order(1).submitModel(model, state, poseStack, type,
				FULL_BRIGHT, OverlayTexture.NO_OVERLAY, argb);
	}

	/** The band's ARGB, from mode state and energy. */
	public static int bandColour(CompanionRenderInfo info) {
		float age = info.ageInTicks;
		if (info.preview) return argb(1.0F, 0xFFFFFF);        // the preview band, full
		// Charging is tested before sleeping or empty, so a companion charging at 0% breathes
		// instead of dimming. Alpha swings from 0.2 to 1.0 over about 10 ticks (2π / 0.63).
		if (info.charging())
			return argb(0.6F + 0.4F * Mth.sin(age * 0.63F), 0xFFFFFF); // breathing
		if (info.sleeping() || info.energyPct <= 0) return argb(1.0F, TEAL_DIM); // sleeping or empty: dim
		if (info.energyPct <= 25)
			return argb(Mth.sin(age * 0.314F) > 0.0F ? 1.0F : 0.5F, 0xFFFFFF); // low: blinking
		if (info.working() && info.mode == CompanionMode.GUARD && "combat_bot".equals(info.type))
			return argb(info.aggressive ? 1.0F : 0.75F, 0xFFFFFF);            // guarding combat bot
		return argb(1.0F, 0xFFFFFF); // full, awake
	}

	/** The eyes' ARGB: colour from state, opacity from charge. */
	public static int eyeColour(CompanionRenderInfo info, int activeEye) {
		float age = info.ageInTicks;
		int healthy = ClientLooks.eyeColour(info.skin, COMPANION_TEAL);
		if (info.preview) return argb(1.0F, healthy); // the preview eyes, full
		// 2π / 1.26 is about 5 ticks per red and normal cycle.
		if (info.dangerFlash) return argb(1.0F, Mth.sin(age * 1.26F) > 0.0F ? LOW_RED : healthy);
		if (info.chargeFlash > 0.0F) return argb(1.0F, OK_GREEN);
		// The cast binds before %, so the eyes show white for 2 ticks of every 60 and dim teal
		// otherwise.
		if (activeEye == 3) return argb(1.0F, (int) age % 60 < 2 ? EYE_WHITE : TEAL_DIM);
		float alpha = 1.0F;
		int colour = healthy;
		// 26 to 50% gives amber, 11 to 25% gives red, and 10% or less gives red at 0.6 alpha. A
		// charging companion keeps its normal colour.
		if (info.energyPct <= 50 && !info.charging()) {
			if (info.energyPct > 25) colour = WARN_AMBER;
			else if (info.energyPct > 10) colour = LOW_RED;
			else { colour = LOW_RED; alpha = 0.6F; } // critical: dim
		}
		if (info.working() && info.mode == CompanionMode.SCOUT && "scout_drone".equals(info.type))
			alpha *= 0.5F + 0.5F * Mth.sin(age * 0.4F); // pulses while scouting
		return argb(alpha, colour);
	}

	/** Packs a 0..1 alpha over a 0xRRGGBB colour into the render type's ARGB. */
	static int argb(float alpha, int rgb) {
		// The result is clamped to a byte, so 0.6 becomes 153 and anything over 1 stays 255.
		int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
		return (a << 24) | (rgb & 0xFFFFFF);
	}
}
