/*
 * Turns one JSON element into a CompanionType, or into nothing, and appends every problem it finds
 * to the caller's issue list. The root must be an object and its entity must resolve through the
 * caller's lookup. Then CompanionType.defaults for that entity's locomotion supplies the fallback
 * for every field. Each field is read by a typed reader that returns either the JSON value or that
 * fallback, logging a FIELD_DEFAULTED issue when it falls back. Modes are settled before
 * default_mode because the default must be one of them. The class holds no state, so calls are
 * independent.
 */
package za.co.weldedor.nerocompanion.entity.type;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;

/**
 * Parses one companion-type JSON document into a {@link CompanionType}, applying the data-pack
 * error contract: <strong>bad fields default, unknown references drop the type</strong>.
 *
 * <p>The only game hooks it takes are how to ask "is this a registered companion entity, and
 * if so which body?" (via a lookup returning {@link Locomotion}) and which work-goal ids exist.</p>
 *
 * <h2>Error contract</h2>
 * <ul>
 *   <li><strong>Drop the type</strong> — {@code entity} is missing, malformed, or names
 *       something that is not a registered companion entity.</li>
 *   <li><strong>Default the field</strong> — one numeric out of range, one unknown mode id,
 *       one unknown work-goal id, a bad {@code default_mode}. The warning names the field; the
 *       rest of the type loads.</li>
 * </ul>
 * {@code locomotion} in the JSON is informational: when present it must agree with the entity,
 * otherwise the entity's own locomotion wins and the warning says so.
 */
public final class CompanionTypeParser {
    /** Upper bound for {@code chip_slots}. */
    public static final int MAX_CHIP_SLOTS = 6;
    /** Upper bound for {@code cargo_slots} — the size of a double chest. */
    public static final int MAX_CARGO_SLOTS = 54;
    /** Upper bound for {@code pickup_radius}. */
    public static final int MAX_PICKUP_RADIUS = 16;
    /** Default {@code pickup_radius}. */
    public static final int DEFAULT_PICKUP_RADIUS = 8;

    private CompanionTypeParser() {}

