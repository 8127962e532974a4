package za.co.weldedor.nerocompanion.personality;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import za.co.weldedor.nerocompanion.bond.BondClock;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * Per-companion EPHEMERAL chatter state: the line-cadence clocks and the bond ledger.
 *
 * <p>Moods are kept per server in a weakly keyed table, so one server never reads another's moods
 * and a stopped server's entry can be collected. Within a server, moods untouched for
 * {@link #EVICT_AFTER} ticks are swept out.
 */
public final class Mood {

    /**
     * Package-private; moods are created only through Store.get.
     */
    Mood() {}

    /** The companion's bond ledger. */
    final BondClock bond = new BondClock();

    /** Game time of the last line this companion spoke, or {@link Long#MIN_VALUE} for never. */
    long lastChatter = Long.MIN_VALUE;

    /** Game time of the last line per event — the same-event cooldown's clock. */
    final Map<ChatterEvent, Long> lastByEvent = new EnumMap<>(ChatterEvent.class);

    /** The entity id last greeted, or -1. */
    int greetedEntity = -1;

    /** Whether the companion is currently in the low battery band. */
    boolean lowBattery;

    /** Whether the companion has been patted before. */
    boolean pettedOnce;

    /** THIS companion's last touch, in game time. This is what ages its mood out of the table. */
    long touched;

    /** A mood untouched this long is evicted, in ticks. */
    static final long EVICT_AFTER = 72000L; // one hour at 20 ticks per second

    /** How often a store sweeps, in ticks. */
    static final long SWEEP_EVERY = 1200L;

    /** One server's moods, keyed by companion id. */
    static final class Store {
        private final Map<UUID, Mood> moods = new HashMap<>();
        /**
         * MIN_VALUE marks "never swept", so the first get always sweeps.
         */
        private long lastSweep = Long.MIN_VALUE;

        /**
         * The mood for {@code id}, created if absent and marked touched at {@code now}. At most
         * every {@link #SWEEP_EVERY} ticks (or when time runs backwards) stale moods are removed
         * first.
         */
        Mood get(UUID id, long now) {
            // The MIN_VALUE test comes first because now - Long.MIN_VALUE would overflow. The now
            // < lastSweep test makes a backwards clock sweep at once.
            if (lastSweep == Long.MIN_VALUE || now - lastSweep >= SWEEP_EVERY || now < lastSweep) {
                lastSweep = now;
                // Drops moods untouched for more than EVICT_AFTER ticks, or stamped more than that
                // far ahead after time was rolled back. An evicted companion loses its cadence
                // clocks and bond ledger.
                moods.values().removeIf(m -> now - m.touched > EVICT_AFTER || now < m.touched - EVICT_AFTER);
            }
            // The sweep runs before this lookup, so a stale mood for this id is replaced by a
            // fresh one rather than revived.
            Mood mood = moods.computeIfAbsent(id, k -> new Mood());
            mood.touched = now;
            return mood;
        }

        /** How many companions this store knows. */
        int size() {
            return moods.size();
        }
    }

    /**
     * Weak keys let a server's store be collected once nothing else holds that server.
     */
    private static final Map<Object, Store> STORES = new WeakHashMap<>();

    /** This companion's mood on its own server, created lazily. */
    public static synchronized Mood of(CompanionEntity companion) {
        Object server = companion.level().getServer();
        // Without a server, all moods share one store keyed by this class.
        Store store = STORES.computeIfAbsent(server == null ? Mood.class : server, k -> new Store());
        // Prefer the companion id; fall back to the entity uuid.
        UUID id = companion.companionId() != null ? companion.companionId() : companion.getUUID();
        return store.get(id, companion.level().getGameTime());
    }

    /** The companion's bond ledger (mutable). */
    public BondClock bond() {
        return bond;
    }

    /** Game time of the last line of this event, or {@link Long#MIN_VALUE}. */
    long lastFor(ChatterEvent event) {
        // An absent entry means this event has never fired.
        Long last = lastByEvent.get(event);
        return last == null ? Long.MIN_VALUE : last;
    }
}
