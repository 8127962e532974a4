/*
 * Validates one parsed companion-type JSON tree and builds a CompanionType from it. The root must
 * be an object and its entity must resolve through the lookup; the resolved locomotion then picks
 * the per-field defaults. Each later key is read in a fixed order and overrides one default,
 * adding a ValidationIssue when it is rejected. The order matters for modes and default_mode: the
 * default mode is checked against the mode set that has already been settled. Every issue goes
 * into the caller's list, which must accept adds, and the record constructor makes the last
 * adjustments to the collected values.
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

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;

/**
 * Turns one companion-type JSON object into a {@link CompanionType}, without ever
 * throwing on bad data. Kept separate from {@link CompanionTypes} so it reads no
 * files, takes no server, and a test can feed it parsed JSON directly; it is the
 * half of the loader that carries the stability promise.
 *
 * <p>The promise it implements: {@code parse} takes a {@link ValidationIssue} sink
 * and never throws. A field that is missing or malformed falls back to
 * {@link CompanionType#defaults} and is reported; only a type with no entity, or
 * an entity that is not a registered companion, is dropped outright.</p>
 */
public final class CompanionTypeParser {

    /**
     * Upper bound for chip_slots; the parsed double is cast to int, so 2.7 becomes 2 slots.
     */
    public static final int MAX_CHIP_SLOTS = 6;

    /** Hard ceiling on a crafted companion's storage. */
    public static final int MAX_CARGO_SLOTS = 54;

    /** Hard ceiling on the pickup radius. */
    public static final int MAX_PICKUP_RADIUS = 16;

    /**
     * Used by CompanionType.defaults; it lies inside [1, MAX_PICKUP_RADIUS], so the record's clamp
     * leaves it unchanged.
     */
    public static final int DEFAULT_PICKUP_RADIUS = 8;

    private CompanionTypeParser() {}

