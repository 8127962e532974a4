package za.co.weldedor.nerocompanion.economy;

import java.util.regex.Pattern;

/**
 * The validator for request (idempotency) keys, applied before charging.
 *
 * The contract: {@code [A-Za-z0-9_.:/#-]{1,64}}, plus the clause that a key must never be secret-shaped
 * (contain a UUID or a 32-hex run). {@link #isValidOrNull} admits {@code null} but never the empty string.
 */
public final class RequestKeys {

    /**
     * matches() applies to the whole string, so a key must be 1 to 64 characters from this set.
     * The empty string fails.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_.:/#-]{1,64}");

    /** A key containing a canonical dashed UUID. */
    private static final Pattern UUID_LIKE =
            Pattern.compile("(?i).*[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.*");
    /** A key carrying 32+ consecutive hex chars — the token / hash shape. */
    private static final Pattern HEX_RUN = Pattern.compile("(?i).*[0-9a-f]{32}.*");

    private RequestKeys() {
    }

    /** Valid shape AND not secret-shaped (contains a UUID or a 32-hex run). */
    public static boolean isValid(String key) {
        // Null is checked first, so no matcher ever receives it.
        return key != null && VALID.matcher(key).matches()
                && !UUID_LIKE.matcher(key).matches()
                && !HEX_RUN.matcher(key).matches();
    }

    /** Accept {@code null} (no key) or a valid, non-secret key. */
    public static boolean isValidOrNull(String key) {
        return key == null || isValid(key);
    }
}
