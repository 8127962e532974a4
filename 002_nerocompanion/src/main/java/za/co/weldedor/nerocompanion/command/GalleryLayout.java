package za.co.weldedor.nerocompanion.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.GalleryPose;
import za.co.weldedor.nerocompanion.look.Look;

/**
 * The gallery hall's layout, as a pure function.
 *
 * <p>Every coordinate in the hall is an offset from the spot the operator stands,
 * computed here from the companion displays and the wall entries: rows of
 * companions grouped by section, a wall of framed items behind them with one
 * header per group, and the chargers along the front edge.
 */
public final class GalleryLayout {

    private GalleryLayout() {}

    /** Companion columns: x of the first one and the spacing between them. */
    public static final int FIRST_X = 4;
    /**
     * Column i stands at x = 4 + 3i, so the twelve columns run from x 4 to x 37.
     */
    public static final int STEP = 3;

    /** z of the first companion row. */
    public static final int FIRST_ROW_Z = 3;
    /** Spacing between companion rows. */
    public static final int ROW_STEP = 5;
    /** Companions per row; a section longer than this wraps onto another row. */
    public static final int MAX_COLUMNS = 12;

    /**
     * Chargers stand at x 1, at z 3, 8 and 13, which are the first three row z values.
     */
    public static final int CHARGER_X = 1;
    public static final int CHARGERS = 3;
    public static final int HEIGHT = 6;

    /** Wall entries per column; groups are separated by one empty column. */
    public static final int WALL_ROWS = 4;
    /** Distance from the last companion row to the wall. */
    public static final int WALL_GAP_Z = ROW_STEP;

    /** Section ids. */
    public static final String STANDARD = "standard";
    public static final String SKINS = "skins";
    public static final String FAMILY = "family";
    public static final String HATS = "hats";
    public static final String RESTING = "resting";
    public static final String WORKING = "working";
    public static final String STATUS = "status";

    public static final String WALL_ITEMS = "items";
    public static final String WALL_FILLED = "filled";
    public static final String WALL_BLUEPRINTS = "blueprints";
    public static final String WALL_EGGS = "eggs";

    /** Status row: the energy percentages shown, then one display per bond level. */
    public static final int[] ENERGY_LEVELS = {100, 50, 20, 10, 0};
    public static final int BOND_LEVELS = 5;
    public static final int EGG_STAGES = 3;

    /** The work pose shown for each companion type path. */
    public static final Map<String, CompanionMode> WORK_POSES = workPoses();

    /**
     * Keyed by path only, so a type's namespace is ignored. Types with no entry get no working
     * display.
     */
    private static Map<String, CompanionMode> workPoses() {
        Map<String, CompanionMode> map = new LinkedHashMap<>();
        map.put("personal_drone", CompanionMode.CARRY);
        map.put("scout_drone", CompanionMode.SCOUT);
        map.put("mining_bot", CompanionMode.MINE);
        map.put("carry_bot", CompanionMode.CARRY);
        map.put("repair_bot", CompanionMode.REPAIR);
        map.put("combat_bot", CompanionMode.GUARD);
        return Collections.unmodifiableMap(map);
    }

    /** The type that also gets a napping display in the resting section. */
    private static final String NAPPER = "scrapling";

    /**
     * One companion display: its section, type, looks, pose, the label typed in
     * its nameplate, and whether it stands on a charging pad.
     */
    public record Display(String section, Identifier type, Optional<Identifier> skin,
                          Optional<Identifier> hat, GalleryPose pose, String name, boolean onPad) {}

    /** What kind of stack a wall entry shows. */
    public enum WallKind { ITEM, FILLED_CAPSULE, BLUEPRINT, EGG_STAGE }

    /**
     * One placed companion: the display it carries and where its slot stands,
     * as x (dx) and z (dz) offsets from the operator's origin.
     */
    public record Slot(Display display, int dx, int dz) {}

    /** One placed wall entry and its slot on the wall. */
    public record WallSlot(WallItem item, int dx, int dy) {}

    /** One group header on the wall: dx starts the group's run. */
    public record Label(String group, int dx, int columns, int count) {}

    /** One companion row: its section, z and number of companions. */
    public record Row(String section, int dz, int count) {}

    /** A wall entry: its group, kind, and the item, companion type or egg stage it shows. */
    public record WallItem(String group, WallKind kind, @Nullable Identifier item,
                           @Nullable Identifier type, int stage) {}

