/*
 * Checks how CompanionTypeParser.parse turns a type's JSON into a CompanionType: fields that are
 * missing, out of range or of the wrong type fall back to defaults, and each fallback is reported.
 * Every parse uses the fixed id ID, an entity lookup that knows only drone_bot (as flying), and a
 * known-goal set holding only MINE. Results are compared with CompanionType.defaults for that
 * entity. The issues field collects every report; JUnit makes a new instance per test, so each
 * test starts empty, but reports from several parses in one test pile up, which is why some
 * expected lists repeat a field.
 */
package za.co.weldedor.nerocompanion.entity.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;

class CompanionTypeParserTest {

    private static final Identifier ID = Identifier.fromNamespaceAndPath("nerocompanion", "drone");
    private static final Identifier DRONE = Identifier.fromNamespaceAndPath("nerocompanion", "drone_bot");
    private static final Identifier MINE = Identifier.fromNamespaceAndPath("nerocompanion", "mine");

    private final List<ValidationIssue> issues = new ArrayList<>();

    /**
     * The lookup returns FLYING only for DRONE and empty for any other entity id, such as
     * minecraft:pig, so those types are dropped.
     */
    private Optional<CompanionType> parseRaw(String json) {
        return CompanionTypeParser.parse(ID, JsonParser.parseString(json),
                entity -> entity.equals(DRONE) ? Optional.of(Locomotion.FLYING) : Optional.empty(),
                Set.of(MINE), issues);
    }

    /** A type backed by the flying drone entity, with extra fields. */
    private CompanionType parse(String fields) {
        // Puts the entity key first and adds a comma only when there are extra fields, so
        // parse("") sends {"entity":"nerocompanion:drone_bot"}; orElseThrow fails the test if the
        // type was dropped.
        return parseRaw("{\"entity\":\"nerocompanion:drone_bot\"" + (fields.isEmpty() ? "" : "," + fields) + "}")
                .orElseThrow();
    }

    /** The fields reported so far, all of them defaulted (not dropped). */
    private List<String> defaulted() {
        // Fails, showing the whole list, if any report is not FIELD_DEFAULTED; returns the field
        // names in the order they were reported.
        assertTrue(issues.stream().allMatch(i -> i.severity() == ValidationIssue.Severity.FIELD_DEFAULTED), issues::toString);
        return issues.stream().map(ValidationIssue::field).toList();
    }

    @Test
    void minimalFileTakesTheDefaultsOfItsEntity() {
        assertEquals(CompanionType.defaults(ID, DRONE, Locomotion.FLYING), parse(""));
        assertEquals(List.of(), issues);
    }

    @Test
    void typeWithoutARegisteredEntityIsDropped() {
        // The four inputs are an array instead of an object, an object with no entity, an entity
        // string that is not a valid id, and a valid id the lookup does not know; each must drop
        // the type with exactly one DROPPED issue.
        for (String json : List.of("[]", "{}", "{\"entity\":\"Not An Id\"}",
                "{\"entity\":\"minecraft:pig\"}")) {
            issues.clear();
            assertTrue(parseRaw(json).isEmpty(), json);
            assertEquals(1, issues.size(), json);
            assertEquals(ValidationIssue.Severity.DROPPED, issues.get(0).severity(), json);
        }
        // Only the last input's issue is left after the loop, and it names the entity field.
        assertEquals("entity", issues.get(0).field());
    }

    @Test
    void outOfRangeAndWrongTypedFieldsFallBackWithAnIssue() {
        CompanionType base = CompanionType.defaults(ID, DRONE, Locomotion.FLYING);
        // Only speed 2.0, chip_slots 6 and drain_idle_per_second 7 are accepted. The rest are
        // rejected: 5000 is out of range, a string stands in for a number or boolean, 0 is out of
        // range, and goal_weights is a number where an object is expected.
        CompanionType type = parse("\"max_health\":5000,\"armor\":\"thick\",\"small\":\"yes\",\"speed\":2.0,"
                + "\"chip_slots\":6,\"cargo_slots\":55,\"pickup_radius\":0,"
                + "\"energy\":{\"capacity\":0,\"drain_idle_per_second\":7},\"goal_weights\":3");
        assertEquals(base.maxHealth(), type.maxHealth());
        assertEquals(base.armor(), type.armor());
        assertEquals(base.small(), type.small());
        assertEquals(2.0, type.speed()); // the top of its range is accepted
        assertEquals(6, type.chipSlots());
        assertEquals(0, type.cargoSlots());
        // A rejected pickup_radius takes the parser's own constant, not the entity default.
        assertEquals(CompanionTypeParser.DEFAULT_PICKUP_RADIUS, type.pickupRadius());
        assertEquals(new CompanionType.Energy(base.energy().capacity(), 7, base.energy().drainActivePerSecond()),
                type.energy());
        assertEquals(base.goalWeights(), type.goalWeights());
        // Compared as a set because the order of reports is not part of the contract; nested
        // fields are named by dotted path.
        assertEquals(Set.of("max_health", "armor", "small", "cargo_slots", "pickup_radius", "energy.capacity",
                "goal_weights"), Set.copyOf(defaulted()));
    }

