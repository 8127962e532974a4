/*
 * Exercises chip validation: the order in which insert checks its rules, the clash it names for an
 * exclusive pair, removal from empty slots, sanitizing a saved chip list, and parsing the
 * exclusion rules file. Insert and sanitize cases run against ChipRules.DEFAULT.
 */
package za.co.weldedor.nerocompanion.chip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.chip.ChipValidation.Chassis;
import za.co.weldedor.nerocompanion.chip.ChipValidation.Outcome;
import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;

class ChipValidationTest {

    /**
     * Two slots open to every category; most insert cases use this chassis.
     */
    private static final Chassis TWO_SLOTS = new Chassis(2, EnumSet.allOf(ChipCategory.class));
    private static final ChipRules.Exclusions RULES = ChipRules.DEFAULT;

    private static ChipStack chip(ChipKind kind, int tier) {
        return new ChipStack(kind.id(), tier);
    }

    private static Outcome insert(List<ChipStack> installed, Chassis chassis, int slot, ChipKind kind, int tier) {
        return ChipValidation.insert(installed, chassis, slot, kind, tier, RULES).outcome();
    }

    @Test
    void insertOutcomesFollowTheRuleOrder() {
        List<ChipStack> speed = List.of(chip(ChipKinds.SPEED, 1));
        // Each case breaks one rule while passing those checked before it, so its outcome pins
        // where that rule sits; a null kind fails before the slot is even looked at.
        assertEquals(Outcome.NOT_A_CHIP, insert(speed, TWO_SLOTS, 0, null, 1));
        // Slot -1 is accepted elsewhere as "any free slot", so -2 and 2 are the out-of-range cases
        // for two slots.
        assertEquals(Outcome.BAD_SLOT, insert(speed, TWO_SLOTS, -2, ChipKinds.LAMP, 1));
        assertEquals(Outcome.BAD_SLOT, insert(speed, TWO_SLOTS, 2, ChipKinds.LAMP, 1));
        // With both slots filled, asking for any free slot gives FULL.
        assertEquals(Outcome.FULL, insert(List.of(chip(ChipKinds.SPEED, 1), chip(ChipKinds.LAMP, 1)),
                TWO_SLOTS, -1, ChipKinds.HUSH, 1));
        // A STAT-only chassis rejects LAMP, which passes the category check on TWO_SLOTS further
        // down.
        assertEquals(Outcome.WRONG_CATEGORY,
                insert(speed, new Chassis(2, Set.of(ChipCategory.STAT)), 1, ChipKinds.LAMP, 1));
        // A second SPEED is DUPLICATE even at tier 9, so duplication is checked before tier.
        assertEquals(Outcome.DUPLICATE, insert(speed, TWO_SLOTS, 1, ChipKinds.SPEED, 9));
        // LAMP at tier 2 and RANGE at tier 0 fail on tier, while RANGE at tier 3 is OK below.
        assertEquals(Outcome.BAD_TIER, insert(speed, TWO_SLOTS, 1, ChipKinds.LAMP, 2));
        assertEquals(Outcome.BAD_TIER, insert(speed, TWO_SLOTS, 1, ChipKinds.RANGE, 0));
        assertEquals(Outcome.OK, insert(speed, TWO_SLOTS, -1, ChipKinds.RANGE, 3));
        // An empty one-slot CAPABILITY chassis takes LAMP at slot 0.
        assertEquals(Outcome.OK, insert(List.of(), new Chassis(1, Set.of(ChipCategory.CAPABILITY)), 0, ChipKinds.LAMP, 1));
    }

    @Test
    void anExcludedChipNamesTheInstalledChipItClashesWith() {
        // With SPEED installed, ARMOUR is EXCLUSIVE under the default rules and the result names
        // SPEED's id as the clash.
        ChipValidation.Result result = ChipValidation.insert(List.of(chip(ChipKinds.SPEED, 2)), TWO_SLOTS, -1,
                ChipKinds.ARMOUR, 1, RULES);
        assertEquals(Outcome.EXCLUSIVE, result.outcome());
        assertEquals(Optional.of(ChipKinds.SPEED.id()), result.clash());
        assertFalse(result.ok());
    }

    @Test
    void onlyAnOccupiedSlotCanBeEmptied() {
        List<ChipStack> one = List.of(chip(ChipKinds.LAMP, 1));
        // In a one-chip list both -1 and 1 are SLOT_EMPTY; only slot 0 can be removed.
        assertEquals(Outcome.SLOT_EMPTY, ChipValidation.remove(one, -1).outcome());
        assertEquals(Outcome.SLOT_EMPTY, ChipValidation.remove(one, 1).outcome());
        assertTrue(ChipValidation.remove(one, 0).ok());
    }

    @Test
    void sanitizeKeepsChipsThatStillValidateInOrder() {
        ChipStack speed = chip(ChipKinds.SPEED, 1);
        ChipStack armour = chip(ChipKinds.ARMOUR, 1);
        ChipStack ghost = new ChipStack(Identifier.fromNamespaceAndPath("nerocompanion", "ghost"), 1);
        ChipStack lampTier2 = chip(ChipKinds.LAMP, 2);
        ChipStack lamp = chip(ChipKinds.LAMP, 1);
        ChipStack efficiency = chip(ChipKinds.EFFICIENCY, 3);
        ChipStack range = chip(ChipKinds.RANGE, 1);
        // Three slots: speed, lamp and efficiency are kept in input order, while armour clashes
        // with speed, ghost names no known kind, lamp at tier 2 fails its tier and range arrives
        // with all three slots taken.
        ChipValidation.Split split = ChipValidation.sanitize(
                List.of(speed, armour, ghost, lampTier2, lamp, efficiency, range),
                new Chassis(3, EnumSet.allOf(ChipCategory.class)), RULES, ChipKinds::byId);
        assertEquals(List.of(speed, lamp, efficiency), split.kept());
        assertEquals(List.of(armour, ghost, lampTier2, range), split.rejected());
    }

    @Test
    void rulesFileAddsKnownPairsAndWarnsAboutTheRest() {
        Set<String> pairs = new HashSet<>();
        List<String> warnings = new ArrayList<>();
        // Five entries give one stored pair and three warnings.
        ChipRules.parse(JsonParser.parseString("{\"pairs\":["
                + "[\"nerocompanion:hush\",\"nerocompanion:lamp\"],"
                + "[\"nerocompanion:lamp\",\"nerocompanion:lamp\"],"
                + "[\"nerocompanion:lamp\",\"nerocompanion:ghost\"],"
                + "[\"nerocompanion:lamp\"], 5]}"), pairs, warnings::add);
        assertEquals(3, warnings.size(), warnings::toString);
        ChipRules.Exclusions table = new ChipRules.Exclusions(pairs);
        // The stored exclusion holds in both orders.
        assertTrue(table.excludes(ChipKinds.LAMP.id(), ChipKinds.HUSH.id()));
        assertTrue(table.excludes(ChipKinds.HUSH.id(), ChipKinds.LAMP.id()));
        // The lamp/lamp entry is not stored, so a chip never excludes itself here.
        assertFalse(table.excludes(ChipKinds.LAMP.id(), ChipKinds.LAMP.id()));
        assertEquals(1, table.pairs().size());

        // A file without "pairs" adds one warning and no pairs; the earlier pair stays because
        // parse adds into the set it is given.
        ChipRules.parse(JsonParser.parseString("{\"rules\":[]}"), pairs, warnings::add);
        assertEquals(4, warnings.size());
        assertEquals(1, pairs.size());
    }
}