    /**
     * The whole layout: measurements for the builder and lists for placement.
     */
    public record Plan(
            int length, int depth, int height, int wallZ,
            List<Row> rows,
            List<Slot> companions,
            List<WallSlot> wall,
            List<Label> labels,
            List<int[]> chargers) {

        public int companionCount() {
            return companions.size();
        }

        /** How many companions stand in one section. */
        public int count(String section) {
            int n = 0;
            for (Slot s : companions) {
                if (s.display().section().equals(section)) {
                    n++;
                }
            }
            return n;
        }

        /** How many entries hang in one wall group. */
        public int wallCount(String group) {
            int n = 0;
            for (WallSlot s : wall) {
                if (s.item().group().equals(group)) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Every companion display, in section order: standard, skins, family skins,
     * hats, resting, working, then the status row of energy and bond levels.
     */
    public static List<Display> displays(List<Identifier> types, Collection<Look> skins,
                                         Collection<Look> hats) {
        // Looks are sorted by id string, so display order does not depend on the collection's
        // order.
        List<Look> skinList = sorted(skins);
        List<Look> hatList = sorted(hats);
        List<Display> out = new ArrayList<>();
        for (Identifier type : types) {
            out.add(plain(STANDARD, type, Optional.empty(), Optional.empty(), GalleryPose.still()));
        }
        for (Identifier type : types) {
            for (Look skin : skinList) {
                // Ordinary skins need allows(type). The default skin and family skins are left out
                // here.
                if (!skin.family() && !skin.isDefault() && skin.allows(type)) {
                    out.add(plain(SKINS, type, Optional.of(skin.id()), Optional.empty(), GalleryPose.still()));
                }
            }
        }
        for (Look skin : skinList) {
            // Family skins go on every type, with no allows check.
            if (skin.family()) {
                for (Identifier type : types) {
                    out.add(plain(FAMILY, type, Optional.of(skin.id()), Optional.empty(), GalleryPose.still()));
                }
            }
        }
        for (Look hat : hatList) {
            for (Identifier type : types) {
                if (hat.allows(type)) {
                    out.add(plain(HATS, type, Optional.empty(), Optional.of(hat.id()), GalleryPose.still()));
                }
            }
        }
        for (Identifier type : types) {
            out.add(plain(RESTING, type, Optional.empty(), Optional.empty(), GalleryPose.asleep()));
        }
        for (Identifier type : types) {
            // Only the first type with this path gets the napping display.
            if (type.getPath().equals(NAPPER)) {
                out.add(plain(RESTING, type, Optional.empty(), Optional.empty(), GalleryPose.napping()));
                break;
            }
        }
        for (Identifier type : types) {
            CompanionMode mode = WORK_POSES.get(type.getPath());
            if (mode != null) {
                out.add(plain(WORKING, type, Optional.empty(), Optional.empty(),
                        GalleryPose.working(mode)));
            }
        }
        // The charging display uses the first type and stands on a pad. With no types, there are
        // no charging or status displays.
        if (!types.isEmpty()) {
            out.add(new Display(WORKING, types.get(0), Optional.empty(), Optional.empty(),
                    GalleryPose.charging(), "", true));
        }
        if (!types.isEmpty()) {
            Identifier ghost = types.get(0);
            for (int percent : ENERGY_LEVELS) {
                // Energy displays are named "100%" down to "0%" and use the pose from withName.
                // Bond displays are named "Bond 0" to "Bond 4" with their pose as given.
                out.add(new Display(STATUS, ghost, Optional.empty(), Optional.empty(),
                        withName(GalleryPose.energy(percent)), percent + "%", false));
            }
            for (int tier = 0; tier < BOND_LEVELS; tier++) {
                out.add(new Display(STATUS, ghost, Optional.empty(), Optional.empty(),
                        GalleryPose.bond(tier), "Bond " + tier, false));
            }
        }
        return out;
    }

    /**
     * The wall entries in reading order: the mod's items, a filled capsule and a
     * blueprint per companion type, and the scrap egg at each stage.
     */
    public static List<WallItem> wallItems(List<Identifier> items, List<Identifier> types) {
        List<WallItem> out = new ArrayList<>();
        // This group order (items, filled, blueprints, eggs) becomes the wall's left-to-right
        // order, because plan keeps first appearance.
        for (Identifier item : items) {
            out.add(new WallItem(WALL_ITEMS, WallKind.ITEM, item, null, 0));
        }
        for (Identifier type : types) {
            out.add(new WallItem(WALL_FILLED, WallKind.FILLED_CAPSULE, null, type, 0));
        }
        for (Identifier type : types) {
            out.add(new WallItem(WALL_BLUEPRINTS, WallKind.BLUEPRINT, null, type, 0));
        }
        for (int stage = 0; stage < EGG_STAGES; stage++) {
            out.add(new WallItem(WALL_EGGS, WallKind.EGG_STAGE, null, null, stage));
        }
        return out;
    }

    public static Plan plan(List<Display> displays, List<WallItem> wallItems) {
        // Group by section, preserving first appearance.
        Map<String, List<Display>> sections = new LinkedHashMap<>();
        for (Display d : displays) {
            sections.computeIfAbsent(d.section(), k -> new ArrayList<>()).add(d);
        }
        List<Row> rows = new ArrayList<>();
        List<Slot> companions = new ArrayList<>();
        // deepest starts at 1, so an empty plan still measures one column.
        int deepest = 1;
        int stacked = 0;
        for (Map.Entry<String, List<Display>> section : sections.entrySet()) {
            List<Display> inGroup = section.getValue();
            // A section of 25 displays becomes rows of 12, 12 and 1. stacked counts across all
            // sections, so each row is ROW_STEP deeper than the one before.
            for (int start = 0; start < inGroup.size(); start += MAX_COLUMNS) {
                int dz = FIRST_ROW_Z + stacked * ROW_STEP;
                int width = Math.min(MAX_COLUMNS, inGroup.size() - start);
                for (int i = 0; i < width; i++) {
                    companions.add(new Slot(inGroup.get(start + i),
                            FIRST_X + i * STEP, dz));
                }
                deepest = Math.max(deepest, width);
                rows.add(new Row(section.getKey(), dz, width));
                stacked++;
            }
        }
        // The frames hang at wallZ, a gap behind the last row (at least the third),
        // with the brick wall one block further back.
        int lastRowZ = FIRST_ROW_Z + Math.max(stacked - 1, 2) * ROW_STEP;
        int wallZ = lastRowZ + WALL_GAP_Z;
        int wallReach = wallZ + 1; // the brick wall behind the frames

        // Wall groups in reading order, filled in columns of WALL_ROWS; one header
        // per group at the start of its run.
        Map<String, List<WallItem>> byWallGroup = new LinkedHashMap<>();
        for (WallItem w : wallItems) {
            byWallGroup.computeIfAbsent(w.group(), k -> new ArrayList<>()).add(w);
        }
        List<WallSlot> wall = new ArrayList<>();
        List<Label> labels = new ArrayList<>();
        int gx = 1;
        for (Map.Entry<String, List<WallItem>> group : byWallGroup.entrySet()) {
            List<WallItem> wallGroup = group.getValue();
            // columns is size / WALL_ROWS rounded up.
            int columns = (wallGroup.size() + WALL_ROWS - 1) / WALL_ROWS;
            for (int i = 0; i < wallGroup.size(); i++) {
                // Each column fills top down, dy 4, 3, 2, 1. A group of 6 starting at gx 1 takes
                // (1,4) to (1,1), then (2,4) and (2,3). The next group starts at gx 4, leaving
                // column 3 empty.
                wall.add(new WallSlot(wallGroup.get(i), gx + i / WALL_ROWS,
                        WALL_ROWS - (i % WALL_ROWS)));
            }
            labels.add(new Label(group.getKey(), gx, columns, wallGroup.size()));
            gx += columns + 1;
        }
        // After the last group, gx is that group's last column plus 2, so gx - 2 is the rightmost
        // wall column.
        int wallCols = Math.max(1, gx - 2);

        int lastColX = FIRST_X + (deepest - 1) * STEP;
        int pads = CHARGERS;
        // With 12 companion columns, lastColX is 37 and length is 40, which leaves two free cells
        // and the rim at x 39. The wall term keeps one free cell between its last column and the
        // rim.
        int length = Math.max(lastColX + 3, wallCols + 2);
        List<int[]> chargers = new ArrayList<>();
        for (int i = 0; i < pads; i++) {
            chargers.add(new int[]{CHARGER_X, FIRST_ROW_Z + i * ROW_STEP});
        }
        // Depth is wallReach + 1, so the brick wall is the last z row of the footprint.
        return new Plan(length, wallReach + 1, HEIGHT, wallZ, List.copyOf(rows),
                List.copyOf(companions), List.copyOf(wall), List.copyOf(labels),
                List.copyOf(chargers));
    }

    private static Display plain(String section, Identifier type, Optional<Identifier> skin,
                                 Optional<Identifier> hat, GalleryPose pose) {
        return new Display(section, type, skin, hat, pose, "", false);
    }

    private static GalleryPose withName(GalleryPose pose) {
        // Returns the same pose with its last argument set to true.
        return new GalleryPose(pose.mode(), pose.flags(), pose.energyPercent(), pose.bondLevel(), true);
    }

    private static List<Look> sorted(Collection<Look> looks) {
        List<Look> out = new ArrayList<>(looks);
        out.sort(Comparator.comparing(look -> look.id().toString()));
        return out;
    }
}
