package za.co.weldedor.nerocompanion;

import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Client-side presentation hooks for payload arrivals and remote callbacks.
 * The client installs a real implementation through {@link #install}; until
 * then every call goes to {@link #NONE}.
 */
public interface ClientBridge {

    /** Presentation handler that does nothing. */
    ClientBridge NONE = new ClientBridge() { };

    /** Holds the currently installed bridge. */
    final class Holder {
        /**
         * Volatile so a bridge installed on one thread is seen by the next get() on another.
         * Starting at NONE means callers never need a null check.
         */
        private static volatile ClientBridge current = NONE;

        private Holder() {
        }
    }

    static ClientBridge get() {
        return Holder.current;
    }

    static void install(ClientBridge bridge) {
        // Null resets to the no-op bridge instead of being stored, so get() never returns null.
        Holder.current = bridge == null ? NONE : bridge;
    }

    /** Held-for report from the local remote, in ticks. */
    default void remoteHeld(int ticks) {
    }

    /** A tap on the local remote. */
    default void remoteTap() {
    }

    default void onHudSync(Payloads.HudSync payload) {
    }

    default void onCompanionSnapshot(Payloads.CompanionSnapshot snapshot) {
    }

    default void onBaySnapshot(Payloads.BaySnapshot snapshot) {
    }

    default void onChatter(Payloads.Chatter chatter) {
    }

    default void onScoutMarks(Payloads.ScoutMarks marks) {
    }

    default void onLookCatalogue(Payloads.LookCatalogue catalogue) {
    }

    default void onImpulse(int entityId, int kind) {
    }
}
