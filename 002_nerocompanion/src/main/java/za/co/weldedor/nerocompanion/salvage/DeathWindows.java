package za.co.weldedor.nerocompanion.salvage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks, per owner, the death spots in one dimension and the dropped items claimed for them. One
 * item can belong to at most one window.
 */
public final class DeathWindows {

    /** Oldest drop age, and oldest death, in ticks that a claim accepts. */
    public static final int MAX_AGE = 1;
    /** Horizontal reach from a death spot, on both x and z. */
    public static final double H_RADIUS = 1.0;
    /** How far below a death spot a drop may lie. */
    public static final double BELOW = 0.5;
    /** How far above a death spot a drop may lie. */
    public static final double ABOVE = 2.0;

    /** What a dropped item offers for claiming. */
    public record Candidate(
            UUID itemId,
            String dimension,
            double x, double y, double z,
            int age,
            boolean hasThrower,
            int count) {}

    /** Where the player died, and when. */
    public record Spot(double x, double y, double z, long deathTick) {
        /**
         * An inclusive box, not a sphere. For a spot at y 64, drops from y 63.5 to 66 and within
         * 1.0 on x and z are covered.
         */
        boolean covers(Candidate c) {
            return Math.abs(c.x() - x) <= H_RADIUS
                    && Math.abs(c.z() - z) <= H_RADIUS
                    && c.y() >= y - BELOW
                    && c.y() <= y + ABOVE;
        }
    }

    /** One owner's window: their death spots in one dimension and the items
     * claimed for them while it is open. */
    public static final class Window {
        private final UUID owner;
        private final String dimension;
        private final List<Spot> spots = new ArrayList<>();
        /**
         * Stays 0 until open() sets it.
         */
        private long expiresAt;
        /** Item -> count claimed. */
        private final Map<UUID, Integer> items = new LinkedHashMap<>();

        Window(UUID owner, String dimension) {
            this.owner = owner;
            this.dimension = dimension;
        }

        public UUID owner() {
            return owner;
        }
        public String dimension() {
            return dimension;
        }
        public List<Spot> spots() {
            return List.copyOf(spots);
        }
        public long expiresAt() {
            return expiresAt;
        }
        public Set<UUID> items() {
            return Set.copyOf(items.keySet());
        }
        public int claimed(UUID itemId) {
            return items.getOrDefault(itemId, 0);
        }

        /** Whether a spot no older than MAX_AGE ticks covers the candidate. */
        boolean coversRecent(Candidate c, long now) {
            if (!dimension.equals(c.dimension())) return false;
            for (Spot spot : spots) {
                // With MAX_AGE 1, a death at tick 100 still covers drops at ticks 100 and 101, but
                // not at 102.
                if (now - spot.deathTick() <= MAX_AGE && spot.covers(c)) return true;
            }
            return false;
        }

        /** Within range of any recorded death spot. */
        public boolean near(String dim, double px, double py, double pz, double range) {
            if (!dimension.equals(dim)) return false;
            for (Spot spot : spots) {
                double dx = px - spot.x(), dy = py - spot.y(), dz = pz - spot.z();
                // Squared distances are compared, so no square root is needed.
                if (dx * dx + dy * dy + dz * dz <= range * range) return true;
            }
            return false;
        }
    }

    /**
     * Rule: claimed is the union of every window's item keys. Any path that removes items from a
     * window must also remove them here.
     */
    private final Map<UUID, Window> windows = new HashMap<>();
    /** Items claimed by any window. */
    private final Set<UUID> claimed = new HashSet<>();

    /** Record a death. The owner's window is reused while it is still open and
     * in the same dimension; otherwise it is replaced by a new one. Each death
     * adds a spot and can push the expiry further out. */
    public Window open(UUID owner, String dimension, double x, double y, double z, long deathTick, long windowTicks) {
        Window window = windows.get(owner);
        // A different dimension cannot be the same engagement, however recent.
        if (window == null || deathTick > window.expiresAt || !window.dimension.equals(dimension)) {
            // Drops the old window's claims before replacing it, so they do not stay locked.
            forget(owner);
            window = new Window(owner, dimension);
            windows.put(owner, window);
        }
        window.spots.add(new Spot(x, y, z, deathTick));
        // max() never pulls expiry earlier, and windowTicks below 1 counts as 1. Death at 200 with
        // 100 ticks gives 300; a later death at 250 with 20 ticks keeps 300.
        window.expiresAt = Math.max(window.expiresAt, deathTick + Math.max(1L, windowTicks));
        return window;
    }

