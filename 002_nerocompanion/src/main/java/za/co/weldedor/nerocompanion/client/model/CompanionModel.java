/*
 * Poses the companion robot and drone models once per frame from a CompanionRenderInfo snapshot.
 * The constructor caches the variant's parts by name, then records the hat's ancestor chain, and
 * on the eyes-only glow pass it marks every non-eye part to skip drawing. Each animate call first
 * resets every cached part to its baked pose. It then layers idle sway, the walk cycle, work
 * motions, the sleep, perch and charge poses, short impulse animations and the lunge. Finally it
 * picks one eye expression and shows it only on the GLOW_EYES pass. Any part a variant lacks is
 * looked up as null and skipped by the set, rot and blend helpers.
 */
package za.co.weldedor.nerocompanion.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.client.CompanionRenderInfo;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.personality.Trait;

/**
 * Animation + part-registry code for the companion models.
 *
 * <p>Caches {@link ModelPart} references up front (and explicitly null-checks each
 * one) so a variant that lacks a part is simply not animated there.
 */
public class CompanionModel extends EntityModel<LivingEntityRenderState> {
    /**
     * Float copies of the constants keep the angle math in float and avoid repeated
     * double-to-float casts.
     */
    private static final float PI = (float) Math.PI;
    private static final float TWO_PI = (float) (Math.PI * 2);

    /** Which parts this model instance shows. */
    public enum Pass {
        /** Whole model, eyes hidden. */
        BASE,
        /** Whole model, eyes hidden. */
        GLOW_BODY,
        /** Only the eyes ({@link #EYES} / {@link #LENSES}) shown. */
        GLOW_EYES
    }

    /** The four eye expressions (see {@link #eye}). */
    private static final String[] EYES = {"eyes_open", "eyes_happy", "eyes_low", "eyes_closed"};
    /** Scout drone's two-state "lens" eye (see {@link #showEyes}). */
    private static final String[] LENSES = {"lens_open", "lens_closed"};

    /** Cached part lookup that doesn't assume every variant defines it. */
    private final Map<String, ModelPart> parts = new HashMap<>();
    /** Every part cached from the variant's declared part list. */
    private final List<ModelPart> all = new ArrayList<>();
    /** The {@code hat} part and its ancestors, outermost first. */
    private final List<ModelPart> hatChain = new ArrayList<>();
    /** The baked root part. */
    private final ModelPart rootPart;

    /**
     * Full variant key; its text before the first slash chooses the per-type animation branches
     * through type.
     */
    private final String variant;
    /**
     * For example, "scout_drone/blue" gives "scout_drone", and a key with no slash is used whole.
     */
    private final String type;
    private final Pass pass;

    /** The eye/lens this pose drives ({@code 0..3}); {@link #showEyes()} shows exactly this one on the glow pass. */
    private int activeEye;

    public CompanionModel(ModelPart root, String variant, Pass pass) {
        super(root);
        this.rootPart = root;
        this.variant = variant;
        // The type is cut at the first slash only, so any later slashes stay in the discarded
        // suffix.
        this.type = variant.contains("/") ? variant.substring(0, variant.indexOf('/')) : variant;
        this.pass = pass;
        parts.put("root", root);
        // A part is cached only if its parent was cached earlier in this loop, so the geometry
        // list must name parents before their children; a part whose parent is absent is dropped,
        // and so are its descendants.
        for (CompanionGeometry.Part definition : CompanionGeometry.parts(variant)) {
            ModelPart parent = parts.get(definition.parent());
            if (parent != null && parent.hasChild(definition.name())) {
                ModelPart child = parent.getChild(definition.name());
                parts.put(definition.name(), child);
                all.add(child);
            }
        }
        // Climbs from hat through parentOf, inserting each part at the front so the outermost ends
        // up first. The climb stops at the first name that is not cached or has no declared
        // parent. Because "root" is cached, the chain begins with the root part when the hat hangs
        // from it.
        List<ModelPart> chain = new ArrayList<>();
        String search = "hat";
        while (search != null && parts.containsKey(search)) {
            chain.add(0, parts.get(search));
            search = parentOf(variant, search);
        }
        hatChain.addAll(chain);
        // On GLOW_EYES only the eye and lens parts draw; the root is not in all, so its flag is
        // left untouched.
        for (ModelPart part : all) {
            part.skipDraw = pass == Pass.GLOW_EYES && !isEye(part);
        }
    }