    @Test
    void teleportBandIsPushedBeyondTheFollowBand() {
        CompanionType type = parse("\"goal_weights\":{\"follow_distance\":20,\"teleport_distance\":8,\"wander_chance\":0.5}");
        // With a follow distance of 20, a teleport distance of 8 is pushed up to 24, and
        // wander_chance 0.5 is kept.
        assertEquals(new CompanionType.GoalWeights(20, 24, 0.5), type.goalWeights());
        assertEquals(List.of("goal_weights.teleport_distance"), defaulted());
    }

    @Test
    void theEntityDecidesLocomotion() {
        // The JSON can never change locomotion: a matching value is accepted silently, while a
        // different or unknown value is reported and ignored.
        assertEquals(Locomotion.FLYING, parse("\"locomotion\":\"flying\"").locomotion());
        assertEquals(List.of(), issues);
        assertEquals(Locomotion.FLYING, parse("\"locomotion\":\"ground\"").locomotion());
        assertEquals(Locomotion.FLYING, parse("\"locomotion\":\"swimming\"").locomotion());
        assertEquals(List.of("locomotion", "locomotion"), defaulted());
    }

    @Test
    void modesIgnoreUnknownIdsAndAlwaysKeepSleep() {
        CompanionType type = parse("\"modes\":[\"follow\",\"MINE\",\"dance\"]");
        // The uppercase MINE is accepted, the unknown dance is reported, and SLEEP is added even
        // though it was not listed.
        assertEquals(Set.of(CompanionMode.FOLLOW, CompanionMode.MINE, CompanionMode.SLEEP), type.modes());
        assertEquals(List.of("modes"), defaulted());

        // without FOLLOW the default mode is the first awake mode listed in enum order
        type = parse("\"modes\":[\"mine\",\"guard\"]");
        // FOLLOW is not listed, so the default mode is GUARD, the earlier of the two awake modes
        // in enum order.
        assertEquals(CompanionMode.GUARD, type.defaultMode());
        assertTrue(type.supports(CompanionMode.SLEEP));
    }

    @Test
    void aModeListLeavingOnlySleepOrNotAListKeepsTheDefaults() {
        Set<CompanionMode> defaults = CompanionType.defaults(ID, DRONE, Locomotion.FLYING).modes();
        assertEquals(defaults, parse("\"modes\":[\"sleep\",\"dance\"]").modes());
        assertEquals(defaults, parse("\"modes\":\"mine\"").modes());
        // Two parses give three modes reports, so one of them reports more than once.
        assertEquals(List.of("modes", "modes", "modes"), defaulted());
    }

    @Test
    void defaultModeMustBeOneOfTheModes() {
        String modes = "\"modes\":[\"follow\",\"mine\"],";
        assertEquals(CompanionMode.MINE, parse(modes + "\"default_mode\":\"mine\"").defaultMode());
        assertEquals(List.of(), issues);
        // Both guard (a real mode, but not listed) and dance (unknown) fall back to FOLLOW.
        assertEquals(CompanionMode.FOLLOW, parse(modes + "\"default_mode\":\"guard\"").defaultMode());
        assertEquals(CompanionMode.FOLLOW, parse(modes + "\"default_mode\":\"dance\"").defaultMode());
        assertEquals(List.of("default_mode", "default_mode"), defaulted());
    }

    @Test
    void chipCategoriesReplaceTheDefaultSet() {
        // A listed set replaces the default one; an empty list is kept as empty without a report,
        // while a non-list keeps every category.
        assertEquals(Set.of(ChipCategory.STAT), parse("\"chip_categories\":[\"stat\",\"bogus\"]").chipCategories());
        assertEquals(Set.of(), parse("\"chip_categories\":[]").chipCategories());
        assertEquals(EnumSet.allOf(ChipCategory.class), parse("\"chip_categories\":\"stat\"").chipCategories());
        assertEquals(List.of("chip_categories", "chip_categories"), defaulted());
    }

    @Test
    void workGoalsKeepOnlyKnownGoals() {
        // A goal is kept only if it is in the known set; the unknown fly, the number and the
        // object are each reported.
        CompanionType type = parse("\"work_goals\":[\"nerocompanion:mine\",\"nerocompanion:fly\",3,{}]");
        assertEquals(List.of(MINE), type.workGoals());
        assertEquals(List.of("work_goals", "work_goals", "work_goals"), defaulted());
    }

    @Test
    void requiresGateMapsModesToGateIds() {
        Identifier gate = Identifier.fromNamespaceAndPath("nerocompanion", "gate/mining");
        CompanionType type = parse(
                "\"requires_gate\":{\"mine\":\"nerocompanion:gate/mining\",\"dance\":\"a:b\",\"guard\":\"Bad Id\"}");
        // Only the mine entry survives: dance is not a mode and Bad Id is not a valid id; an array
        // instead of an object yields an empty map.
        assertEquals(Map.of(CompanionMode.MINE, gate), type.requiresGate());
        assertEquals(Map.of(), parse("\"requires_gate\":[\"mine\"]").requiresGate());
        assertEquals(List.of("requires_gate", "requires_gate", "requires_gate"), defaulted());
    }
}
