package za.co.weldedor.nerocompanion.chip;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;

/**
 * Chip-socket validation.
 *
 * <h2>Install rules (in order)</h2>
 * <ol>
 *   <li>not a chip → {@code not_a_chip}</li>
 *   <li>slot out of range ({@code -1} is accepted) → {@code bad_slot}</li>
 *   <li>chassis full → {@code full}</li>
 *   <li>wrong category for the chassis → {@code wrong_category}</li>
 *   <li>already installed → {@code duplicate}</li>
 *   <li>excluded by an installed chip → {@code exclusive}</li>
 *   <li>tier out of range → {@code bad_tier}</li>
 * </ol>
 */
public final class ChipValidation {

    /// Why an insert failed. Each carries the reason's lang key.
    public enum Outcome {
        OK("ok"),
        NOT_A_CHIP("empty_hand"),
        BAD_SLOT("chip_slot_empty"),
        FULL("chip_full"),
        WRONG_CATEGORY("wrong_category"),
        DUPLICATE("duplicate"),
        EXCLUSIVE("exclusive"),
        BAD_TIER("bad_tier"),
        SLOT_EMPTY("chip_slot_empty");

        private final String reason;

        Outcome(String reason) {
            this.reason = reason;
        }

        public String reasonKey() {
            return "gui.nerocompanion.reason." + reason;
        }
    }

    public record Result(Outcome outcome, Optional<Identifier> clash) {

        public static final Result OK = new Result(Outcome.OK, Optional.empty());

        static Result of(Outcome outcome) {
            return new Result(outcome, Optional.empty());
        }

        public boolean ok() {
            return outcome == Outcome.OK;
        }
    }

    /// The chassis half of the rules: how many chips it holds and which categories it accepts.
    public record Chassis(int slots, Set<ChipCategory> categories) {

        public Chassis {
            categories = Set.copyOf(categories);
            // Negative sizes become 0; a zero-slot chassis then rejects every insert as full.
            slots = Math.max(0, slots);
        }
    }

    private ChipValidation() {
    }

    /**
     * May {@code kind} at {@code tier} be socketed into slot {@code slot}?
     * A slot below {@code -1} or beyond the chassis is {@code bad_slot}.
     */
    public static Result insert(List<ChipStack> installed, Chassis chassis, int slot,
            ChipKind kind, int tier, ChipRules.Exclusions exclusions) {
        if (kind == null) {
            return Result.of(Outcome.NOT_A_CHIP);
        }
        // -1 means no particular slot and passes this check; sanitize relies on that.
        if (slot < -1 || slot >= chassis.slots()) {
            return Result.of(Outcome.BAD_SLOT);
        }
        // Checked before category, duplicate and exclusion, so a full chassis reports full
        // whatever the chip.
        if (installed.size() >= chassis.slots()) {
            return Result.of(Outcome.FULL);
        }
        if (!chassis.categories().contains(kind.category())) {
            return Result.of(Outcome.WRONG_CATEGORY);
        }

        List<Identifier> kinds = new ArrayList<>();
        for (ChipStack chip : installed) {
            // Matched by id alone, so the same chip at another tier is also a duplicate.
            if (chip.chip().equals(kind.id())) {
                return Result.of(Outcome.DUPLICATE);
            }
            kinds.add(chip.chip());
        }
        Optional<Identifier> clash = exclusions.clashWith(kind.id(), kinds);
        if (clash.isPresent()) {
            return new Result(Outcome.EXCLUSIVE, clash);
        }
        // Tier is checked last, so a chip that also clashes reports exclusive rather than
        // bad_tier.
        if (tier < 1 || tier > kind.maxTier()) {
            return Result.of(Outcome.BAD_TIER);
        }
        return Result.OK;
    }

    /**
     * May slot {@code slot} be emptied? Only if it holds an installed chip.
     */
    public static Result remove(List<ChipStack> installed, int slot) {
        // Bounded by the installed count, not by the chassis size.
        return slot < 0 || slot >= installed.size()
                ? Result.of(Outcome.SLOT_EMPTY)
                : Result.OK;
    }

    /// The stack after a validated insert: the chip is appended.
    public static List<ChipStack> withInserted(List<ChipStack> installed, ChipStack chip) {
        List<ChipStack> next = new ArrayList<>(installed);
        next.add(chip);
        // Returns a new unmodifiable list; installed itself is never changed.
        return List.copyOf(next);
    }

    /// The stack after a validated remove.
    public static List<ChipStack> withRemoved(List<ChipStack> installed, int slot) {
        List<ChipStack> next = new ArrayList<>(installed);
        // Precondition: slot has passed remove; an index outside the list throws. Later chips
        // shift down one slot.
        next.remove(slot);
        return List.copyOf(next);
    }

    /**
     * Run stored chips through the install rules in order: each chip is kept
     * if {@link #insert} accepts it on top of the chips kept so far, otherwise
     * rejected. A chip whose id {@code lookup} does not resolve is rejected.
     */
    public static Split sanitize(List<ChipStack> chips, Chassis chassis,
            ChipRules.Exclusions exclusions, Function<Identifier, Optional<ChipKind>> lookup) {
        List<ChipStack> kept = new ArrayList<>();
        List<ChipStack> rejected = new ArrayList<>();
        for (ChipStack chip : chips) {
            ChipKind kind = lookup.apply(chip.chip()).orElse(null);
            // Earlier chips win: a later chip that duplicates or clashes with a kept one is
            // rejected, and rejected chips never block later ones.
            if (kind == null
                    || !insert(kept, chassis, -1, kind, chip.tier(), exclusions).ok()) {
                rejected.add(chip);
                continue;
            }
            kept.add(chip);
        }
        return new Split(List.copyOf(kept), List.copyOf(rejected));
    }

    /// A sanitize pass: what stays socketed, and what no longer validates.
    public record Split(List<ChipStack> kept, List<ChipStack> rejected) {
    }
}
