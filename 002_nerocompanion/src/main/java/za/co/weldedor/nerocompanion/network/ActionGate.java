package za.co.weldedor.nerocompanion.network;

import java.util.Optional;

/**
 * Pure precondition gate for command-bearing packets.
 *
 * <p>
 * The checks run in order: liveness first, then ownership, then inertness (reported the same as
 * not live), then range when the action needs the screen.
 */
public final class ActionGate {
    private ActionGate() {
    }

    /** The reason a request is refused, keyed for display; empty means it may proceed. */
    public static Optional<String> check(boolean found, boolean owner, boolean inert,
            boolean needsScreenRange, boolean inScreenRange) {
        // Order decides which reason wins: a non-owner sees not_owner even for an inert companion,
        // and range is judged only after every other check passes.
        if (!found) {
            return Optional.of("gui.nerocompanion.reason.not_live");
        }
        if (!owner) {
            return Optional.of("gui.nerocompanion.reason.not_owner");
        }
        if (inert) {
            return Optional.of("gui.nerocompanion.reason.not_live");
        }
        if (needsScreenRange && !inScreenRange) {
            return Optional.of("gui.nerocompanion.reason.away");
        }
        return Optional.empty();
    }
}