    /**
     * Parse one document.
     *
     * @param id the type's resource location, from the file path
     * @param entityLookup maps an entity id to its locomotion, empty if it is not a companion entity
     * @param knownWorkGoals the registered work-goal ids
     */
    public static Optional<CompanionType> parse(
            ResourceLocation id,
            JsonElement json,
            Function<ResourceLocation, Optional<Locomotion>> entityLookup,
            Set<ResourceLocation> knownWorkGoals,
            List<ValidationIssue> issues) {

        // A JSON array, primitive or null root drops the type before any field is read.
        if (json == null || !json.isJsonObject()) {
            issues.add(dropped(id, "(root)", "not a JSON object"));
            return Optional.empty();
        }
        JsonObject o = json.getAsJsonObject();

        // ── The contract: no entity, no type ──
        Optional<ResourceLocation> entityId = identifier(o, "entity");
        // Optional.map turns a null from ResourceLocation.tryParse into empty, so an unparsable id
        // lands here as well as a missing or non-string one.
        if (entityId.isEmpty()) {
            issues.add(dropped(id, "entity", "missing or not a resource id"));
            return Optional.empty();
        }
        // The caller decides what counts as a companion entity; an empty answer drops the type
        // even though the id parsed.
        Optional<Locomotion> entityLoco = entityLookup.apply(entityId.get());
        if (entityLoco.isEmpty()) {
            issues.add(dropped(id, "entity",
                    entityId.get() + " is not a registered companion entity"));
            return Optional.empty();
        }
        Locomotion locomotion = entityLoco.get();

        // Every fallback below comes from this base, so it depends on locomotion: an omitted or
        // bad max_health gives 10 for a flying entity and 20 for a ground one.
        CompanionType base = CompanionType.defaults(id, entityId.get(), locomotion);

        // Informational — the entity's own locomotion wins any disagreement.
        if (o.has("locomotion")) {
            // A non-string value and an unknown id both give empty here; either way the local
            // locomotion stays the entity's.
            Optional<Locomotion> declared = string(o, "locomotion").flatMap(Locomotion::byId);
            if (declared.isEmpty()) {
                issues.add(defaulted(id, "locomotion", "must be \"flying\" or \"ground\""));
            } else if (declared.get() != locomotion) {
                // A mismatch only warns; the declared value is never used.
                issues.add(defaulted(id, "locomotion", "is " + declared.get().id()
                        + " but " + entityId.get() + " is a " + locomotion.id()
                        + " companion"));
            }
        }

        // ── The tuning fields — an out-of-range value keeps the default and names itself ──
        boolean small = bool(o, "small", base.small(), id, issues);
        // Bounds are inclusive: max_health 1024 loads, 0.5 keeps the base value and logs an issue.
        double maxHealth = number(o, "max_health", base.maxHealth(), 1, 1024, id, issues);
        double armor = number(o, "armor", base.armor(), 0, 30, id, issues);
        double speed = number(o, "speed", base.speed(), 0, 2, id, issues);
        double flyingSpeed = number(o, "flying_speed", base.flyingSpeed(), 0, 4, id, issues);
        double attackDamage = number(o, "attack_damage", base.attackDamage(), 0, 64, id, issues);

        CompanionType.Energy energy = base.energy();
        if (o.has("energy")) {
            if (o.get("energy").isJsonObject()) {
                JsonObject e = o.getAsJsonObject("energy");
                // Each sub-field falls back on its own, so a bad capacity keeps 24000 while valid
                // drains still load. The long cast truncates, so capacity 1500.7 becomes 1500.
                energy = new CompanionType.Energy(
                        (long) number(e, "capacity", energy.capacity(), 1, 100_000_000, id, issues, "energy."),
                        (long) number(e, "drain_idle_per_second", energy.drainIdlePerSecond(), 0, 1_000_000, id, issues, "energy."),
                        (long) number(e, "drain_active_per_second", energy.drainActivePerSecond(), 0, 1_000_000, id, issues, "energy."));
            } else {
                // A non-object energy value keeps all three default rates.
                issues.add(defaulted(id, "energy", "must be an object"));
            }
        }

        // ── Modes — unknown ids drop to a warning, not the type ──
        Set<CompanionMode> modes = EnumSet.copyOf(base.modes());
        if (o.has("modes")) {
            Optional<JsonArray> array = array(o, "modes");
            if (array.isEmpty()) {
                issues.add(defaulted(id, "modes", "must be an array of mode ids"));
            } else {
                // Reading into a fresh set means a valid list replaces the base modes rather than
                // merging with them.
                EnumSet<CompanionMode> read = EnumSet.noneOf(CompanionMode.class);
                for (JsonElement e : array.get()) {
                    // Non-primitive entries are turned into their JSON text, which is what the
                    // warning shows.
                    String modeId = e.isJsonPrimitive() ? e.getAsString() : String.valueOf(e);
                    Optional<CompanionMode> mode = CompanionMode.byId(modeId);
                    if (mode.isPresent()) {
                        read.add(mode.get());
                    } else {
                        issues.add(defaulted(id, "modes", "unknown mode \"" + modeId + "\" ignored"));
                    }
                }
                read.add(CompanionMode.SLEEP); // SLEEP is always offered
                // Size 1 means nothing but SLEEP resolved, as with [], ["sleep"] or ["bogus"]; the
                // whole list is then rejected and the base FOLLOW, STAY and SLEEP stay.
                if (read.size() == 1) {
                    issues.add(defaulted(id, "modes", "no usable mode listed"));
                } else {
                    modes = read;
                }
            }
        }

        // When a modes list drops FOLLOW, for example ["stay"] giving STAY and SLEEP, the fallback
        // default becomes the first non-SLEEP mode in enum order that is present.
        CompanionMode defaultMode = modes.contains(base.defaultMode()) ? base.defaultMode() : firstAwake(modes);
        if (o.has("default_mode")) {
            // Checked against the modes resolved above, so a default_mode outside the final modes
            // is rejected even when it is a valid mode id.
            Optional<CompanionMode> declared = string(o, "default_mode").flatMap(CompanionMode::byId);
            if (declared.isEmpty()) {
                issues.add(defaulted(id, "default_mode", "unknown mode"));
            } else if (!modes.contains(declared.get())) {
                issues.add(defaulted(id, "default_mode", declared.get().id() + " is not in \"modes\""));
            } else {
                defaultMode = declared.get();
            }
        }

        // ── Chips ──
        int chipSlots = (int) number(o, "chip_slots", base.chipSlots(), 0, MAX_CHIP_SLOTS, id, issues);
        // The int cast truncates, so cargo_slots 10.9 becomes 10; the range check runs on the
        // double before the cast.
        int cargoSlots = (int) number(o, "cargo_slots", base.cargoSlots(), 0, MAX_CARGO_SLOTS, id, issues);
        int pickupRadius = (int) number(o, "pickup_radius", base.pickupRadius(), 1, MAX_PICKUP_RADIUS, id, issues);
        Set<ChipCategory> categories = EnumSet.copyOf(base.chipCategories());
        if (o.has("chip_categories")) {
            Optional<JsonArray> array = array(o, "chip_categories");
            if (array.isEmpty()) {
                issues.add(defaulted(id, "chip_categories", "must be an array"));
            } else {
                // Unlike modes, an empty or all-unknown array is accepted and leaves the type
                // honouring no chip category.
                EnumSet<ChipCategory> read = EnumSet.noneOf(ChipCategory.class);
                for (JsonElement e : array.get()) {
                    String catId = e.isJsonPrimitive() ? e.getAsString() : String.valueOf(e);
                    Optional<ChipCategory> category = ChipCategory.byId(catId);
                    if (category.isPresent()) {
                        read.add(category.get());
                    } else {
                        issues.add(defaulted(id, "chip_categories",
                                "unknown chip category \"" + catId + "\" ignored"));
                    }
                }
                categories = read;
            }
        }

        // ── Cosmetics ──
        Optional<ResourceLocation> defaultSkin = base.defaultSkin();
        if (o.has("default_skin")) {
            defaultSkin = identifier(o, "default_skin");
            // A present but non-string or unparsable value leaves no default skin, the same as the
            // base.
            if (defaultSkin.isEmpty()) {
                issues.add(defaulted(id, "default_skin", "not a resource id"));
            }
        }

        // ── Goal weights — teleport must be larger than follow ──
        CompanionType.GoalWeights weights = base.goalWeights();
        if (o.has("goal_weights")) {
            if (o.get("goal_weights").isJsonObject()) {
                JsonObject g = o.getAsJsonObject("goal_weights");
                // Each distance is range-checked on its own first; the ordering rule below then
                // compares the two results.
                double follow = number(g, "follow_distance", weights.followDistance(), 1, 32, id, issues, "goal_weights.");
                double teleport = number(g, "teleport_distance", weights.teleportDistance(), 4, 64, id, issues, "goal_weights.");
                double wander = number(g, "wander_chance", weights.wanderChance(), 0, 1, id, issues, "goal_weights.");
                // Equal distances also fail, e.g. follow 8 and teleport 8.
                if (teleport <= follow) {
                    issues.add(defaulted(id, "goal_weights.teleport_distance",
                            "must be larger than follow_distance"));
                    // Lifts teleport to at least four blocks past follow: follow 20 and teleport
                    // 10 give max(16, 24) = 24, which stays within teleport's own upper bound
                    // because follow is at most 32.
                    teleport = Math.max(weights.teleportDistance(), follow + 4);
                }
                weights = new CompanionType.GoalWeights(follow, teleport, wander);
            } else {
                issues.add(defaulted(id, "goal_weights", "must be an object"));
            }
        }

        // ── Work goals appended to the common goal set ──
        List<ResourceLocation> workGoals = new ArrayList<>(base.workGoals());
        if (o.has("work_goals")) {
            Optional<JsonArray> array = array(o, "work_goals");
            if (array.isEmpty()) {
                issues.add(defaulted(id, "work_goals", "must be an array"));
            } else {
                // A valid array replaces the base list; entries that are unknown or not strings
                // are skipped while the rest keep their order.
                workGoals.clear();
                for (JsonElement e : array.get()) {
                    // Non-primitive entries become null here so the check below rejects them with
                    // the same warning.
                    ResourceLocation goal = e.isJsonPrimitive()
                            ? ResourceLocation.tryParse(e.getAsString()) : null;
                    if (goal == null || !knownWorkGoals.contains(goal)) {
                        issues.add(defaulted(id, "work_goals", "unknown work goal " + e + " ignored"));
                        continue;
                    }
                    workGoals.add(goal);
                }
            }
        }

        // ── Per-mode access gates ──
        Map<CompanionMode, ResourceLocation> gates = new EnumMap<>(CompanionMode.class);
        // Gates start empty rather than from the base; each entry needs both a known mode key and
        // a parsable id, or it alone is skipped.
        if (o.has("requires_gate")) {
            if (o.get("requires_gate").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : o.getAsJsonObject("requires_gate").entrySet()) {
                    Optional<CompanionMode> mode = CompanionMode.byId(entry.getKey());
                    ResourceLocation gate = entry.getValue().isJsonPrimitive()
                            ? ResourceLocation.tryParse(entry.getValue().getAsString()) : null;
                    if (mode.isEmpty() || gate == null) {
                        issues.add(defaulted(id, "requires_gate", "entry \"" + entry.getKey() + "\" ignored"));
                        continue;
                    }
                    gates.put(mode.get(), gate);
                }
            } else {
                issues.add(defaulted(id, "requires_gate", "must be an object of mode -> gate id"));
            }
        }