    /**
     * Parses one type file.
     *
     * @param id            the type's resource id
     * @param json          the file's root element
     * @param entityLookup  resolves an entity id to its real locomotion, or empty when
     *                      it is not a registered NeroCompanion entity - which is the
     *                      check that stops {@code "entity": "minecraft:pig"} turning
     *                      into a "companion" with no controller attached
     * @param knownWorkGoals the work-goal ids a type may attach
     * @param issues        the sink every problem is written to
     */
    public static Optional<CompanionType> parse(
            Identifier id,
            JsonElement json,
            Function<Identifier, Optional<Locomotion>> entityLookup,
            Set<Identifier> knownWorkGoals,
            List<ValidationIssue> issues) {
        // A missing, array, primitive or JSON null root drops the whole type with a DROPPED issue.
        if (json == null || !json.isJsonObject()) {
            issues.add(dropped(id, "(root)", "not a JSON object"));
            return Optional.empty();
        }
        JsonObject root = json.getAsJsonObject();

        // Empty when the key is absent, is not a JSON string, or does not parse as a resource id;
        // a non-string such as 5 is not coerced.
        Optional<Identifier> entity = identifier(root, "entity");
        if (entity.isEmpty()) {
            issues.add(dropped(id, "entity", "missing or not a resource id"));
            return Optional.empty();
        }
        // The lookup's answer is the locomotion used for defaults and for the result, whatever the
        // file says.
        Optional<Locomotion> actual = entityLookup.apply(entity.get());
        if (actual.isEmpty()) {
            issues.add(dropped(id, "entity", entity.get() + " is not a registered companion entity"));
            return Optional.empty();
        }
        Locomotion locomotion = actual.get();
        // Defaults depend on locomotion: flying gets small=true, 10 health, 0.30 speed and 0.5
        // flying speed; ground gets 20 health, 0.25 speed and 0.0 flying speed.
        CompanionType base = CompanionType.defaults(id, entity.get(), locomotion);

        // The declared locomotion is only compared, never assigned, so either kind of issue leaves
        // the looked-up value in place.
        if (root.has("locomotion")) {
            Optional<Locomotion> declared = string(root, "locomotion").flatMap(Locomotion::byId);
            if (declared.isEmpty()) {
                issues.add(defaulted(id, "locomotion", "must be \"flying\" or \"ground\""));
            } else if (declared.get() != locomotion) {
                // the entity is the truth - a contradicting locomotion is a data bug
                // and the navigation the entity runs must win
                issues.add(defaulted(id, "locomotion",
                        "is " + declared.get().id() + " but " + entity.get() + " is a " + locomotion.id()
                                + " companion"));
            }
        }

        // A value out of range is replaced by the default, not clamped: max_health 2000 on a
        // ground entity reports the issue and gives 20.0.
        boolean small = bool(root, "small", base.small(), id, issues);
        double maxHealth = number(root, "max_health", base.maxHealth(), 1.0, 1024.0, id, issues);
        double armor = number(root, "armor", base.armor(), 0.0, 30.0, id, issues);
        double speed = number(root, "speed", base.speed(), 0.0, 2.0, id, issues);
        double flyingSpeed = number(root, "flying_speed", base.flyingSpeed(), 0.0, 4.0, id, issues);
        double attackDamage = number(root, "attack_damage", base.attackDamage(), 0.0, 64.0, id, issues);

        // Each energy field falls back on its own, so one bad drain keeps the other two valid
        // fields; the long cast truncates, so 12.9 becomes 12.
        CompanionType.Energy energy = base.energy();
        if (root.has("energy")) {
            if (root.get("energy").isJsonObject()) {
                JsonObject e = root.getAsJsonObject("energy");
                energy = new CompanionType.Energy(
                        (long) number(e, "capacity", energy.capacity(), 1.0, 100_000_000.0, id, issues, "energy."),
                        (long) number(e, "drain_idle_per_second", energy.drainIdlePerSecond(), 0.0, 1_000_000.0, id, issues, "energy."),
                        (long) number(e, "drain_active_per_second", energy.drainActivePerSecond(), 0.0, 1_000_000.0, id, issues, "energy."));
            } else {
                issues.add(defaulted(id, "energy", "must be an object"));
            }
        }

        Set<CompanionMode> modes = EnumSet.copyOf(base.modes());
        if (root.has("modes")) {
            Optional<JsonArray> array = array(root, "modes");
            if (array.isEmpty()) {
                issues.add(defaulted(id, "modes", "must be an array of mode ids"));
            } else {
                EnumSet<CompanionMode> read = EnumSet.noneOf(CompanionMode.class);
                for (JsonElement element : array.get()) {
                    // Non-primitive elements are rendered with String.valueOf, so the issue
                    // message shows the element as it was written.
                    String value = element.isJsonPrimitive() ? element.getAsString() : String.valueOf(element);
                    Optional<CompanionMode> mode = CompanionMode.byId(value);
                    if (mode.isPresent()) {
                        read.add(mode.get());
                    } else {
                        issues.add(defaulted(id, "modes", "unknown mode \"" + value + "\" ignored"));
                    }
                }
                // SLEEP is added before the size check, so a list holding only "sleep" or only
                // unknown ids has size 1 and the default mode set is kept.
                read.add(CompanionMode.SLEEP);
                if (read.size() == 1) { // only SLEEP survived - an incoherent list
                    issues.add(defaulted(id, "modes", "no usable mode listed"));
                } else {
                    modes = read;
                }
            }
        }

        // When the mode set lacks FOLLOW, for example {STAY, SLEEP}, the fallback is the first
        // non-SLEEP mode in enum declaration order.
        CompanionMode defaultMode = modes.contains(base.defaultMode()) ? base.defaultMode() : firstAwake(modes);
        // A declared default outside the final mode set is reported and the mode computed above is
        // kept.
        if (root.has("default_mode")) {
            Optional<CompanionMode> declared = string(root, "default_mode").flatMap(CompanionMode::byId);
            if (declared.isEmpty()) {
                issues.add(defaulted(id, "default_mode", "unknown mode"));
            } else if (!modes.contains(declared.get())) {
                issues.add(defaulted(id, "default_mode", declared.get().id() + " is not in \"modes\""));
            } else {
                defaultMode = declared.get();
            }
        }

        // Bounds are inclusive, so 0 and 6 are both accepted; fractions truncate toward zero.
        int chipSlots = (int) number(root, "chip_slots", base.chipSlots(), 0.0, MAX_CHIP_SLOTS, id, issues);

        // Storage and reach may be set by a config, but only within their ceilings.
        int cargoSlots = (int) number(root, "cargo_slots", base.cargoSlots(),
                0.0, MAX_CARGO_SLOTS, id, issues);
        // Values in [1, 16] are kept and truncated, so 3.9 gives 3; the record clamp then applies
        // the same bounds again.
        int pickupRadius = (int) number(root, "pickup_radius", base.pickupRadius(),
                1.0, MAX_PICKUP_RADIUS, id, issues);

        // An array replaces the default set even when it is empty or every entry is unknown, which
        // leaves the type with no chip categories.
        Set<ChipCategory> categories = EnumSet.copyOf(base.chipCategories());
        if (root.has("chip_categories")) {
            Optional<JsonArray> array = array(root, "chip_categories");
            if (array.isEmpty()) {
                issues.add(defaulted(id, "chip_categories", "must be an array"));
            } else {
                EnumSet<ChipCategory> read = EnumSet.noneOf(ChipCategory.class);
                for (JsonElement element : array.get()) {
                    String value = element.isJsonPrimitive() ? element.getAsString() : String.valueOf(element);
                    Optional<ChipCategory> category = ChipCategory.byId(value);
                    if (category.isPresent()) {
                        read.add(category.get());
                    } else {
                        issues.add(defaulted(id, "chip_categories", "unknown chip category \"" + value + "\" ignored"));
                    }
                }
                categories = read;
            }
        }

        // A present but unparsable default_skin yields an empty Optional, with an issue, instead
        // of the base value.
        Optional<Identifier> defaultSkin = base.defaultSkin();
        if (root.has("default_skin")) {
            defaultSkin = identifier(root, "default_skin");
            if (defaultSkin.isEmpty()) {
                issues.add(defaulted(id, "default_skin", "not a resource id"));
            }
        }

        CompanionType.GoalWeights weights = base.goalWeights();
        if (root.has("goal_weights")) {
            if (root.get("goal_weights").isJsonObject()) {
                JsonObject w = root.getAsJsonObject("goal_weights");
                double follow = number(w, "follow_distance", weights.followDistance(), 1.0, 32.0, id, issues, "goal_weights.");
                double teleport = number(w, "teleport_distance", weights.teleportDistance(), 4.0, 64.0, id, issues, "goal_weights.");
                double wander = number(w, "wander_chance", weights.wanderChance(), 0.0, 1.0, id, issues, "goal_weights.");
                // Example: follow 20 and teleport 10 reports the issue and gives max(16, 24) = 24,
                // because the repair uses the base teleport or follow + 4, whichever is larger.
                if (teleport <= follow) { // the teleport band must start beyond the follow band
                    issues.add(defaulted(id, "goal_weights.teleport_distance", "must be larger than follow_distance"));
                    teleport = Math.max(weights.teleportDistance(), follow + 4.0);
                }
                weights = new CompanionType.GoalWeights(follow, teleport, wander);
            } else {
                issues.add(defaulted(id, "goal_weights", "must be an object"));
            }
        }

        // Ids are not deduplicated, so listing the same known goal twice adds it twice.
        List<Identifier> workGoals = new ArrayList<>(base.workGoals());
        if (root.has("work_goals")) {
            Optional<JsonArray> array = array(root, "work_goals");
            if (array.isEmpty()) {
                issues.add(defaulted(id, "work_goals", "must be an array"));
            } else {
                workGoals.clear(); // an explicit list replaces, it does not merge
                for (JsonElement element : array.get()) {
                    // Non-primitive elements and strings that do not parse both become null and
                    // are reported the same way as ids outside knownWorkGoals.
                    Identifier goal = element.isJsonPrimitive() ? Identifier.tryParse(element.getAsString()) : null;
                    if (goal == null || !knownWorkGoals.contains(goal)) {
                        issues.add(defaulted(id, "work_goals", "unknown work goal " + element + " ignored"));
                    } else {
                        workGoals.add(goal);
                    }
                }
            }
        }

        // Starts empty rather than from the base, whose gate map is empty too; an entry is kept
        // only when its key is a known mode id and its value parses as a resource id.
        Map<CompanionMode, Identifier> gates = new EnumMap<>(CompanionMode.class);
        if (root.has("requires_gate")) {
            if (root.get("requires_gate").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("requires_gate").entrySet()) {
                    Optional<CompanionMode> mode = CompanionMode.byId(entry.getKey());
                    Identifier gate = entry.getValue().isJsonPrimitive()
                            ? Identifier.tryParse(entry.getValue().getAsString()) : null;
                    if (mode.isEmpty() || gate == null) {
                        issues.add(defaulted(id, "requires_gate", "entry \"" + entry.getKey() + "\" ignored"));
                    } else {
                        gates.put(mode.get(), gate);
                    }
                }
            } else {
                issues.add(defaulted(id, "requires_gate", "must be an object of mode -> gate id"));
            }
        }

