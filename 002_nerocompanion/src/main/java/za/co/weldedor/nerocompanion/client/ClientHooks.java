/*
 * Keeps three static listener lists, for chatter payloads, scout-mark payloads and client ticks.
 * Client code subscribes through the public on methods, and the package-private methods call every
 * listener in the order it subscribed.
 */
package za.co.weldedor.nerocompanion.client;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Subscription points for client packet payloads. Received payloads are fanned out here to
 * every registered listener.
 */
public final class ClientHooks {

    /**
     * Copy-on-write lists let a listener subscribe during a dispatch loop; that loop keeps its
     * snapshot, so the new listener first runs on the next dispatch.
     */
    private static final List<Consumer<Payloads.Chatter>> CHATTER = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Payloads.ScoutMarks>> SCOUT_MARKS = new CopyOnWriteArrayList<>();
    private static final List<Runnable> TICK = new CopyOnWriteArrayList<>();

    private ClientHooks() {
    }

    public static void onChatter(Consumer<Payloads.Chatter> listener) {
        // A null listener is rejected here, when it subscribes, rather than failing later inside a
        // dispatch loop.
        CHATTER.add(Objects.requireNonNull(listener));
    }

    public static void onScoutMarks(Consumer<Payloads.ScoutMarks> listener) {
        SCOUT_MARKS.add(Objects.requireNonNull(listener));
    }

    /** Client-tick subscribers. */
    public static void onTick(Runnable listener) {
        TICK.add(Objects.requireNonNull(listener));
    }

    /** Called by {@link CompanionClient} when a payload arrives. */
    static void chatter(Payloads.Chatter payload) {
        // A listener that throws ends this loop, so the listeners after it miss the payload.
        for (Consumer<Payloads.Chatter> listener : CHATTER) {
            listener.accept(payload);
        }
    }

    static void scoutMarks(Payloads.ScoutMarks payload) {
        for (Consumer<Payloads.ScoutMarks> listener : SCOUT_MARKS) {
            listener.accept(payload);
        }
    }

    static void tick() {
        for (Runnable listener : TICK) {
            listener.run();
        }
    }
}
