package za.co.weldedor.nerocompanion.look;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * When an appearance becomes available to its owner: always (the default), at a
 * bond level, on an advancement, on holding an item, behind a shop price, in a season,
 * or behind a hook.
 *
 * <p>The {@link #arg()} meaning per {@link #kind()}:
 * {@code BOND} → decimal level, {@code SHOP} → decimal price,
 * {@code DEFAULT} → nothing.
 *
 * <p>An unknown kind id parses to absence instead of throwing.
 *
 * @param kind how the appearance is earned; see {@link Kind}
 * @param arg  the kind-specific argument; never null, possibly empty
 */
public record UnlockRule(Kind kind, String arg) {

    /**
     * How an appearance is earned.
     */
    public enum Kind {
        DEFAULT,
        BOND,
        ADVANCEMENT,
        ITEM,
        SHOP,
        SEASON,
        HOOK;

        /** The lower-case id of this kind. */
        public String id() {
            // Locale.ROOT keeps ids locale-independent; under a Turkish default locale ADVANCEMENT
            // and ITEM would lower-case to a dotless i and no longer match.
            return name().toLowerCase(Locale.ROOT);
        }

        /** The kind with this id, or empty when no such kind exists. */
        public static Optional<Kind> byId(String id) {
            for (Kind kind : values()) {
                // The match is exact and case-sensitive, so "Bond" finds nothing; a null id
                // matches no kind and gives empty rather than throwing.
                if (kind.id().equals(id)) {
                    return Optional.of(kind);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * The seasons a rule may name.
     */
    public static final Set<String> SEASONS =
            Set.of("none", "spring", "summer", "autumn", "winter", "festive");

    /** The owned-by-construction rule. */
    public static final UnlockRule ALWAYS = new UnlockRule(Kind.DEFAULT, "");

    public UnlockRule {
        // A null argument becomes "", so level(), price() and record equality never see null.
        arg = arg == null ? "" : arg;
    }

    /** The bond level this rule waits for, or {@code 0} for any other kind or an unparsable argument. */
    public int level() {
        if (kind != Kind.BOND) {
            return 0;
        }
        try {
            // Leading or trailing spaces and values outside the int range both throw here and give
            // 0; a sign such as "-3" parses.
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The shop price, or {@code 0} for any other kind or an unparsable argument. */
    public long price() {
        if (kind != Kind.SHOP) {
            return 0L;
        }
        try {
            // As with level(): surrounding spaces or an out-of-range value give 0, and negative
            // prices parse as they stand.
            return Long.parseLong(arg);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
