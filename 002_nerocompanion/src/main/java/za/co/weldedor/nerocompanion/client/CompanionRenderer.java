package za.co.weldedor.nerocompanion.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

import za.co.weldedor.nerocompanion.client.layer.GlowEyesLayer;
import za.co.weldedor.nerocompanion.client.layer.HatLayer;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.client.model.CompanionModel;

/**
 * Renders companions with their own {@link CompanionModel}, per skin variant, with a glow-eyes
 * layer and a hat layer on top.
 * <p>Addons can add layers through {@link #registerLayer} and adjust the pose through
 * {@link #registerPoseHook}. Registered layers are attached after the built-in ones, in
 * registration order, whenever a renderer is constructed.
 */
public class CompanionRenderer extends MobRenderer<Mob, CompanionRenderer.State, EntityModel<LivingEntityRenderState>> {

    @FunctionalInterface
    public interface LayerFactory {
        void attach(CompanionRenderer renderer);
    }

    /**
     * Runs on every render in scale(), after the default scaling, in registration order, so each
     * hook composes on the pose left by the ones before it.
     */
    @FunctionalInterface
    public interface PoseHook {
        void apply(CompanionRenderInfo companion, PoseStack pose);
    }

    /**
     * Copy-on-write, so a registration on another thread cannot disturb a constructor iterating
     * the list. Each renderer reads the list only once, in its constructor, so a layer reaches
     * only renderers built after it was registered.
     */
    private static final List<LayerFactory> LAYERS = new CopyOnWriteArrayList<>();
    private static final List<PoseHook> POSE_HOOKS = new CopyOnWriteArrayList<>();

    public static void registerLayer(LayerFactory factory) {
        LAYERS.add(Objects.requireNonNull(factory));
    }

    public static void registerPoseHook(PoseHook hook) {
        POSE_HOOKS.add(Objects.requireNonNull(hook));
    }

    /** One variant's model trio: base, glowing body and glowing eyes. */
    public record Models(CompanionModel base, CompanionModel glowBody, CompanionModel glowEyes) {
        static Models bake(String variant) {
            return new Models(
                CompanionModel.bake(variant, CompanionModel.Pass.BASE),
                CompanionModel.bake(variant, CompanionModel.Pass.GLOW_BODY),
                CompanionModel.bake(variant, CompanionModel.Pass.GLOW_EYES));
        }
    }

    private final String type;
    private final Map<String, Models> variants = new HashMap<>();
    private Models current;

    public CompanionRenderer(EntityRendererProvider.Context ctx, String type, float shadowRadius) {
        // super needs a model before any field is set; this base model is reused as the standard
        // trio's base below instead of being baked twice.
        super(ctx, CompanionModel.bake(type, CompanionModel.Pass.BASE), shadowRadius);
        this.type = type;
        Models standard = new Models((CompanionModel) this.model,
            CompanionModel.bake(type, CompanionModel.Pass.GLOW_BODY),
            CompanionModel.bake(type, CompanionModel.Pass.GLOW_EYES));
        variants.put(type, standard);
        // Only "scrapling" carries an extra variant; any other variant name falls back to the
        // standard trio in select().
        if ("scrapling".equals(type)) variants.put("scrapling/mossback", Models.bake("scrapling/mossback"));
        this.current = standard;
        addCompanionLayer(new GlowEyesLayer(this));
        addCompanionLayer(new HatLayer(this));
        for (LayerFactory factory : LAYERS) factory.attach(this);
    }

    /** The companion type this renderer was built for. */
    public String type() {
        return type;
    }

    /** Layer hosts use this to read the active variant's model trio. */
    public Models current() {
        return current;
    }

    /** Picks the model trio for the companion's skin variant, falling back to the standard one. */
    private void select(CompanionRenderInfo info) {
        // The key is the full variant string (for example "scrapling/mossback"); a name with no
        // entry falls back to the type's trio, which the constructor always registers.
        Models chosen = variants.get(ClientLooks.variant(type, info.skin));
        if (chosen == null) chosen = variants.get(type);
        // current and model are overwritten for every entity rendered, so layers must read
        // current() during this submit and not keep it.
        this.current = chosen;
        this.model = chosen.base();
    }

    /** Render state plus the extracted companion view. */
    public static class State extends LivingEntityRenderState {
        public final CompanionRenderInfo companion = new CompanionRenderInfo();
    }

    /** Public pass-through — the renderer's own addLayer is protected. */
    public boolean addCompanionLayer(RenderLayer<State, EntityModel<LivingEntityRenderState>> layer) {
        return addLayer(layer);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(Mob entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.companion.fill(entity, state.ageInTicks);
        // walk animation inputs: position within the walk cycle and current speed
        state.companion.walkPos = state.walkAnimationPos;
        state.companion.walkSpeed = state.walkAnimationSpeed;
        // head rotation, degrees to radians
        state.companion.headYaw = state.yRot * 0.017453292F;
        state.companion.headPitch = state.xRot * 0.017453292F;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Must run before super.submit so the base model and every layer draw with this entity's
        // variant.
        select(state.companion);
        super.submit(state, pose, collector, camera);
    }

    @Override
    protected void scale(State state, PoseStack pose) {
        super.scale(state, pose);
        for (PoseHook hook : POSE_HOOKS) hook.apply(state.companion, pose);
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return ClientLooks.texture(type, state.companion.skin);
    }
}
