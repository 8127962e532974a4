/*
 * Builds the cube meshes for eight companion body variants and ten wearable hats, and keeps a
 * table of each variant's part names and parents. PARTS is filled once in the static initializer
 * and read through parts() and known(). layer() sends a variant string to a body builder and hat()
 * sends a hat name to a hat builder; each builder creates a new mesh on every call. Body builders
 * register parts in a local name-to-PartDefinition map through add(), so a part can hang from any
 * earlier part by name, and a parent must be added before its children. The PARTS lists name the
 * same parts and parents that the builders produce, including the empty hat mount and the mossback
 * leaf.
 */
package za.co.weldedor.nerocompanion.client.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometry for every companion variant: the part tree each variant declares
 * (see {@link #parts}), the {@link LayerDefinition} built for it (see
 * {@link #layer}), and the hat layers a companion can wear (see {@link #HATS}
 * and {@link #hat}).
 *
 * <p>Each variant has an empty {@code hat} part that marks where hats are
 * mounted, and most have four same-origin eye states
 * ({@code eyes_open}, {@code eyes_happy}, {@code eyes_low},
 * {@code eyes_closed}).
 */
public final class CompanionGeometry {
    /**
     * Key used both in PARTS and in layer(), where it selects the scrapling builder with the leaf
     * part enabled.
     */
    public static final String MOSSBACK = "scrapling/mossback";

    /**
     * A named part and the name of the part it hangs from; {@code "root"}
     * is the mesh root.
     */
    public record Part(String name, String parent) {}

    /**
     * Maps a variant name to its part list. Only the static initializer below writes to it, and
     * the stored lists come from List.of, so callers of parts() cannot modify them.
     */
    private static final Map<String, List<Part>> PARTS = new HashMap<>();

    /**
     * The hat roster: each name has a layer, see {@link #hat}.
     */
    public static final List<String> HATS = List.of(
            "hard_hat", "bobble_beanie", "tiny_crown", "sprout", "halo_ring",
            "sun_visor", "party_cone", "scrap_bucket", "antenna_bow", "headlamp"
    );

    static {
        // In every list a parent appears before its children, the same order the builders add
        // parts in, and every list contains an empty hat part whose parent varies by variant
        // (body, head, tub or torso).
        PARTS.put("personal_drone", List.of(
                new Part("body", "root"), new Part("fin_left", "body"),
                new Part("fin_right", "body"), new Part("nub", "body"),
                // The eye states are same-origin copies of one module.
                new Part("eyes_open", "body"), new Part("eyes_happy", "body"),
                new Part("eyes_low", "body"), new Part("eyes_closed", "body"),
                new Part("hat", "body")));
        // The scout drone has two lens states in place of the four eye states, so looking up
        // eyes_open in this list finds nothing.
        PARTS.put("scout_drone", List.of(
                new Part("body", "root"), new Part("wing_left", "body"),
                new Part("wing_right", "body"), new Part("lens_open", "body"),
                new Part("lens_closed", "body"), new Part("hat", "body")));
        // The four tread parts hang from the root, not the chassis, so a pose on the chassis moves
        // the head, eyes, drill and hat but leaves the treads in place.
        PARTS.put("mining_bot", List.of(
                new Part("chassis", "root"), new Part("tread_left_a", "root"),
                new Part("tread_left_b", "root"), new Part("tread_right_a", "root"),
                new Part("tread_right_b", "root"), new Part("head", "chassis"),
                new Part("eyes_open", "head"), new Part("eyes_happy", "head"),
                new Part("eyes_low", "head"), new Part("eyes_closed", "head"),
                new Part("drill_arm", "chassis"),
                new Part("drill_tip", "drill_arm"), new Part("hat", "head")));
        // Cab and tub are siblings under the root, and the hat hangs from the tub rather than from
        // the cab that carries the eyes.
        PARTS.put("carry_bot", List.of(
                new Part("tub", "root"), new Part("cab", "root"),
                new Part("eyes_open", "cab"), new Part("eyes_happy", "cab"),
                new Part("eyes_low", "cab"), new Part("eyes_closed", "cab"),
                new Part("handle_left", "tub"),
                new Part("handle_right", "tub"), new Part("cargo", "tub"),
                new Part("leg_fl", "root"), new Part("leg_fr", "root"),
                new Part("leg_rl", "root"), new Part("leg_rr", "root"),
                new Part("hat", "tub")));
        // Each tool hangs from its own arm, so rotating an arm carries its tool with it.
        PARTS.put("repair_bot", List.of(
                new Part("column", "root"), new Part("head", "column"),
                new Part("eyes_open", "head"), new Part("eyes_happy", "head"),
                new Part("eyes_low", "head"), new Part("eyes_closed", "head"),
                new Part("arm_left", "column"),
                new Part("arm_right", "column"),
                new Part("tool_wrench", "arm_left"),
                new Part("tool_welder", "arm_right"),
                new Part("leg_front", "root"), new Part("leg_left", "root"),
                new Part("leg_right", "root"), new Part("hat", "head")));
        // The hat hangs from the torso, not the head, so rotating the head leaves the hat where it
        // is.
        PARTS.put("combat_bot", List.of(
                new Part("torso", "root"), new Part("plate", "torso"),
                new Part("head", "torso"), new Part("eyes_open", "head"),
                new Part("eyes_happy", "head"), new Part("eyes_low", "head"),
                new Part("eyes_closed", "head"), new Part("emitter", "torso"),
                new Part("leg_front", "root"), new Part("leg_left", "root"),
                new Part("leg_right", "root"), new Part("hat", "torso")));
        // Legs hang from the root, while the head and the tail chain hang from the body.
        PARTS.put("scrapling", List.of(
                new Part("body", "root"), new Part("head", "body"),
                new Part("eyes_open", "head"), new Part("eyes_happy", "head"),
                new Part("eyes_low", "head"), new Part("eyes_closed", "head"),
                new Part("tail", "body"), new Part("tail_tip", "tail"),
                new Part("leg_fl", "root"), new Part("leg_fr", "root"),
                new Part("leg_rl", "root"), new Part("leg_rr", "root"),
                new Part("hat", "head")));
        // Same as the scrapling list plus a leaf under tail_tip, which matches what
        // scrapling(true) adds.
        PARTS.put("scrapling/mossback", List.of(
                new Part("body", "root"), new Part("head", "body"),
                new Part("eyes_open", "head"), new Part("eyes_happy", "head"),
                new Part("eyes_low", "head"), new Part("eyes_closed", "head"),
                new Part("tail", "body"), new Part("tail_tip", "tail"),
                new Part("leg_fl", "root"), new Part("leg_fr", "root"),
                new Part("leg_rl", "root"), new Part("leg_rr", "root"),
                new Part("hat", "head"), new Part("leaf", "tail_tip")));
    }

    private CompanionGeometry() {
    }

    /**
     * Returns the stored immutable list for a known variant and an empty list otherwise. A null
     * variant also gets the empty list, because a HashMap lookup with a null key returns null. Use
     * known() to tell an unknown variant apart from one with no parts.
     */
    public static List<Part> parts(String variant) {
        List<Part> parts = PARTS.get(variant);
        return parts == null ? List.of() : parts;
    }

    /**
     * True only for the eight keys put in the static initializer. layer() accepts any string, so
     * this is how to detect that layer() would fall back.
     */
    public static boolean known(String variant) {
        return PARTS.containsKey(variant);
    }

    /**
     * Every call builds a new LayerDefinition, and only the mossback case passes true. A null
     * variant throws NullPointerException, as a switch on a null String does.
     */
    public static LayerDefinition layer(String variant) {
        return switch (variant) {
            case "personal_drone" -> personalDrone(false);
            case "scout_drone" -> scoutDrone(false);
            case "mining_bot" -> miningBot(false);
            case "carry_bot" -> carryBot(false);
            case "repair_bot" -> repairBot(false);
            case "combat_bot" -> combatBot(false);
            case "scrapling" -> scrapling(false);
            case "scrapling/mossback" -> scrapling(true);
            default -> personalDrone(false); // unknown variants fall back to the personal drone
        };
    }

    /**
     * The scale for hats worn by {@code type}: the scout drone and the
     * scrapling wear theirs at 0.75, everyone else at full size.
     */
    public static float hatScale(String type) {
        // Matches exact strings only, so null and every other value, including the MOSSBACK key,
        // get 1.0.
        return "scout_drone".equals(type) || "scrapling".equals(type) ? 0.75f : 1.0f;
    }

    /**
     * The layer for a hat named in {@link #HATS}, or {@code null} for an
     * unknown hat.
     */
    public static LayerDefinition hat(String hat) {
        // Every name in HATS has a case here, so hat(name) is non-null for each of them. A null
        // name throws NullPointerException from the string switch instead of returning null.
        return switch (hat) {
            case "hard_hat" -> hardHat();
            case "bobble_beanie" -> bobbleBeanie();
            case "tiny_crown" -> tinyCrown();
            case "sprout" -> sprout();
            case "halo_ring" -> haloRing();
            case "sun_visor" -> sunVisor();
            case "party_cone" -> partyCone();
            case "scrap_bucket" -> scrapBucket();
            case "antenna_bow" -> antennaBow();
            case "headlamp" -> headlamp();
            default -> null;
        };
    }

    private static void add(Map<String, PartDefinition> parts, String parent, String name,
                            CubeListBuilder cubes, PartPose pose) {
        // Looks up the parent by name, attaches the new child to it, and records the child under
        // its own name so later calls can hang parts from it. If the parent is missing, parts.get
        // returns null and the call throws NullPointerException. Reusing a name replaces both the
        // map entry and the child in the mesh.
        parts.put(name, parts.get(parent).addOrReplaceChild(name, cubes, pose));
    }

    // === Body layers ===

    private static LayerDefinition personalDrone(boolean mossback) {
        // Every body builder follows the same steps: put the mesh root in the map under "root",
        // add parts parent-first, add the empty hat mount, then wrap the mesh with its texture
        // size.
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("root", mesh.getRoot());
        // The body pivot is at y 21 and the box runs from -3 to 3, so the body spans y 18 to 24;
        // 24 is the ground line of an entity model. The 8x6x8 box takes 2*(8+8)=32 by 8+6=14
        // texels from (0,0), which is the full width of the 32-wide texture.
        add(parts, "root", "body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -3, -4, 8, 6, 8),
                PartPose.offset(0, 21, 0));
        // The fin pivots sit on the body's side faces at x -4 and +4, and the left box extends 3
        // further outward from its pivot.
        add(parts, "body", "fin_left", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-3, -0.5f, -3, 3, 1, 6),
                PartPose.offset(-4, 0, 0));
        // Uses the same texture offset as fin_left, with mirror() set so that one region serves
        // both fins, flipped for the right side. The box starts at 0 so it extends outward from x
        // +4.
        add(parts, "body", "fin_right", CubeListBuilder.create().mirror()
                        .texOffs(0, 16).addBox(0, -0.5f, -3, 3, 1, 6),
                PartPose.offset(4, 0, 0));
        // The pivot is on the body's top face (y -3) and the 1-high box spans -1 to 0, so the nub
        // stands on top of the body.
        add(parts, "body", "nub", CubeListBuilder.create()
                        .texOffs(0, 24).addBox(-1, -1, -1, 2, 1, 2),
                PartPose.offset(0, -3, 0));
        // Four eye states at the same origin, each with its own texture.
        add(parts, "body", "eyes_open", CubeListBuilder.create()
                        .texOffs(18, 16).addBox(-3, -2, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        // Each 6x3x1 eye box needs 14 by 4 texels, so u 18+14 ends at the 32 edge and the four
        // states stack at v 16, 20, 24 and 28 without overlap. The box spans z -4.5 to -3.5, half
        // a unit out from the body front at -4.
        add(parts, "body", "eyes_happy", CubeListBuilder.create()
                        .texOffs(18, 20).addBox(-3, -2, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "body", "eyes_low", CubeListBuilder.create()
                        .texOffs(18, 24).addBox(-3, -2, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "body", "eyes_closed", CubeListBuilder.create()
                        .texOffs(18, 28).addBox(-3, -2, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        // Empty hat mount on the body top.
        add(parts, "body", "hat", CubeListBuilder.create(), PartPose.offset(0, -4, 0));
        // Rejects a mossback request for a variant that has no leaf part; layer() passes true only
        // to scrapling.
        if (mossback) {
            throw new IllegalArgumentException("only the scrapling has a mossback override");
        }
        // The fin region 3x1x6 needs 2*(6+3)=18 by 7 texels from (0,16), covering u 0 to 17, which
        // is why the eyes start at u 18.
        return LayerDefinition.create(mesh, 32, 32);
    }

    private static LayerDefinition scoutDrone(boolean mossback) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("root", mesh.getRoot());
        // The box spans y -3 to 1, so from pivot 21 the body covers y 18 to 22. Its depth runs
        // from z -6 to 0, so the body lies entirely in front of its pivot.
        add(parts, "root", "body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -3, -6, 8, 4, 6),
                PartPose.offset(0, 21, 0));
        // The wing boxes span z -4 to 6, so they reach 6 units behind the body's back face at z 0.
        add(parts, "body", "wing_left", CubeListBuilder.create()
                        .texOffs(0, 10).addBox(-5, -0.5f, -4, 5, 3, 10),
                PartPose.offset(-4, -1, 0));
        add(parts, "body", "wing_right", CubeListBuilder.create().mirror()
                        .texOffs(0, 10).addBox(0, -0.5f, -4, 5, 3, 10),
                PartPose.offset(4, -1, 0));
        // The lens box spans z -6.5 to -5.5 across the body front at -6. An 8x2x1 box needs 3
        // texture rows, so the two states at v 23 and 26 sit back to back.
        add(parts, "body", "lens_open", CubeListBuilder.create()
                        .texOffs(0, 23).addBox(-4, -2, -6.5f, 8, 2, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "body", "lens_closed", CubeListBuilder.create()
                        .texOffs(0, 26).addBox(-4, -2, -6.5f, 8, 2, 1),
                PartPose.offset(0, 0, 0));
        // Hat mount on the front part of the body top.
        add(parts, "body", "hat", CubeListBuilder.create(), PartPose.offset(0, -3, -2));
        if (mossback) {
            throw new IllegalArgumentException("only the scrapling has a mossback override");
        }
        return LayerDefinition.create(mesh, 32, 32);
    }

    private static LayerDefinition miningBot(boolean mossback) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("root", mesh.getRoot());
        // The chassis pivot is on the ground line (y 24) and its box runs from -14 to -4, so the
        // chassis floats 4 units up, exactly the height of the treads beneath it (-4 to 0).
        add(parts, "root", "chassis", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6, -14, -6, 12, 10, 12),
                PartPose.offset(0, 24, 0));
        // The left tread boxes span x -7 to -4 and overlap the chassis side at -6 by 2. The a and
        // b copies share the same geometry and differ only in texture u (0 against 2).
        add(parts, "root", "tread_left_a", CubeListBuilder.create()
                        .texOffs(0, 34).addBox(-7, -4, -7, 3, 4, 14),
                PartPose.offset(0, 24, 0));
        add(parts, "root", "tread_left_b", CubeListBuilder.create()
                        .texOffs(2, 34).addBox(-7, -4, -7, 3, 4, 14),
                PartPose.offset(0, 24, 0));
        // The right treads repeat the left geometry at x 4 to 7, without mirror().
        add(parts, "root", "tread_right_a", CubeListBuilder.create()
                        .texOffs(0, 34).addBox(4, -4, -7, 3, 4, 14),
                PartPose.offset(0, 24, 0));
        add(parts, "root", "tread_right_b", CubeListBuilder.create()
                        .texOffs(2, 34).addBox(4, -4, -7, 3, 4, 14),
                PartPose.offset(0, 24, 0));
        // The head pivot is on the chassis top face (-14) and one unit forward (z -1), and the
        // head box rises from there (-4 to 0).
        add(parts, "chassis", "head", CubeListBuilder.create()
                        .texOffs(0, 22).addBox(-4, -4, -3, 8, 4, 6),
                PartPose.offset(0, -14, -1));
        // The eye boxes need 14 texels of width each, so starting at u 48 they end at 61 inside
        // the 64-wide texture; the four states sit at v 0, 4, 8 and 12. They span z -3.5 to -2.5
        // across the head front at -3.
        add(parts, "head", "eyes_open", CubeListBuilder.create()
                        .texOffs(48, 0).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_happy", CubeListBuilder.create()
                        .texOffs(48, 4).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_low", CubeListBuilder.create()
                        .texOffs(48, 8).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_closed", CubeListBuilder.create()
                        .texOffs(48, 12).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        // The arm pivots on the chassis front face (z -6) at y -9, midway up the -14 to -4 chassis
        // box, and its box runs 8 forward.
        add(parts, "chassis", "drill_arm", CubeListBuilder.create()
                        .texOffs(28, 22).addBox(-2, -2, -8, 4, 4, 8),
                PartPose.offset(0, -9, -6));
        // The tip pivots at the arm's far end (z -8 in arm space) and extends 4 further, so it
        // ends at z -18, 12 units in front of the chassis face.
        add(parts, "drill_arm", "drill_tip", CubeListBuilder.create()
                        .texOffs(52, 22).addBox(-1, -1, -4, 2, 2, 4),
                PartPose.offset(0, 0, -8));
        // Hat mount on the head top.
        add(parts, "head", "hat", CubeListBuilder.create(), PartPose.offset(0, -4, 0));
        if (mossback) {
            throw new IllegalArgumentException("only the scrapling has a mossback override");
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static LayerDefinition carryBot(boolean mossback) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("root", mesh.getRoot());
        // The tub pivot is at y 15 with its box from -10 to 0, so it covers y 5 to 15. It rests on
        // the cab (y 15 to 20), which rests on the legs (y 20 to 24), so the three stack without
        // gap or overlap.
        add(parts, "root", "tub", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6, -10, -5, 12, 10, 10),
                PartPose.offset(0, 15, 0));
        add(parts, "root", "cab", CubeListBuilder.create()
                        .texOffs(0, 20).addBox(-5, -5, -4, 10, 5, 8),
                PartPose.offset(0, 20, 0));
        // The eyes span z -4.5 to -3.5 across the cab front at -4. Each state needs 14 texels of
        // width, so the columns at u 36 (36 to 49) and u 50 (50 to 63) fit the 64-wide texture,
        // with two rows at v 20 and 24.
        add(parts, "cab", "eyes_open", CubeListBuilder.create()
                        .texOffs(36, 20).addBox(-3, -4, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "cab", "eyes_happy", CubeListBuilder.create()
                        .texOffs(50, 20).addBox(-3, -4, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "cab", "eyes_low", CubeListBuilder.create()
                        .texOffs(36, 24).addBox(-3, -4, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "cab", "eyes_closed", CubeListBuilder.create()
                        .texOffs(50, 24).addBox(-3, -4, -4.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        // The handle pivots sit on the tub's side faces at x -6 and +6, halfway up the tub (y -5
        // of -10 to 0), and the boxes extend 2 outward.
        add(parts, "tub", "handle_left", CubeListBuilder.create()
                        .texOffs(12, 33).addBox(-2, -1, -3, 2, 2, 6),
                PartPose.offset(-6, -5, 0));
        add(parts, "tub", "handle_right", CubeListBuilder.create().mirror()
                        .texOffs(12, 33).addBox(0, -1, -3, 2, 2, 6),
                PartPose.offset(6, -5, 0));
        // The cargo pivot is on the tub rim (-10) and its box spans -2 to 1, so it pokes 2 above
        // the rim and sits 1 inside it.
        add(parts, "tub", "cargo", CubeListBuilder.create()
                        .texOffs(28, 33).addBox(-4, -2, -3, 8, 3, 6),
                PartPose.offset(0, -10, 0));
        // Legs pivot at y 20, z +-2.5, as children of the root.
        add(parts, "root", "leg_fl", CubeListBuilder.create()
                        .texOffs(0, 33).addBox(-1.5f, 0, -1.5f, 3, 4, 3),
                PartPose.offset(-3.5f, 20, -2.5f));
        // Only the right legs are mirrored; all four legs share one texture region.
        add(parts, "root", "leg_fr", CubeListBuilder.create().mirror()
                        .texOffs(0, 33).addBox(-1.5f, 0, -1.5f, 3, 4, 3),
                PartPose.offset(3.5f, 20, -2.5f));
        add(parts, "root", "leg_rl", CubeListBuilder.create()
                        .texOffs(0, 33).addBox(-1.5f, 0, -1.5f, 3, 4, 3),
                PartPose.offset(-3.5f, 20, 2.5f));
        add(parts, "root", "leg_rr", CubeListBuilder.create().mirror()
                        .texOffs(0, 33).addBox(-1.5f, 0, -1.5f, 3, 4, 3),
                PartPose.offset(3.5f, 20, 2.5f));
        // Hat mount on the tub top.
        add(parts, "tub", "hat", CubeListBuilder.create(), PartPose.offset(0, -10, 0));
        if (mossback) {
            throw new IllegalArgumentException("only the scrapling has a mossback override");
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static LayerDefinition repairBot(boolean mossback) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("root", mesh.getRoot());
        // The column spans y 10 to 20 from pivot 20, and the 4-tall feet fill y 20 to 24 below it.
        add(parts, "root", "column", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -10, -4, 8, 10, 8),
                PartPose.offset(0, 20, 0));
        // Head sits on the column top.
        add(parts, "column", "head", CubeListBuilder.create()
                        .texOffs(32, 0).addBox(-3.5f, -5, -3.5f, 7, 5, 7),
                PartPose.offset(0, -10, 0));
        // Eyes on the front face of the head.
        add(parts, "head", "eyes_open", CubeListBuilder.create()
                        .texOffs(0, 18).addBox(-2.5f, -4, -4, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        // The head front face is at z -3.5, so eye boxes at -4 to -3 stand half a unit proud of
        // it. A 5x3x1 box needs 12 by 4 texels, so the states tile at u 0 and 12 and v 18 and 22.
        add(parts, "head", "eyes_happy", CubeListBuilder.create()
                        .texOffs(12, 18).addBox(-2.5f, -4, -4, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_low", CubeListBuilder.create()
                        .texOffs(0, 22).addBox(-2.5f, -4, -4, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_closed", CubeListBuilder.create()
                        .texOffs(12, 22).addBox(-2.5f, -4, -4, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        // The arm pivots are on the column sides (x -4 and +4), one unit below the top (-9), and
        // the 7-tall boxes rise from there.
        add(parts, "column", "arm_left", CubeListBuilder.create()
                        .texOffs(0, 40).addBox(-2, -7, -1, 2, 7, 2),
                PartPose.offset(-4, -9, 0));
        add(parts, "column", "arm_right", CubeListBuilder.create().mirror()
                        .texOffs(0, 40).addBox(0, -7, -1, 2, 7, 2),
                PartPose.offset(4, -9, 0));
        // Tool pivots sit at the arm tops (-7). An x of -1 centres the 3-wide tool over the left
        // arm box (x -2 to 0), and +1 does the same over the right arm (0 to 2).
        add(parts, "arm_left", "tool_wrench", CubeListBuilder.create()
                        .texOffs(24, 40).addBox(-1.5f, -2, -1.5f, 3, 2, 3),
                PartPose.offset(-1, -7, 0));
        add(parts, "arm_right", "tool_welder", CubeListBuilder.create()
                        .texOffs(36, 40).addBox(-1.5f, -2, -1.5f, 3, 2, 3),
                PartPose.offset(1, -7, 0));
        // Feet pivot at y 20 (front z -3, sides x +-3).
        add(parts, "root", "leg_front", CubeListBuilder.create()
                        .texOffs(28, 18).addBox(-1, 0, -1, 2, 4, 2),
                PartPose.offset(0, 20, -3));
        // None of the three feet is mirrored; all three share the texture region at (28, 18).
        add(parts, "root", "leg_left", CubeListBuilder.create()
                        .texOffs(28, 18).addBox(-1, 0, -1, 2, 4, 2),
                PartPose.offset(-3, 20, 2));
        add(parts, "root", "leg_right", CubeListBuilder.create()
                        .texOffs(28, 18).addBox(-1, 0, -1, 2, 4, 2),
                PartPose.offset(3, 20, 2));
        // Hat mount on the head top.
        add(parts, "head", "hat", CubeListBuilder.create(), PartPose.offset(0, -5, 0));
        if (mossback) {
            throw new IllegalArgumentException("only the scrapling has a mossback override");
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static LayerDefinition combatBot(boolean mossback) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("root", mesh.getRoot());
        // The torso pivot is at y 16 and its box spans -9 to 0, covering y 7 to 16 above the
        // 8-tall legs (16 to 24). The plate and the head both pivot at the torso top (-9). The
        // plate box rises 7 more, so its top is 16 above the torso pivot, the same -16 the hat
        // mount uses.
        add(parts, "root", "torso", CubeListBuilder.create()
                        .texOffs(24, 11).addBox(-4, -9, -3.5f, 8, 9, 7),
                PartPose.offset(0, 16, 0));
        // Shoulder plate, wider than the torso.
        add(parts, "torso", "plate", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-8, -7, -4, 16, 3, 8),
                PartPose.offset(0, -9, 0));
        // Head and emitter hang from the torso top.
        add(parts, "torso", "head", CubeListBuilder.create()
                        .texOffs(0, 11).addBox(-3, -4, -3, 6, 5, 6),
                PartPose.offset(0, -9, 0));
        // Eye boxes span z -3.5 to -2.5 across the head front at -3. Each needs 14 by 4 texels, so
        // the states tile at u 0 and 14 and v 30 and 34.
        add(parts, "head", "eyes_open", CubeListBuilder.create()
                        .texOffs(0, 30).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_happy", CubeListBuilder.create()
                        .texOffs(14, 30).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_low", CubeListBuilder.create()
                        .texOffs(0, 34).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_closed", CubeListBuilder.create()
                        .texOffs(14, 34).addBox(-3, -3, -3.5f, 6, 3, 1),
                PartPose.offset(0, 0, 0));
        // The emitter box spans x 2 to 6, to the right of the head's x -3 to 3 span, and it pivots
        // at the torso top.
        add(parts, "torso", "emitter", CubeListBuilder.create()
                        .texOffs(0, 22).addBox(2, -4, -4, 4, 2, 6),
                PartPose.offset(0, -9, 0));
        // Legs pivot at y 16 (front z -2, sides x +-2.5), as children of the root.
        add(parts, "root", "leg_front", CubeListBuilder.create()
                        .texOffs(0, 44).addBox(-1.5f, 0, -1.5f, 3, 8, 3),
                PartPose.offset(0, 16, -2));
        // The front and left legs use the unmirrored region; only leg_right sets mirror().
        add(parts, "root", "leg_left", CubeListBuilder.create()
                        .texOffs(0, 44).addBox(-1.5f, 0, -1.5f, 3, 8, 3),
                PartPose.offset(-2.5f, 16, 2));
        add(parts, "root", "leg_right", CubeListBuilder.create().mirror()
                        .texOffs(0, 44).addBox(-1.5f, 0, -1.5f, 3, 8, 3),
                PartPose.offset(2.5f, 16, 2));
        // Hat mount above the head, hung from the torso.
        add(parts, "torso", "hat", CubeListBuilder.create(), PartPose.offset(0, -16, 0));
        if (mossback) {
            throw new IllegalArgumentException("only the scrapling has a mossback override");
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static LayerDefinition scrapling(boolean mossback) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        parts.put("root", mesh.getRoot());
        // The body pivot is at y 21 and its box spans -5 to 0, so the body covers y 16 to 21 above
        // the 3-tall legs at y 21 to 24.
        add(parts, "root", "body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5f, -5, -4, 7, 5, 8),
                PartPose.offset(0, 21, 0));
        // The head pivots on the body front face (z -4), one unit below the body top (-4 of -5 to
        // 0), and its box extends 5 further forward.
        add(parts, "body", "head", CubeListBuilder.create()
                        .texOffs(30, 0).addBox(-2.5f, -3, -5, 5, 4, 5),
                PartPose.offset(0, -4, -4));
        // Eyes on the front face (z -5.5 of the -5..0 head).
        add(parts, "head", "eyes_open", CubeListBuilder.create()
                        .texOffs(0, 13).addBox(-2.5f, -2, -5.5f, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        // A 5x3x1 eye box needs 12 texels of width, so the four states sit side by side at u 0,
        // 12, 24 and 36 on row v 13.
        add(parts, "head", "eyes_happy", CubeListBuilder.create()
                        .texOffs(12, 13).addBox(-2.5f, -2, -5.5f, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_low", CubeListBuilder.create()
                        .texOffs(24, 13).addBox(-2.5f, -2, -5.5f, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        add(parts, "head", "eyes_closed", CubeListBuilder.create()
                        .texOffs(36, 13).addBox(-2.5f, -2, -5.5f, 5, 3, 1),
                PartPose.offset(0, 0, 0));
        // Tail off the body back, with the tip at its far end.
        add(parts, "body", "tail", CubeListBuilder.create()
                        .texOffs(40, 20).addBox(-0.5f, -0.5f, 0, 1, 1, 5),
                PartPose.offset(0, -4, 4));
        // The tip pivots at the tail's far end (z 5), and its box rises 2 units from there (y -2
        // to 0).
        add(parts, "tail", "tail_tip", CubeListBuilder.create()
                        .texOffs(52, 20).addBox(-0.5f, -2, -0.5f, 1, 2, 1),
                PartPose.offset(0, 0, 5));
        // Legs pivot at y 21 (x +-2.5, front z -2 / back z +2), as children of the root.
        add(parts, "root", "leg_fl", CubeListBuilder.create()
                        .texOffs(0, 20).addBox(-1, 0, -1, 2, 3, 2),
                PartPose.offset(-2.5f, 21, -2));
        // Each leg has its own texture region, at u 0, 8, 16 and 24; a 2x3x2 box needs 8 texels of
        // width, so no mirror is used.
        add(parts, "root", "leg_fr", CubeListBuilder.create()
                        .texOffs(8, 20).addBox(-1, 0, -1, 2, 3, 2),
                PartPose.offset(2.5f, 21, -2));
        add(parts, "root", "leg_rl", CubeListBuilder.create()
                        .texOffs(16, 20).addBox(-1, 0, -1, 2, 3, 2),
                PartPose.offset(-2.5f, 21, 2));
        add(parts, "root", "leg_rr", CubeListBuilder.create()
                        .texOffs(24, 20).addBox(-1, 0, -1, 2, 3, 2),
                PartPose.offset(2.5f, 21, 2));
        // Hat mount on the head top.
        add(parts, "head", "hat", CubeListBuilder.create(), PartPose.offset(0, -3, -1.5f));
        // The leaf is the only mossback addition. Its pivot at -2 is the tail tip's box top, and
        // the -1 to 0 leaf box rests on it. Its u of 56 follows the tip's 4-wide region at 52 to
        // 55.
        if (mossback) {
            // The leaf sits on top of the tail tip.
            add(parts, "tail_tip", "leaf", CubeListBuilder.create()
                            .texOffs(56, 20).addBox(-1, -1, -1, 2, 1, 2),
                    PartPose.offset(0, -2, 0));
        }
        // Both scrapling forms use 64x32; the leaf's 8-wide region ends at u 63, the last column.
        return LayerDefinition.create(mesh, 64, 32);
    }

    // === Hats (64x32 layers) ===

    private static LayerDefinition hardHat() {
        // Every hat builder attaches boxes straight to the mesh root with PartPose.ZERO, so box
        // coordinates are relative to the hat origin and negative y places geometry above it. The
        // brim spans y -1 to 0 at the base and is one unit wider each side than the dome, which
        // sits on top of it from y -5 to -1.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("dome", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -5, -4, 8, 4, 8),
                PartPose.ZERO);
        root.addOrReplaceChild("brim", CubeListBuilder.create()
                        .texOffs(0, 12).addBox(-5, -1, -5, 10, 1, 10),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition bobbleBeanie() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("dome", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -5, -4, 8, 5, 8),
                PartPose.ZERO);
        // The bobble spans y -7 to -5, so it rests on the dome top at -5.
        root.addOrReplaceChild("bobble", CubeListBuilder.create()
                        .texOffs(32, 0).addBox(-1, -7, -1, 2, 2, 2),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition tinyCrown() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("ring", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3, -3, -3, 6, 3, 6),
                PartPose.ZERO);
        // The points are 1x1x1 boxes at the ring's four corners (x -3 or 2, z -3 or 2), one unit
        // above the ring top at y -3.
        root.addOrReplaceChild("point_fl", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-3, -4, -3, 1, 1, 1),
                PartPose.ZERO);
        root.addOrReplaceChild("point_fr", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(2, -4, -3, 1, 1, 1),
                PartPose.ZERO);
        root.addOrReplaceChild("point_bl", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(-3, -4, 2, 1, 1, 1),
                PartPose.ZERO);
        root.addOrReplaceChild("point_br", CubeListBuilder.create()
                        .texOffs(24, 0).addBox(2, -4, 2, 1, 1, 1),
                PartPose.ZERO);
        // The jewel spans z -3.5 to -2.5 across the ring front at -3, centred on x.
        root.addOrReplaceChild("jewel", CubeListBuilder.create()
                        .texOffs(28, 0).addBox(-0.5f, -2, -3.5f, 1, 1, 1),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition sprout() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("stem", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-0.5f, -4, -0.5f, 1, 4, 1),
                PartPose.ZERO);
        // The left leaf sits level with the stem top at y -4 and the right leaf one lower at -3;
        // each runs 2 units out from the stem's -0.5 to 0.5 width.
        root.addOrReplaceChild("leaf_left", CubeListBuilder.create()
                        .texOffs(4, 0).addBox(-2.5f, -4, -0.5f, 2, 1, 1),
                PartPose.ZERO);
        root.addOrReplaceChild("leaf_right", CubeListBuilder.create()
                        .texOffs(4, 0).addBox(0.5f, -3, -0.5f, 2, 1, 1),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition haloRing() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // A square ring built from four thin strips.
        root.addOrReplaceChild("ring_front", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -3, -4, 8, 1, 1),
                PartPose.ZERO);
        // The front and back strips are 8 long at z -4 and z 3. The side strips are 6 long and
        // fill z -3 to 3 between them, so no two strips overlap.
        root.addOrReplaceChild("ring_back", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -3, 3, 8, 1, 1),
                PartPose.ZERO);
        root.addOrReplaceChild("ring_left", CubeListBuilder.create()
                        .texOffs(0, 2).addBox(-4, -3, -3, 1, 1, 6),
                PartPose.ZERO);
        root.addOrReplaceChild("ring_right", CubeListBuilder.create()
                        .texOffs(0, 2).addBox(3, -3, -3, 1, 1, 6),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition sunVisor() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The brim spans z -7 to -1, entirely in front of the origin. The glass spans y 0 to 2, so
        // it hangs below the origin under the brim's front edge.
        root.addOrReplaceChild("brim", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5, -1, -7, 10, 1, 6),
                PartPose.ZERO);
        root.addOrReplaceChild("glass", CubeListBuilder.create()
                        .texOffs(0, 7).addBox(-4, 0, -7, 8, 2, 1),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition partyCone() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("cone_base", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3, -3, -3, 6, 3, 6),
                PartPose.ZERO);
        // The tiers stack and narrow: base y -3 to 0 at 6 wide, middle -6 to -3 at 4 wide, then
        // the pom from -8 to -6 at 2 wide.
        root.addOrReplaceChild("cone_mid", CubeListBuilder.create()
                        .texOffs(0, 9).addBox(-2, -6, -2, 4, 3, 4),
                PartPose.ZERO);
        root.addOrReplaceChild("pom", CubeListBuilder.create()
                        .texOffs(16, 9).addBox(-1, -8, -1, 2, 2, 2),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition scrapBucket() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // One 7x6x7 box spanning y -6 to 0 makes up the whole hat.
        root.addOrReplaceChild("bucket", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5f, -6, -3.5f, 7, 6, 7),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition antennaBow() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("antenna", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-0.5f, -3, -0.5f, 1, 3, 1),
                PartPose.ZERO);
        // The bow spans y -5 to -3, so it rests on the antenna top at -3.
        root.addOrReplaceChild("bow", CubeListBuilder.create()
                        .texOffs(4, 0).addBox(-2, -5, -0.5f, 4, 2, 1),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static LayerDefinition headlamp() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The housing spans z -4 to -1, in front of the origin, and y -3 to 0.
        root.addOrReplaceChild("housing", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2, -3, -4, 4, 3, 3),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

}
