package za.co.weldedor.nerocompanion.compat.nerofactions;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The API-free half of the faction check, so it can be tested without faction state;
 * {@link NeroFactionsBridge} owns all API calls.
 */
final class FactionOverlap {

    private FactionOverlap() {}

    /** True only when both memberships are known, non-empty and share at least one faction. */
    static boolean shareFaction(@Nullable Set<?> mine, @Nullable Set<?> theirs) {
        // An unknown or empty membership counts as no shared faction, so the caller allows the
        // attack.
        return mine != null && theirs != null
                && !mine.isEmpty() && !theirs.isEmpty()
                && !Collections.disjoint(mine, theirs);
    }
}
