package za.co.weldedor.nerocompanion.mining;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Where mined drops and full cargo go. Drops are offered to the available sinks in stage order: a Carry Bot beside
 * the drill first, then the bot's own cargo, and only what does not fit to the bound container or the owner.
 */
public final class DropRouter {

    /** The places drops can go, in the order they are offered. */
    public enum Stage {
        CARRY_BOT, OWN_CARGO, BOUND_CONTAINER, OWNER
    }

    /** One place that takes items. */
    public interface Sink<S> {
        boolean available();

        /** Takes what fits and returns the remainder. */
        S offer(S stack);
    }

    private DropRouter() {
    }

    /** Offers {@code stack} to each available sink in stage order until it is used up; returns the leftover. */
    public static <S> S route(S stack, Map<Stage, Sink<S>> sinks, Predicate<S> isEmpty) {
        S left = stack;
        // Enum declaration order is the offering order, so reordering the constants changes where
        // drops go.
        for (Stage stage : Stage.values()) {
            // Checked before each stage, so an empty stack is never offered, even as input.
            if (isEmpty.test(left)) {
                break;
            }
            Sink<S> sink = sinks.get(stage);
            // Missing or unavailable sinks are skipped.
            if (sink != null && sink.available()) {
                left = sink.offer(left);
            }
        }
        return left;
    }

    /**
     * The preferred place to walk a full cargo to among those reachable: a Carry Bot, the bound container, then the
     * owner.
     */
    public static Optional<Stage> unloadTarget(EnumSet<Stage> reachable) {
        for (Stage stage : Stage.values()) {
            // Own cargo is never a target, since it is the cargo being unloaded. Empty when
            // nothing is reachable.
            if (stage != Stage.OWN_CARGO && reachable.contains(stage)) {
                return Optional.of(stage);
            }
        }
        return Optional.empty();
    }
}
