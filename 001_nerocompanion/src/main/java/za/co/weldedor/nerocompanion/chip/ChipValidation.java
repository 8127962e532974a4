package za.co.weldedor.nerocompanion.chip;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;

/**
 * The install rules, as values.
 *
 * <p>Every refusal carries a reason the panel can show. Pure: the chassis comes
 * in as a slot count and its category set.</p>
 */
public final class ChipValidation {

    /** Why a plug went in, or did not. */
    public enum Outcome {
        /** Installed. */
        OK("ok"),
        /** The hand held no chip. */
        NOT_A_CHIP("empty_hand"),
        /** The chassis has no such slot. */
        BAD_SLOT("chip_slot_empty"),
        /** Every slot is taken. */
        FULL("chip_full"),
        /** This chassis does not take this category of chip. */
        WRONG_CATEGORY("wrong_category"),
        /** A chip of this family is already fitted. */
        DUPLICATE("duplicate"),
        /** It is excluded by another fitted chip. */
        EXCLUSIVE("exclusive"),
        /** That tier does not exist for this family. */
        BAD_TIER("bad_tier"),
        /** Removing from a slot that holds nothing. */
        SLOT_EMPTY("chip_slot_empty");

        /**
         * BAD_SLOT and SLOT_EMPTY share one reason, so the panel shows the same text for both.
         */
        private final String reason;

        Outcome(String reason) {
            this.reason = reason;
        }

        /** The {@code gui.nerocompanion.reason.*} translation key for this outcome. */
        public String reasonKey() {
            return "gui.nerocompanion.reason." + reason;
        }
    }

    /**
     * The verdict on a plug, and — for an {@link Outcome#EXCLUSIVE} refusal — which
     * fitted chip stands against it.
     */
    public record Result(Outcome outcome, Optional<ResourceLocation> clash) {

        /** Installed. */
        public static final Result OK = new Result(Outcome.OK, Optional.empty());

        static Result of(Outcome outcome) {
            return new Result(outcome, Optional.empty());
        }

        /** Whether the chip went in. */
        public boolean ok() {
            return outcome == Outcome.OK;
        }
    }

    /** The chassis a plug goes into. */
    public record Chassis(int slots, Set<ChipCategory> categories) {

        public Chassis {
            categories = Set.copyOf(categories);
            // A negative count clamps to zero. On such a chassis, slot -1 is refused as FULL and
            // any other slot as BAD_SLOT.
            slots = Math.max(0, slots);
        }

    }

    private ChipValidation() {
    }

    /**
     * Whether the chip may go into the slot. The rules are checked in order and the
     * first refusal wins; the tier is checked last.
     *
     * @param installed What is already fitted, in slot order.
     * @param chassis   Where it is going.
     * @param slot      The requested slot, or {@code -1} for any.
     * @param kind      The chip's family, or {@code null} if it is not a chip.
     * @param tier      The chip's tier.
     * @param rules     The datapack's exclusions.
     */
    public static Result insert(List<ChipStack> installed, Chassis chassis, int slot,
                                ChipKind kind, int tier, ChipRules.Exclusions rules) {
        if (kind == null) return Result.of(Outcome.NOT_A_CHIP);
        // -1 means any slot. The slot is only range-checked here, because withInserted always
        // appends.
        if (slot < -1 || slot >= chassis.slots()) return Result.of(Outcome.BAD_SLOT);
        // A full chassis refuses before category, duplicate or exclusion are looked at.
        if (installed.size() >= chassis.slots()) return Result.of(Outcome.FULL);
        if (!chassis.categories().contains(kind.category())) return Result.of(Outcome.WRONG_CATEGORY);

        List<ResourceLocation> kinds = new ArrayList<>();
        for (ChipStack chip : installed) {
            // Compares family ids only, so another tier of a fitted family is still a duplicate.
            if (chip.chip().equals(kind.id())) return Result.of(Outcome.DUPLICATE);
            kinds.add(chip.chip());
        }

        Optional<ResourceLocation> clash = rules.clashWith(kind.id(), kinds);
        if (clash.isPresent()) return new Result(Outcome.EXCLUSIVE, clash);
        // Tier comes last, so a chip with a bad tier that also clashes reports EXCLUSIVE.
        if (tier < 1 || tier > kind.maxTier()) return Result.of(Outcome.BAD_TIER);
        return Result.OK;
    }

    /** Whether something may leave the slot. */
    public static Result remove(List<ChipStack> installed, int slot) {
        // The slot is a list index, so any index past the last fitted chip counts as empty.
        return slot >= 0 && slot < installed.size() ? Result.OK : Result.of(Outcome.SLOT_EMPTY);
    }

    /** The chip stack after a valid insertion, appended at the end. */
    public static List<ChipStack> withInserted(List<ChipStack> installed, ChipStack chip) {
        List<ChipStack> next = new ArrayList<>(installed);
        next.add(chip);
        // The result is unmodifiable, and the input list is left untouched.
        return List.copyOf(next);
    }

    /** The chip stack after a valid removal. */
    public static List<ChipStack> withRemoved(List<ChipStack> installed, int slot) {
        List<ChipStack> next = new ArrayList<>(installed);
        // Index removal shifts later chips down one slot. An out-of-range slot throws, so call
        // remove() first.
        next.remove(slot);
        return List.copyOf(next);
    }

    /**
     * Rebuild a saved fitting against a chassis that may have changed, or against
     * exclusions that now reject what was fitted.
     *
     * <p>Rejected chips are returned rather than dropped. Order is preserved.</p>
     *
     * @param chips   The saved fitting, in slot order.
     * @param chassis The chassis as it is now.
     * @param rules   The datapack's exclusions.
     * @param lookup  Resolves an id to the family it names.
     */
    public static Split sanitize(List<ChipStack> chips, Chassis chassis, ChipRules.Exclusions rules,
                                 Function<ResourceLocation, Optional<ChipKind>> lookup) {
        List<ChipStack> kept = new ArrayList<>();
        List<ChipStack> rejected = new ArrayList<>();
        for (ChipStack chip : chips) {
            // Ids the lookup cannot resolve go to the rejected list.
            ChipKind kind = lookup.apply(chip.chip()).orElse(null);
            // Each chip is checked only against those kept before it, so earlier slots win. A
            // saved lamp then silent running keeps the lamp. If slots shrink from 4 to 2, the last
            // two chips are rejected.
            if (kind != null && insert(kept, chassis, -1, kind, chip.tier(), rules).ok()) kept.add(chip);
            else rejected.add(chip);
        }
        return new Split(List.copyOf(kept), List.copyOf(rejected));
    }

    /**
     * What survives a validation against a chassis.
     *
     * @param kept     What still fits.
     * @param rejected What does not.
     */
    public record Split(List<ChipStack> kept, List<ChipStack> rejected) {
    }
}
