package za.co.weldedor.nerocompanion.carry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import za.co.weldedor.nerocompanion.authority.Decision;

/**
 * Pure deposit bookkeeping: walk the carried stacks, insert into a target, and
 * account exactly what moved. Generic over the inventory type ({@code S}) — the
 * effectful {@link CargoOps#depositAll} adapts it to Minecraft stacks.
 */
public final class DepositRules {
    private DepositRules() {
    }

    /**
     * @param remaining what could not be stored (stays on the bot)
     * @param moved     how many items left the bot's hands
     * @param denied    true when the access gate denied and nothing was inserted
     * @param reasonKey the denial reason, empty when not denied
     * @param failed    true when an {@code insert} callback threw; that stack and every later
     *                  one are kept in {@code remaining}
     */
    public record Result<S>(List<S> remaining, int moved, boolean denied, String reasonKey, boolean failed) {
        public boolean movedAny() {
            return moved > 0;
        }
    }

    /**
     * Bind validation: only an actual container is bindable, and the access gate
     * ({@code gate}) must allow it.
     */
    public static Decision bind(boolean isContainer, Decision gate) {
        if (!isContainer) return Decision.deny("not_container");
        return gate;
    }

    /**
     * Insert every carried stack into the target inventory. The remainder keeps
     * its input order so a partial insert is fully reportable.
     *
     * <p>When the {@code mayOpen} access gate denies, NOTHING is inserted — the entire
     * cargo is returned unmoved with the gate's reason.
     *
     * @param mayOpen    the caller's access-gate decision, consulted BEFORE anything inserts
     * @param cargo      the carried stacks, insertion order preserved in {@code remaining}
     * @param insert     inserts into the target; returns the remainder (empty = all moved)
     * @param count      item count of a stack
     */
    public static <S> Result<S> deposit(Decision mayOpen, List<S> cargo,
                                        UnaryOperator<S> insert, ToIntFunction<S> count) {
        if (mayOpen.denied()) {
            // On denial the whole cargo comes back unmoved. List.copyOf returns an unmodifiable
            // list and rejects null entries.
            return new Result<>(List.copyOf(cargo), 0, true, mayOpen.reasonKey(), false);
        }
        List<S> remaining = new ArrayList<>(cargo.size());
        int moved = 0;
        boolean failed = false;
        for (S stack : cargo) {
            // The count is read before insert, because insert may shrink and return the same
            // object.
            int before = count.applyAsInt(stack);
            // Empty stacks and every stack after a failure are passed through, so remaining stays
            // aligned with the cargo positions.
            if (failed || before <= 0) {
                remaining.add(stack); // skip and leave untouched
                continue;
            }
            S left;
            try {
                left = insert.apply(stack);
            } catch (RuntimeException e) {
                // A throwing insert keeps this stack and stops inserting the rest.
                failed = true;
                remaining.add(stack);
                continue;
            }
            // For example, 64 in and 10 left means 54 moved. Max(0, …) keeps a remainder larger
            // than the input from lowering the total.
            moved += Math.max(0, before - count.applyAsInt(left));
            remaining.add(left);
        }
        // After a failure, denied stays false and reasonKey is empty; only the failed flag reports
        // it.
        return new Result<>(remaining, moved, false, "", failed);
    }
}
