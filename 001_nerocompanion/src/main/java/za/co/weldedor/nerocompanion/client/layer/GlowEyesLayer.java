/*
 * Renders a companion's body glow band and eyes as two fullbright passes over the base model, each
 * tinted with an ARGB colour computed from the companion's render info. submit skips invisible or
 * non-companion states and picks the glow texture for the skin's current animation frame. It draws
 * the band only when its alpha is nonzero, then always draws the eyes. bandColour and eyeColour
 * depend only on the render info and its tick, and their checks run in priority order, so earlier
 * states such as preview or charging override later ones.
 */
package za.co.weldedor.nerocompanion.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import za.co.weldedor.nerocompanion.client.CompanionRenderInfo;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.client.model.CompanionModel;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * The body glow band and eyes, drawn fullbright through the translucent-emissive layer.
 * The CPU effects ({@code dangerFlash}/{@code chargeFlash}) recolour the eyes here.
 */
public class GlowEyesLayer extends RenderLayer<CompanionRenderer.State, EntityModel<LivingEntityRenderState>> {
    /**
     * Packed light value for every glow submission so the band and eyes ignore world lighting;
     * HatLayer reuses it for its glow pass.
     */
    public static final int FULL_BRIGHT = 0xF000F0;
    /** The CompanionTeal eye colour. */
    public static final int COMPANION_TEAL = 0x56CCC4;
    /** The dim status-band colour drawn while sleeping or out of energy. */
    public static final int TEAL_DIM = 0x2F6C68;
    public static final int TEAL_BRIGHT = 0xA8F0EA;
    /** The eye-white colour eye 3 blinks in. */
    public static final int EYE_WHITE = 0xE8FCFA;
    public static final int WARN_AMBER = 0xFFB347;
    public static final int LOW_RED = 0xFF5C5C;
    public static final int OK_GREEN = 0x58E07A;
    private final CompanionRenderer renderer;
    /**
     * One RenderType per distinct glow texture, so each animation frame adds one entry; the map is
     * never cleared.
     */
    private final Map<ResourceLocation, RenderType> types = new HashMap<>();

    public GlowEyesLayer(CompanionRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    private RenderType type(ResourceLocation texture) {
        return types.computeIfAbsent(texture, RenderType::entityTranslucentEmissive);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, CompanionRenderer.State state,
                       float yRot, float xRot) {
        if (state.isInvisible) {
            return;
        }
        CompanionRenderInfo info = state.companion;
        if (!info.companion) {
            return;
        }
        CompanionRenderer.Models models = renderer.current();
        // Glow texture for the skin's current animation frame.
        RenderType type = type(ClientLooks.glow(renderer.type(), info.skin, info.ageInTicks));
        // A fully transparent band is skipped.
        int band = bandColour(info);
        // The unsigned shift extracts the alpha byte, so 0xFF reads as 255 rather than -1.
        if (band >>> 24 != 0) {
            submit(collector, models.glowBody(), state, poseStack, type, band);
        }
        // Eyes are always drawn.
        submit(collector, models.glowEyes(), state, poseStack, type, eyeColour(info, models.base().activeEye()));
    }

    private static void submit(SubmitNodeCollector collector, CompanionModel model,
                               CompanionRenderer.State state, PoseStack poseStack, RenderType type, int argb) {
        // Order 1 is the same order HatLayer uses for its emissive pass; the ARGB value is the
        // tint and no overlay is applied.
        collector.order(1).submitModel(model, state, poseStack, type, FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, argb, null);
    }

    /** Colour of the body glow band as ARGB. */
    public static int bandColour(CompanionRenderInfo info) {
        float tick = info.ageInTicks;
        if (info.preview) {
            return argb(1.0f, 0xFFFFFF);
        }
        if (info.charging()) {
            // Pulse while charging.
            return argb(0.6f + 0.4f * Mth.sin(tick * 0.63f), 0xFFFFFF);
        }
        // This check comes before the low-energy blink, so a companion at 0% energy shows steady
        // dim teal instead of blinking.
        if (info.sleeping() || info.energyPct <= 0) {
            return argb(1.0f, TEAL_DIM);
        }
        if (info.energyPct <= 25) {
            // A square wave with a period of about 20 ticks: alpha is 1.0 while the sine is
            // positive, else 0.5.
            return argb(Mth.sin(tick * 0.314f) > 0 ? 1.0f : 0.5f, 0xFFFFFF);
        }
        if (info.working() && info.mode == CompanionMode.GUARD && "combat_bot".equals(info.type)) {
            return argb(info.aggressive ? 1.0f : 0.75f, 0xFFFFFF);
        }
        return argb(1.0f, 0xFFFFFF);
    }

    /** Eye colour for the eye model as it renders now. */
    public static int eyeColour(CompanionRenderInfo info, int eye) {
        float tick = info.ageInTicks;
        int healthy = ClientLooks.eyeColour(info.skin, COMPANION_TEAL);
        if (info.preview) {
            return argb(1.0f, healthy);
        }
        // Danger flash: alternate between red and the healthy colour.
        if (info.dangerFlash) {
            // The sine flips sign about every 2.5 ticks, giving a red/healthy cycle of about 5
            // ticks.
            return argb(1.0f, Mth.sin(tick * 1.26f) > 0 ? LOW_RED : healthy);
        }
        if (info.chargeFlash > 0) {
            return argb(1.0f, OK_GREEN);
        }
        // Eye 3 blinks white briefly every 60 ticks.
        if (eye == 3) {
            // The cast binds before %, so tick 121.7 becomes 121 % 60 = 1 and shows white; only
            // ticks 0 and 1 of each 60 are white.
            return argb(1.0f, (int) tick % 60 < 2 ? EYE_WHITE : TEAL_DIM);
        }
        float alpha = 1.0f;
        int colour;
        // Bands: 26–50 amber, 11–25 red, 10 or below (including zero) red at 0.6 alpha; charging
        // keeps the healthy colour.
        if (info.energyPct <= 50 && !info.charging()) {
            if (info.energyPct > 25) {
                colour = WARN_AMBER;
            } else if (info.energyPct > 10) {
                colour = LOW_RED;
            } else {
                colour = LOW_RED;
                alpha = 0.6f;
            }
        } else {
            colour = healthy;
        }
        if (info.working() && info.mode == CompanionMode.SCOUT && "scout_drone".equals(info.type)) {
            // Multiplies by a factor between 0 and 1, so a 0.6-alpha low-energy eye pulses between
            // 0 and 0.6.
            alpha *= 0.5f + 0.5f * Mth.sin(tick * 0.4f);
        }
        return argb(alpha, colour);
    }

    static int argb(float alpha, int rgb) {
        // Rounds and clamps, e.g. 0.6 gives 153 and 1.2 gives 255; the mask below drops any alpha
        // bits already in rgb.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