        // The record constructor then adds SLEEP again, makes every collection immutable and
        // clamps cargo and radius, which here are already in range.
        return Optional.of(new CompanionType(id, entityId.get(), locomotion, small,
                maxHealth, armor, speed, flyingSpeed, attackDamage,
                energy, modes, defaultMode, chipSlots, categories, defaultSkin,
                weights, workGoals, gates, cargoSlots, pickupRadius));
    }

    /** First non-SLEEP mode in declaration order, or SLEEP if there is none. */
    private static CompanionMode firstAwake(Set<CompanionMode> modes) {
        // Walks the enum in declaration order, so the result does not depend on the set's
        // iteration order.
        for (CompanionMode mode : CompanionMode.values()) {
            if (mode != CompanionMode.SLEEP && modes.contains(mode)) return mode;
        }
        return CompanionMode.SLEEP;
    }

    // ── Severity plumbing ──

    private static ValidationIssue dropped(ResourceLocation id, String field, String message) {
        // Marks the whole type as discarded; used only where parse returns empty.
        return new ValidationIssue(ValidationIssue.Severity.DROPPED, id, field, message);
    }

    private static ValidationIssue defaulted(ResourceLocation id, String field, String message) {
        // Marks a single field that kept its fallback while the type still loads.
        return new ValidationIssue(ValidationIssue.Severity.FIELD_DEFAULTED, id, field, message);
    }

    // ── Typed field readers ──

    private static Optional<String> string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only JSON strings count; a number or boolean is rejected even though getAsString could
        // convert it.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return Optional.of(e.getAsString());
        }
        return Optional.empty();
    }

    private static Optional<ResourceLocation> identifier(JsonObject o, String key) {
        // A string that fails to parse becomes empty, so callers cannot tell "absent" from
        // "malformed" through this reader.
        return string(o, key).map(ResourceLocation::tryParse);
    }

    private static Optional<JsonArray> array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key and a non-array value both return empty; callers check has() first to tell
        // them apart.
        return e != null && e.isJsonArray() ? Optional.of(e.getAsJsonArray()) : Optional.empty();
    }

    private static boolean bool(JsonObject o, String key, boolean fallback,
                                ResourceLocation id, List<ValidationIssue> issues) {
        JsonElement e = o.get(key);
        // An absent key falls back silently; only a present value of the wrong type logs an issue.
        if (e == null) return fallback;
        // The string "true" is not a boolean primitive, so it falls back and warns.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        issues.add(defaulted(id, key, "must be true or false"));
        return fallback;
    }

    private static double number(JsonObject o, String key, double fallback, double min, double max,
                                 ResourceLocation id, List<ValidationIssue> issues) {
        // An empty prefix leaves the field name bare; nested readers pass "energy." or
        // "goal_weights." so issues name the dotted path.
        return number(o, key, fallback, min, max, id, issues, "");
    }

    private static double number(JsonObject o, String key, double fallback, double min, double max,
                                 ResourceLocation id, List<ValidationIssue> issues, String prefix) {
        JsonElement e = o.get(key);
        // Absent keys fall back without an issue, matching bool.
        if (e == null) return fallback;
        // A quoted number such as "5" is a string primitive, so it is rejected rather than
        // converted.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            issues.add(defaulted(id, prefix + key, "must be a number"));
            return fallback;
        }
        double value = e.getAsDouble();
        // NaN fails both comparisons, so without the explicit check it would pass as in range; a
        // value too large for a double reads as infinity and fails the upper bound.
        if (Double.isNaN(value) || value < min || value > max) {
            issues.add(defaulted(id, prefix + key, "out of range [" + min + ", " + max + "]"));
            return fallback;
        }
        return value;
    }
}
