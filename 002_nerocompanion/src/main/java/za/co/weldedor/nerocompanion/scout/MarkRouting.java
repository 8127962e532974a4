package za.co.weldedor.nerocompanion.scout;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * The routing rule for mark payloads, kept id-based and generic: marks go to the bot's current owner when
 * the packet is sent, and nowhere when the owner is absent.
 */
public final class MarkRouting {

    private MarkRouting() {}

    /**
     * The recipient for a mark batch: the player matching {@code owner} among {@code playersInLevel}, if
     * {@code eligible} accepts them; empty when the bot has no owner, the owner is not there, or the owner
     * is not eligible.
     */
    public static <V> Optional<V> recipient(@Nullable UUID owner, Iterable<? extends V> playersInLevel,
            Function<? super V, UUID> idOf, Predicate<? super V> eligible) {
        if (owner == null) {
            return Optional.empty();
        }
        for (V player : playersInLevel) {
            // The first id match decides: an ineligible owner yields empty without looking
            // further. A null id from idOf never matches, because equals is called on owner.
            if (owner.equals(idOf.apply(player))) {
                return eligible.test(player) ? Optional.of(player) : Optional.empty();
            }
        }
        return Optional.empty();
    }
}