    public static CompanionModel bake(String variant, Pass pass) {
        return new CompanionModel(CompanionGeometry.layer(variant).bakeRoot(), variant, pass);
    }

    public String variant() {
        return variant;
    }

    public Pass pass() {
        return pass;
    }

    public List<ModelPart> hatChain() {
        return hatChain;
    }

    /** The eye/lens index this pose selected ({@code 0..3}). */
    public int activeEye() {
        return activeEye;
    }

    /**
     * Returns the declared parent name of the first geometry part with this name, or null when no
     * part has it, which ends the hat-chain climb.
     */
    @Nullable
    private static String parentOf(String variant, String name) {
        for (CompanionGeometry.Part part : CompanionGeometry.parts(variant)) {
            if (part.name().equals(name)) {
                return "root".equals(part.parent()) ? "root" : part.parent();
            }
        }
        return null;
    }

    /**
     * Matches by identity against the cached eye and lens parts; names the variant lacks map to
     * null and cannot equal a real part.
     */
    private boolean isEye(ModelPart part) {
        for (String eye : EYES) {
            if (parts.get(eye) == part) {
                return true;
            }
        }
        for (String lens : LENSES) {
            if (parts.get(lens) == part) {
                return true;
            }
        }
        return false;
    }

    /** The named part cached for this variant, or {@code null}. */
    @Nullable
    private ModelPart getPart(String name) {
        return parts.get(name);
    }