    /** Claims fresh, thrower-less drops that a recent spot of this window
     * covers and that no other window also covers.
     *
     * @return how many were claimed. */
    public int claim(Window window, List<Candidate> candidates, long now) {
        int count = 0;
        for (Candidate c : candidates) {
            if (c.hasThrower()) continue;
            if (c.age() > MAX_AGE) continue;
            if (c.count() <= 0) continue;
            // An item already claimed by any window is never claimed twice.
            if (claimed.contains(c.itemId())) continue;
            if (!window.coversRecent(c, now)) continue;
            // If another owner's recent spot covers the drop too, nobody gets it.
            if (ambiguous(window, c, now)) continue;

            // Stores the stack count seen at claim time. takeCount later caps it against what is
            // available.
            window.items.put(c.itemId(), c.count());
            claimed.add(c.itemId());
            count++;
        }
        return count;
    }

    private boolean ambiguous(Window self, Candidate c, long now) {
        for (Window other : windows.values()) {
            if (other != self && other.coversRecent(c, now)) return true;
        }
        return false;
    }

    /**
     * Unclaims from every other window the fresh drops that the opened window
     * covers.
     */
    public void releaseContested(Window opened, List<Candidate> candidates, long now) {
        for (Window other : java.util.List.copyOf(windows.values())) {
            if (other == opened) continue;

            for (Candidate c : candidates) {
                if (!other.items.containsKey(c.itemId())) continue;
                // Only strips the item from other windows; the opened window does not claim it
                // here. claim() has to run afterwards for that.
                if (c.age() <= MAX_AGE && opened.coversRecent(c, now)) {
                    other.items.remove(c.itemId());
                    claimed.remove(c.itemId());
                }
            }
        }
    }

    /** The owner's window, if it has not expired yet. */
    public java.util.Optional<Window> active(java.util.UUID owner, long now) {
        Window window = windows.get(owner);
        // Inclusive: the window is still active on its expiry tick. This matches expire(), which
        // removes only once now > expiresAt.
        return window != null && now <= window.expiresAt
                ? java.util.Optional.of(window)
                : java.util.Optional.empty();
    }

    /** Give one item back: removes it from the owner's window and unclaims it. */
    public void release(java.util.UUID owner, java.util.UUID itemId) {
        Window window = windows.get(owner);
        // Unclaims only when this owner's window actually held the item.
        if (window != null && window.items.remove(itemId) != null) claimed.remove(itemId);
    }

    public boolean isOwners(java.util.UUID owner, java.util.UUID itemId) {
        Window window = windows.get(owner);
        return window != null && window.items.containsKey(itemId);
    }

    /** Whether an unexpired window of another owner holds the item. */
    public boolean isClaimedByOther(@Nullable java.util.UUID owner, java.util.UUID itemId, long now) {
        // A quick set check before scanning the windows.
        if (!claimed.contains(itemId)) return false;
        for (Window window : windows.values()) {
            // A null owner equals no window's owner, so any unexpired window holding the item
            // counts.
            if (now <= window.expiresAt && !window.owner.equals(owner) && window.items.containsKey(itemId)) return true;
        }
        return false;
    }

    public int claimedCount(java.util.UUID owner, java.util.UUID itemId) {
        Window window = windows.get(owner);
        return window == null ? 0 : window.claimed(itemId);
    }

    public void expire(long now) {
        // Collects first and removes after, because removing from a HashMap inside forEach would
        // throw ConcurrentModificationException.
        java.util.List<java.util.UUID> gone = new java.util.ArrayList<>();
        windows.forEach((owner, window) -> {
            if (now > window.expiresAt) gone.add(owner);
        });
        gone.forEach(this::forget);
    }

    public void forget(java.util.UUID owner) {
        Window w = windows.remove(owner);
        // Releases the window's claims together with the window.
        if (w != null) claimed.removeAll(w.items.keySet());
    }

    public boolean holds(java.util.UUID owner) {
        return windows.containsKey(owner);
    }

    public void clear() {
        windows.clear();
        claimed.clear();
    }

    /**
     * How much to take: the claimed count, capped at what is available and
     * never below zero.
     */
    public static int takeCount(int claimed, int available) {
        // With claimed 5 and available 3 it takes 3; with claimed 2 and available -1 it takes 0.
        return Math.max(0, Math.min(claimed, available));
    }
}
