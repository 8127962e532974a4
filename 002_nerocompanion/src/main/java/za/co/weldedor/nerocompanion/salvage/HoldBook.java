package za.co.weldedor.nerocompanion.salvage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * One immutable Hold per owner. Each change replaces the whole Hold and then runs the listener.
 */
public final class HoldBook<T> {

    /** Most stacks a single hold keeps. */
    public static final int MAX_STACKS = 64;

    /**
     * @param items     the held stacks
     * @param holders   who holds them
     * @param expiresAt the tick the hold lapses, set by the first stack. Later
     *                  stacks do not move it.
     * @param touchedAt wall-clock millis of the last added stack
     */
    public record Hold<T>(List<T> items, Set<java.util.UUID> holders, long expiresAt, long touchedAt) {
        /**
         * The copies make a Hold immutable. List.copyOf and Set.copyOf throw on null elements, so
         * a null stack or holder fails here.
         */
        public Hold {
            items = List.copyOf(items);
            holders = Set.copyOf(holders);
        }
    }

    private final Map<java.util.UUID, Hold<T>> holds = new LinkedHashMap<>();
    private Runnable onChange = () -> {};

    public HoldBook() {}

    public HoldBook(Map<java.util.UUID, Hold<T>> loaded) {
        // Loaded holds go in as they are, without the MAX_STACKS check or a change notification.
        holds.putAll(loaded);
    }

    /** Listener run whenever the book changes; {@code null} sets a no-op. */
    public void onChange(Runnable listener) {
        onChange = listener == null ? () -> {} : listener;
    }

    public Optional<Hold<T>> get(java.util.UUID owner) {
        return Optional.ofNullable(holds.get(owner));
    }

    public java.util.Map<java.util.UUID, Hold<T>> all() {
        // A snapshot; Map.copyOf does not keep insertion order.
        return Map.copyOf(holds);
    }

    /** Whether the owner's hold has reached {@link #MAX_STACKS}. */
    public boolean isFull(java.util.UUID owner) {
        Hold<T> hold = holds.get(owner);
        return hold != null && hold.items().size() >= MAX_STACKS;
    }

    /**
     * @return {@code true} when the stack was added; {@code false} when the
     *         owner's hold is already full.
     */
    public boolean add(java.util.UUID owner, java.util.UUID holder, T stack, long now, long holdTicks, long millis) {
        Hold<T> existing = holds.get(owner);
        if (existing != null && existing.items().size() >= MAX_STACKS) {
            return false;
        }

        // Copies rather than mutating, because the stored Hold's lists are immutable.
        List<T> items = existing == null ? new ArrayList<>() : new ArrayList<>(existing.items());
        // A holder added twice is kept once.
        Set<java.util.UUID> holders = existing == null ? new LinkedHashSet<>() : new LinkedHashSet<>(existing.holders());
        items.add(stack);
        holders.add(holder);

        // Only the first stack sets expiry, and holdTicks below 1 counts as 1. At now 1000 with 0
        // ticks, the hold expires at 1001.
        long expires = existing == null ? now + Math.max(1L, holdTicks) : existing.expiresAt();
        // touchedAt is refreshed on every add, so each new stack delays purgeUntouched.
        holds.put(owner, new Hold<>(items, holders, expires, millis));
        onChange.run();
        return true;
    }

    /** Whether {@code holder} is one of the holders of the owner's hold. */
    public boolean heldBy(java.util.UUID owner, java.util.UUID holder) {
        Hold<T> hold = holds.get(owner);
        return hold != null && hold.holders().contains(holder);
    }

    /**
     * Removes and returns the owner's stacks if {@code holder} holds them;
     * otherwise returns an empty list.
     */
    public List<T> returnTo(java.util.UUID owner, java.util.UUID holder) {
        // Any listed holder may take the stacks back, not only the first one.
        if (!heldBy(owner, holder)) return List.of();
        Hold<T> hold = holds.remove(owner);
        onChange.run();
        return hold.items();
    }

    /**
     * Removes and returns the owner's stacks once the hold has expired, if
     * {@code holder} holds them; otherwise returns an empty list.
     */
    public List<T> takeExpired(java.util.UUID owner, java.util.UUID holder, long now) {
        Hold<T> hold = holds.get(owner);
        // Still held on the expiry tick itself; only now > expiresAt releases it.
        if (hold == null || !hold.holders().contains(holder) || now <= hold.expiresAt()) {
            return List.of();
        }

        holds.remove(owner);
        onChange.run();
        return hold.items();
    }

    /** Drops the owner's hold without returning its stacks. */
    public boolean forgetOwner(java.util.UUID owner) {
        boolean removed = holds.remove(owner) != null;
        if (removed) onChange.run();
        return removed;
    }

    /**
     * Drops every hold not touched within {@code retentionMillis}.
     *
     * @return how many holds were removed.
     */
    public int purgeUntouched(long nowMillis, long retentionMillis) {
        int before = holds.size();
        // Strict >: with retention 60000 and touchedAt 1000, the hold survives at 61000 and is
        // removed at 61001.
        holds.values().removeIf(hold -> nowMillis - hold.touchedAt() > retentionMillis);
        int removed = before - holds.size();
        // The listener runs once per purge, and only if something was removed.
        if (removed > 0) onChange.run();
        return removed;
    }

    public boolean holdsFor(java.util.UUID owner) {
        return holds.containsKey(owner);
    }

    public Set<java.util.UUID> owners() {
        return Set.copyOf(holds.keySet());
    }
}