        // The record constructor then adds SLEEP to the modes, copies every collection into an
        // immutable one and clamps cargoSlots and pickupRadius.
        return Optional.of(new CompanionType(
                id, entity.get(), locomotion, small, maxHealth, armor, speed, flyingSpeed, attackDamage,
                energy, modes, defaultMode, chipSlots, categories, defaultSkin, weights, workGoals, gates,
                cargoSlots, pickupRadius));
    }

    /**
     * Returns SLEEP only when the set holds no other mode; the sets parse passes in always hold at
     * least one other mode.
     */
    private static CompanionMode firstAwake(Set<CompanionMode> modes) {
        for (CompanionMode mode : CompanionMode.values()) {
            if (mode != CompanionMode.SLEEP && modes.contains(mode)) {
                return mode;
            }
        }
        return CompanionMode.SLEEP;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static ValidationIssue dropped(Identifier id, String field, String message) {
        return new ValidationIssue(ValidationIssue.Severity.DROPPED, id, field, message);
    }

    private static ValidationIssue defaulted(Identifier id, String field, String message) {
        return new ValidationIssue(ValidationIssue.Severity.FIELD_DEFAULTED, id, field, message);
    }

    /**
     * Only JSON strings qualify; numbers and booleans are not turned into text here.
     */
    private static Optional<String> string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return Optional.of(element.getAsString());
        }
        return Optional.empty();
    }

    /**
     * Identifier.tryParse returns null for bad text, and Optional.map turns that null into an
     * empty result.
     */
    private static Optional<Identifier> identifier(JsonObject object, String key) {
        return string(object, key).map(Identifier::tryParse);
    }

    private static Optional<JsonArray> array(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? Optional.of(element.getAsJsonArray()) : Optional.empty();
    }

    /**
     * An absent key returns the fallback without an issue; a quoted "true" is a string, not a
     * boolean, so it is reported and defaulted.
     */
    private static boolean bool(JsonObject o, String key, boolean fallback, Identifier id, List<ValidationIssue> issues) {
        JsonElement element = o.get(key);
        if (element == null) {
            return fallback;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        issues.add(defaulted(id, key, "must be true or false"));
        return fallback;
    }

    /**
     * Top-level keys use an empty prefix, so the field name in each issue is the bare key.
     */
    private static double number(JsonObject o, String key, double fallback, double min, double max,
            Identifier id, List<ValidationIssue> issues) {
        return number(o, key, fallback, min, max, id, issues, "");
    }

    /**
     * The prefix puts nested keys in issues as paths such as energy.capacity or
     * goal_weights.wander_chance.
     */
    private static double number(JsonObject o, String key, double fallback, double min, double max,
            Identifier id, List<ValidationIssue> issues, String prefix) {
        JsonElement element = o.get(key);
        if (element == null) {
            return fallback;
        }
        // Numeric strings such as "2" are rejected rather than parsed.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            issues.add(defaulted(id, prefix + key, "must be a number"));
            return fallback;
        }
        double value = element.getAsDouble();
        // Bounds are inclusive; the NaN test is written out because NaN fails both comparisons and
        // would otherwise pass as in range.
        if (Double.isNaN(value) || value < min || value > max) {
            issues.add(defaulted(id, prefix + key, "out of range [" + min + ", " + max + "]"));
            return fallback;
        }
        return value;
    }
}