    /**
     * {@link LivingEntityRenderState} entry point. A state without companion info
     * gets a fallback info built from its age and walk animation.
     */
    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // When the state is not a companion state, the fallback info carries only age and walk
        // values, and every other field keeps its default.
        super.setupAnim(state);
        CompanionRenderInfo info = state instanceof CompanionRenderer.State companionState
                ? companionState.companion : null;
        if (info == null) {
            info = new CompanionRenderInfo();
            info.ageInTicks = state.ageInTicks;
            info.walkPos = state.walkAnimationPos;
            info.walkSpeed = state.walkAnimationSpeed;
        }
        animate(info);
    }

    public void animate(CompanionRenderInfo info) {
        // The reset must come first, because later steps add to rotations and offsets with += and
        // would otherwise pile up frame after frame.
        rootPart.resetPose();
        for (ModelPart part : all) {
            part.resetPose();
        }

        float age = info.ageInTicks;
        float walk = info.walkSpeed;
        // Walk speed is capped at 1 and then cut to 70% on low battery, so 1.4 becomes 1.0 and
        // then 0.7.
        walk = Math.min(walk, 1.0f);
        boolean low = info.energyPct <= 10 && !info.preview;
        if (low) {
            walk *= 0.7f;
        }
        // Work motions, the cargo and the repair eye apply only while working and never in the
        // preview.
        boolean gated = info.working() && !info.preview;
        CompanionMode mode = info.mode;
        boolean drone = isDrone();
        ModelPart root = rootPart;
        ModelPart body = getPart(bodyName());
        // Drones have no head, so idle sway and head tracking turn the whole body.
        ModelPart look = drone ? getPart("body") : getPart("head");
        // Charging slows the hover toward 0.05; a scout at chargeBlend 0.5 gets lerp(0.5, 0.1,
        // 0.05) = 0.075.
        float flight = info.chargeBlend > 0.0f ? Mth.lerp(info.chargeBlend, rate(), 0.05f) : rate();

        // Only drones use bob. A personal drone fully perched goes from 1.5 to 0.5, fully asleep
        // goes to 0, and a low battery halves what remains.
        float bob = "scout_drone".equals(type) ? 1.0f : 1.5f;
        if (drone) {
            // Nap and perch ease the hover out; a low battery shrinks it.
            bob = Mth.lerp(info.perchBlend, bob, 0.5f);
            bob *= 1.0f - info.sleepBlend;
            if (low) {
                bob *= 0.5f;
            }
            root.y += Mth.sin(age * flight) * bob;
        }
        if ("personal_drone".equals(type)) {
            float f = Mth.sin(age * 0.12f + 1.5707964f) * 0.08f;
            set(getPart("fin_left"), Axis.Z, f);
            set(getPart("fin_right"), Axis.Z, -f);
        } else if ("scout_drone".equals(type)) {
            float f = Mth.sin(age * 0.1f) * 0.05f;
            set(getPart("wing_left"), Axis.Z, f);
            set(getPart("wing_right"), Axis.Z, -f);
        }

        if (look != null) {
            // The idle sway is scaled by 1 - walk, so it vanishes at full walk speed.
            look.yRot += Mth.sin(age * 0.04f) * 0.05f * (1.0f - walk);
            look.xRot += Mth.sin(age * 0.05f) * 0.03f * (1.0f - walk);
            // A guarding combat bot that is not aggressive sweeps its head through work(), so
            // player-facing yaw and pitch are skipped to leave that sweep alone.
            boolean scanning = gated && mode == CompanionMode.GUARD && "combat_bot".equals(type) && !info.aggressive;
            if (!scanning && !info.preview) {
                look.yRot += Mth.clamp(info.headYaw, -0.9f, 0.9f);
                look.xRot += Mth.clamp(info.headPitch, -0.5f, 0.5f);
            }
        }

        // Order matters here. work() may overwrite walk angles with set. The sleep and perch
        // blends then ease from whatever pose exists toward their targets, and impulses add on top
        // of all of it.
        walk(info.walkPos, walk, age);
        if (gated) {
            work(info, mode, age);
        }
        if (info.sleepBlend > 0.0f) {
            sleepPose(info.sleepBlend, info.perched());
        }
        if (info.perchBlend > 0.0f) {
            perchPose(info.perchBlend);
        }
        if (info.chargeBlend > 0.0f && body != null) {
            body.y += info.chargeBlend;
        }
        // A negative impulse means none is playing.
        if (info.impulse >= 0) {
            impulse(info, info.impulse, info.impulseT, age);
        }

        if ("combat_bot".equals(type) && info.lungeTicks > 0) {
            // The lunge lasts six ticks: lungeTicks 3 gives t = 3 and sin(pi/2) = 1, the full
            // 3-unit forward shove, while lungeTicks 6 gives no offset.
            float t = 6 - info.lungeTicks;
            root.z -= 3.0f * Mth.sin(PI * t / 6.0f);
        }

        if (low && body != null) {
            body.xRot += 0.06f;
        }

        // The eye must be chosen before showEyes, which reads activeEye.
        activeEye = eye(info, gated);
        showEyes();
        ModelPart cargo = getPart("cargo");
        if (cargo != null) {
            cargo.visible = gated && mode == CompanionMode.CARRY;
        }
        if ("mining_bot".equals(type)) {
            // The tread frames swap every two ticks while moving; age 3 gives (int) 1.5 = 1, which
            // is odd, so frame B shows. This uses the raw walk speed, not the capped and scaled
            // one.
            boolean frameB = info.walkSpeed > 0.1f && (int) (age / 2.0f) % 2 == 1;
            setVisible("tread_left_a", !frameB);
            setVisible("tread_right_a", !frameB);
            setVisible("tread_left_b", frameB);
            setVisible("tread_right_b", frameB);
        }
    }

    private boolean isDrone() {
        return "personal_drone".equals(type) || "scout_drone".equals(type);
    }

    private float rate() {
        return "scout_drone".equals(type) ? 0.1f : 0.12f;
    }

    private String bodyName() {
        return switch (type) {
            case "carry_bot" -> "tub";
            case "combat_bot" -> "torso";
            case "mining_bot" -> "chassis";
            case "repair_bot" -> "column";
            default -> "body";
        };
    }

    /**
     * The phases a and b are opposite, since cos(x + pi) = -cos x, so paired legs swing against
     * each other. Drone types fall through to default and get no walk motion.
     */
    private void walk(float walkPos, float walkSpeed, float age) {
        float a = Mth.cos(walkPos * 0.6662f);
        float b = Mth.cos(walkPos * 0.6662f + PI);
        switch (type) {
            case "mining_bot" -> {
                ModelPart chassis = getPart("chassis");
                if (chassis != null) {
                    // The mining chassis has no legs; it bounces at twice the stride rate instead.
                    chassis.y += Mth.sin(walkPos * 1.3324f) * 0.3f * walkSpeed;
                }
            }
            case "carry_bot" -> {
                rot(getPart("leg_fl"), Axis.X, a * 0.45f * walkSpeed);
                rot(getPart("leg_rr"), Axis.X, a * 0.45f * walkSpeed);
                rot(getPart("leg_fr"), Axis.X, b * 0.45f * walkSpeed);
                rot(getPart("leg_rl"), Axis.X, b * 0.45f * walkSpeed);
            }
            case "repair_bot" -> {
                rot(getPart("leg_front"), Axis.X, a * 0.3f * walkSpeed);
                rot(getPart("leg_left"), Axis.X, b * 0.3f * walkSpeed);
                rot(getPart("leg_right"), Axis.X, b * 0.3f * walkSpeed);
                rot(getPart("column"), Axis.Z, Mth.sin(walkPos * 0.6662f) * 0.03f * walkSpeed);
            }
            case "combat_bot" -> {
                rot(getPart("leg_front"), Axis.X, a * 0.55f * walkSpeed);
                rot(getPart("leg_left"), Axis.X, b * 0.55f * walkSpeed);
                rot(getPart("leg_right"), Axis.X, b * 0.55f * walkSpeed);
            }
            case "scrapling" -> {
                rot(getPart("leg_fl"), Axis.X, a * 0.7f * walkSpeed);
                rot(getPart("leg_rr"), Axis.X, a * 0.7f * walkSpeed);
                rot(getPart("leg_fr"), Axis.X, b * 0.7f * walkSpeed);
                rot(getPart("leg_rl"), Axis.X, b * 0.7f * walkSpeed);
                rot(getPart("body"), Axis.Z, Mth.sin(walkPos * 0.6662f) * 0.06f * walkSpeed);
                set(getPart("tail"), Axis.X, -0.5f + Mth.sin(age * 0.15f) * 0.15f);
            }
            default -> {
            }
        }
    }

    /**
     * Motions run only when the current mode matches the bot's job, and set overwrites any angle
     * the walk put there.
     */
    private void work(CompanionRenderInfo info, CompanionMode mode, float age) {
        switch (type) {
            case "carry_bot" -> {
                if (mode == CompanionMode.CARRY) {
                    float h = Mth.sin(age * 0.15f) * 0.05f;
                    set(getPart("handle_left"), Axis.X, h);
                    set(getPart("handle_right"), Axis.X, h);
                }
            }
            case "mining_bot" -> {
                if (mode == CompanionMode.MINE) {
                    set(getPart("drill_tip"), Axis.Y, (age * 0.6f) % TWO_PI);
                    // A 16-tick cycle: at age % 16 = 8 the cycle is pi, so (1 - cos) / 2 = 1 and
                    // the arm dips the full -0.2; at 0 it returns to rest.
                    float cycle = PI * (age % 16.0f) / 8.0f;
                    set(getPart("drill_arm"), Axis.X, -0.2f * (1.0f - Mth.cos(cycle)) / 2.0f);
                    ModelPart chassis = getPart("chassis");
                    if (chassis != null) {
                        chassis.x += Mth.sin(age * 0.8f) * 0.5f;
                    }
                }
            }
            case "scout_drone" -> {
                if (mode == CompanionMode.SCOUT) {
                    set(getPart("body"), Axis.X, -0.2f);
                }
            }
            case "repair_bot" -> {
                if (mode == CompanionMode.REPAIR) {
                    set(getPart("arm_left"), Axis.X, -0.6f + 0.2f * Mth.sin(age * 0.15f));
                    set(getPart("arm_right"), Axis.X, -0.6f + 0.2f * Mth.sin(age * 0.15f + PI));
                }
            }
            case "combat_bot" -> {
                if (mode == CompanionMode.GUARD) {
                    if (info.aggressive) {
                        ModelPart plate = getPart("plate");
                        if (plate != null) {
                            plate.y -= 1.0f;
                        }
                    } else {
                        set(getPart("head"), Axis.Y, Mth.sin(age * 0.03f) * 0.9f);
                    }
                }
            }
            case "personal_drone" -> {
                if (mode == CompanionMode.CARRY) {
                    set(getPart("fin_left"), Axis.Z, -0.3f);
                    set(getPart("fin_right"), Axis.Z, 0.3f);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Each blend moves from the current angle toward a rest target by the sleep weight, so a
     * half-asleep pose lands halfway.
     */
    private void sleepPose(float blend, boolean perched) {
        switch (type) {
            case "personal_drone" -> {
                blend(getPart("fin_left"), Axis.Z, -0.9f, blend);
                blend(getPart("fin_right"), Axis.Z, 0.9f, blend);
                blend(getPart("body"), Axis.X, 0.15f, blend);
                // A perched personal drone already rests on something, so only the hovering one
                // sinks.
                if (!perched) {
                    rootPart.y += 3.0f * blend;
                }
            }
            case "scout_drone" -> {
                blend(getPart("wing_left"), Axis.Z, -0.5f, blend);
                blend(getPart("wing_right"), Axis.Z, 0.5f, blend);
                blend(getPart("body"), Axis.X, 0.15f, blend);
                rootPart.y += 3.0f * blend;
            }
            case "mining_bot" -> {
                blend(getPart("head"), Axis.X, 0.5f, blend);
                blend(getPart("drill_arm"), Axis.X, 0.3f, blend);
            }
            case "repair_bot" -> {
                blend(getPart("head"), Axis.X, 0.5f, blend);
                blend(getPart("arm_left"), Axis.X, 0.4f, blend);
                blend(getPart("arm_right"), Axis.X, 0.4f, blend);
            }
            case "combat_bot" -> blend(getPart("head"), Axis.X, 0.35f, blend);
            case "carry_bot" -> blend(getPart("cab"), Axis.X, 0.15f, blend);
            case "scrapling" -> {
                blend(getPart("leg_fl"), Axis.X, -1.2f, blend);
                blend(getPart("leg_fr"), Axis.X, -1.2f, blend);
                blend(getPart("leg_rl"), Axis.X, 1.2f, blend);
                blend(getPart("leg_rr"), Axis.X, 1.2f, blend);
                blend(getPart("tail"), Axis.X, -1.4f, blend);
                blend(getPart("head"), Axis.Y, 0.6f, blend);
                ModelPart body = getPart("body");
                if (body != null) {
                    body.y += 2.0f * blend;
                }
            }
            default -> {
            }
        }
    }

    /**
     * Only the personal drone and the scrapling have perch targets; other types keep the pose they
     * already have.
     */
    private void perchPose(float blend) {
        if ("personal_drone".equals(type)) {
            blend(getPart("fin_left"), Axis.Z, -0.6f, blend);
            blend(getPart("fin_right"), Axis.Z, 0.6f, blend);
            blend(getPart("body"), Axis.X, 0.1f, blend);
        } else if ("scrapling".equals(type)) {
            blend(getPart("leg_rl"), Axis.X, -1.3f, blend);
            blend(getPart("leg_rr"), Axis.X, -1.3f, blend);
            blend(getPart("leg_fl"), Axis.X, -0.4f, blend);
            blend(getPart("leg_fr"), Axis.X, -0.4f, blend);
            blend(getPart("tail"), Axis.X, -0.8f, blend);
            blend(getPart("tail"), Axis.Y, 0.9f, blend);
        }
    }

    /**
     * env is sin(pi * min(t, 10) / 10): it rises to 1 at t = 5, falls back to 0 at t = 10 and
     * stays there, since min caps t. Kinds 3 and 4 use the same curve over 6 ticks instead.
     */
    private void impulse(CompanionRenderInfo info, int kind, float t, float age) {
        ModelPart root = rootPart;
        boolean bodyHead = isDrone() || "scrapling".equals(type);
        // Drones and the scrapling nod with the body, because the head does not carry the nod for
        // them.
        ModelPart nod = bodyHead ? getPart("body") : getPart("head");
        ModelPart body = getPart(bodyName());
        float env = Mth.sin(PI * Math.min(t, 10.0f) / 10.0f);
        Trait trait = Trait.byIndex(info.trait);
        switch (kind) {
            case 0 -> {
                if (trait == Trait.GRUMPY) {
                    // A grumpy companion shakes its head instead of bobbing; the sway has a
                    // four-tick period, follows age and is not faded by the envelope.
                    root.yRot += 0.2f * Mth.sin(age * PI / 2.0f);
                } else {
                    root.y -= 2.0f * env;
                    rot(nod, Axis.Z, 0.3f * env);
                }
            }
            case 1 -> {
                // A five-tick body wiggle; eye() also shows the happy eye while this impulse
                // plays.
                rot(body, Axis.Y, 0.15f * Mth.sin(age * TWO_PI / 5.0f));
                if ("scrapling".equals(type)) {
                    rot(getPart("body"), Axis.Z, 0.25f * env);
                }
            }
            case 4 -> {
                if ("carry_bot".equals(type)) {
                    root.y += 3.0f * env;
                } else {
                    root.y += 2.0f * Mth.sin(PI * Math.min(t, 6.0f) / 6.0f);
                }
            }
            case 3 -> root.y -= 3.0f * Mth.sin(PI * Math.min(t, 6.0f) / 6.0f);
            case 2 -> trick(trait, t, body, nod);
            default -> {
            }
        }
    }

    /**
     * Each trait plays its own trick, driven by the impulse clock t.
     */
    private void trick(Trait trait, float t, @Nullable ModelPart body, @Nullable ModelPart nod) {
        ModelPart root = rootPart;
        switch (trait) {
            case LOYAL -> {
                rot(nod, Axis.X, -0.3f);
                rot(getPart("fin_left"), Axis.Z, -0.6f);
                rot(getPart("fin_right"), Axis.Z, 0.6f);
                rot(getPart("arm_left"), Axis.X, -0.6f);
                rot(getPart("arm_right"), Axis.X, -0.6f);
            }
            // One full turn over 20 ticks, then it holds at 2pi, which looks the same as no turn.
            case CURIOUS -> root.yRot += TWO_PI * Math.min(t, 20.0f) / 20.0f;
            case SHOWOFF -> {
                // The flip repeats every 16 ticks for as long as the trick runs.
                float flip = TWO_PI * (t % 16.0f) / 16.0f;
                if (isDrone() || "scrapling".equals(type)) {
                    rot(getPart("body"), Axis.X, flip);
                } else {
                    root.yRot += flip;
                }
            }
            case SLEEPY -> {
                // A single slow roll over 40 ticks.
                float roll = TWO_PI * Math.min(t, 40.0f) / 40.0f;
                if ("scrapling".equals(type)) {
                    rot(getPart("body"), Axis.Z, roll);
                } else if (isDrone()) {
                    rot(getPart("body"), Axis.X, roll);
                } else {
                    root.yRot += roll;
                }
            }
            case GRUMPY -> {
                // Three hops inside the first 18 ticks, one in the first half of each 6-tick
                // window; at t = 7.5, local is 1.5 and sin(pi/2) = 1, so the drop is the full 3
                // units.
                float local = t % 6.0f;
                if (t < 18.0f && local < 3.0f) {
                    root.y -= 3.0f * Mth.sin(PI * local / 3.0f);
                }
            }
            case SHY -> {
                // It ducks 2 units during t from 0 to 4 and again from 8 to 12.
                if (t < 4.0f || (t >= 8.0f && t < 12.0f)) {
                    root.y -= 2.0f;
                }
            }
            default -> {
            }
        }
    }

    /**
     * Returns an index into EYES, checking conditions in priority order. Closed eyes (3) win over
     * everything except the preview. Charging below 50% gives 2, so 40% gives 2 and 50% gives 0.
     */
    private static int eye(CompanionRenderInfo info, boolean gated) {
        if (info.preview) {
            return 0;
        }
        // Sleeping while charging does not force closed eyes; the charging rule below decides
        // instead.
        boolean down = info.sleeping() && !info.charging();
        boolean flat = info.energyPct <= 0 || (info.napping() && info.napTicks >= 10.0f);
        if (down || flat) {
            return 3;
        }
        if (info.impulse == 1) {
            return 1;
        }
        if (info.napping()) {
            return 2;
        }
        if (info.charging()) {
            return info.energyPct >= 50 ? 0 : 2;
        }
        if (gated && info.mode == CompanionMode.REPAIR) {
            return 2;
        }
        if (Trait.byIndex(info.trait) == Trait.SLEEPY && !gated && info.walkSpeed < 0.05f) {
            return 2;
        }
        return 0;
    }

    /**
     * On non-eye passes every eye is hidden. Scout drones map indices 0 to 2 onto the open lens
     * and 3 onto the closed lens.
     */
    private void showEyes() {
        boolean eyesPass = pass == Pass.GLOW_EYES;
        if ("scout_drone".equals(type)) {
            setVisible("lens_open", eyesPass && activeEye != 3);
            setVisible("lens_closed", eyesPass && activeEye == 3);
        } else {
            for (int i = 0; i < EYES.length; i++) {
                setVisible(EYES[i], eyesPass && i == activeEye);
            }
        }
    }

    private void setVisible(String name, boolean visible) {
        ModelPart part = getPart(name);
        if (part != null) {
            part.visible = visible;
        }
    }

    private enum Axis {
        X,
        Y,
        Z
    }

    /**
     * Overwrites the angle; a missing part is skipped.
     */
    private static void set(@Nullable ModelPart part, Axis axis, float value) {
        if (part == null) {
            return;
        }
        switch (axis) {
            case X -> part.xRot = value;
            case Y -> part.yRot = value;
            case Z -> part.zRot = value;
        }
    }

    /**
     * Adds to the angle, so its effect depends on the reset done at the start of animate.
     */
    private static void rot(@Nullable ModelPart part, Axis axis, float delta) {
        if (part == null) {
            return;
        }
        switch (axis) {
            case X -> part.xRot += delta;
            case Y -> part.yRot += delta;
            case Z -> part.zRot += delta;
        }
    }

    /**
     * Lerps from the current angle toward the target: weight 0.25 from 0 toward -0.9 gives -0.225,
     * and weight 1 lands exactly on the target.
     */
    private static void blend(@Nullable ModelPart part, Axis axis, float target, float weight) {
        if (part == null) {
            return;
        }
        switch (axis) {
            case X -> part.xRot = Mth.lerp(weight, part.xRot, target);
            case Y -> part.yRot = Mth.lerp(weight, part.yRot, target);
            case Z -> part.zRot = Mth.lerp(weight, part.zRot, target);
        }
    }
}
