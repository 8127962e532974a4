package za.co.weldedor.nerocompanion.privacy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;

/** One decision about who is still around, applied to every keyed store. */
public final class RetentionSweep {

    /** A keyed store that holds a player's data and can forget it. */
    public interface Store {
        /** For log lines when one store misbehaves. */
        String name();

        /**
         * Every player this store holds rows for. Throwing is logged, and the pass goes on with
         * the other stores.
         */
        Set<UUID> owners();

        /**
         * Throwing leaves the owner in the ledger, so a later pass tries every store again.
         */
        void purgeOwner(UUID owner);

        /** Purges this store's own old rows and returns how many went. Defaults to none. */
        default int purgeUntouched(long nowMillis, long retentionMillis) {
            return 0;
        }

        /** Refreshes this store's survival copy. Defaults to none. */
        default void backup() {}
    }

    /** The last-seen ledger the sweep reads and writes. */
    public interface Activity {
        Optional<Long> lastSeen(UUID player);

        void seen(UUID player, long millis);

        /** Winds a failed purge back to the timestamp it began from. */
        void restoreSeen(UUID player, long millis);

        void forget(UUID player);

        Set<UUID> players();

        /** Refreshes the survival copy of the ledger. Defaults to none. */
        default void backup() {}
    }

    /** The persisted ledger, for the runner to hand in. */
    public static Activity activity(PrivacyPrefs prefs, Runnable backup) {
        return new Activity() {
            public Optional<Long> lastSeen(UUID player) {
                return prefs.lastSeen(player);
            }

            public void seen(UUID player, long millis) {
                prefs.seen(player, millis);
            }

            public void restoreSeen(UUID player, long millis) {
                prefs.restoreSeen(player, millis);
            }

            public void forget(UUID player) {
                prefs.forget(player);
            }

            public Set<UUID> players() {
                return prefs.players();
            }

            public void backup() {
                backup.run();
            }
        };
    }

    private RetentionSweep() {}

    /**
     * One pass: for each player in any store: online marks them seen and updates
     * nothing else, seen within the window is kept, otherwise purged from every
     * store. Each player is forgotten only if every store cleared them, so a failed
     * purge is retried on a later pass. Each store independently drops merely-old
     * rows. Returns how much was purged and how many steps failed.
     */
    public static PlayerDataErasure.PurgeResult run(List<? extends Store> stores, Activity activity,
                                                    Predicate<UUID> online,
                                                    long nowMillis, long retentionMillis) {
        return run(stores, activity, online, owner -> {}, nowMillis, retentionMillis);
    }

    /**
     * {@link #run(List, Activity, Predicate, long, long)} with a hook that unbinds a
     * forgotten owner's loaded companions before their rows are purged.
     */
    public static PlayerDataErasure.PurgeResult run(List<? extends Store> stores, Activity activity,
                                                    Predicate<UUID> online,
                                                    Consumer<UUID> unbindLoaded,
                                                    long nowMillis, long retentionMillis) {
        // Owners are the union of the ledger and every store, so a player known only to the ledger
        // is still judged. The set also removes duplicates, so a player held by several stores is
        // judged once.
        Set<UUID> owners = new LinkedHashSet<>(activity.players());
        for (Store store : stores) {
            try {
                owners.addAll(store.owners());
            } catch (RuntimeException | LinkageError failure) {
                // A store that cannot list its owners is still asked to purge owners found
                // elsewhere in this pass.
                warn("listing owners", store.name(), failure);
            }
        }
        Set<Store> changed = new LinkedHashSet<>();
        boolean activityChanged = false;
        int purged = 0;
        int failed = 0;
        for (UUID owner : owners) {
            // Online players only get their timestamp refreshed and are never purged in this pass.
            if (online.test(owner)) {
                activity.seen(owner, nowMillis);
                activityChanged = true;
                continue;
            }
            Optional<Long> seen = activity.lastSeen(owner);
            if (seen.isEmpty() || seen.get() <= 0L) {
                // First sighting: start the window, never delete on an unmeasured gap.
                activity.seen(owner, nowMillis);
                activityChanged = true;
                continue;
            }
            // The window is inclusive. With last seen 1000 and retention 500, the owner is kept at
            // now 1500 and purged at 1501.
            if (nowMillis - seen.get() <= retentionMillis) {
                continue;
            }
            boolean ok = true;
            try {
                // Companions are unbound before any store drops the owner's rows. A failure here
                // also blocks forgetting the owner.
                unbindLoaded.accept(owner);
            } catch (RuntimeException | LinkageError failure) {
                ok = false;
                warn("unbinding an inactive owner's loaded companions", "world", failure);
            }
            for (Store store : stores) {
                try {
                    store.purgeOwner(owner);
                    // Only stores whose purge returned normally are queued for a backup.
                    changed.add(store);
                } catch (RuntimeException | LinkageError failure) {
                    ok = false;
                    warn("purging an inactive owner", store.name(), failure);
                }
            }
            // The ledger is written on both branches, by forget or by restoreSeen.
            activityChanged = true;
            if (ok) {
                activity.forget(owner);
                purged++;
            } else {
                // The pre-purge timestamp goes back, so the owner stays overdue and the next pass
                // retries instead of restarting their window.
                activity.restoreSeen(owner, seen.get());
                failed++;
            }
        }
        // This step runs whether or not owner purges failed. Each store's failure counts once.
        for (Store store : stores) {
            try {
                int removed = store.purgeUntouched(nowMillis, retentionMillis);
                if (removed > 0) {
                    purged += removed;
                    changed.add(store);
                }
            } catch (RuntimeException | LinkageError failure) {
                failed++;
                warn("purging old rows", store.name(), failure);
            }
        }
        // Backups run only for stores that changed. One failed backup does not stop the others.
        for (Store store : changed) {
            try {
                store.backup();
            } catch (RuntimeException | LinkageError failure) {
                failed++;
                warn("refreshing the backup", store.name(), failure);
            }
        }
        if (activityChanged) {
            try {
                activity.backup();
            } catch (RuntimeException | LinkageError failure) {
                failed++;
                warn("refreshing the backup", "privacy", failure);
            }
        }
        // The purged count adds forgotten owners to old rows removed, so the two units are mixed.
        return new PlayerDataErasure.PurgeResult(purged, failed);
    }

    private static void warn(String what, String store, Throwable failure) {
        NeroCompanionCommon.LOGGER.warn(
                "[NeroCompanion] Retention sweep: {} failed in store '{}' ({}); retrying later",
                what, store, failure.getClass().getName());
    }
}
