package za.co.weldedor.nerocompanion.telemetry;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises a mixin failure that belongs to another mod: one whose attributed
 * mixin owners are all foreign. Deliberately narrow: only EXPLICIT foreign
 * attribution qualifies, and any attribution to a Nero mod rejects the match.
 */
final class ForeignMixinFailure {
    private ForeignMixinFailure() {}

    private static final String MIXIN_PACKAGE = "org.spongepowered.asm.mixin.";

    /** "... from mod someMod" attribution in a mixin message. */
    private static final Pattern FROM_MOD =
            Pattern.compile("from mod ([A-Za-z0-9_.\\-]+?)(?:->|\\s|$|\\])");
    /** Any ".mixins.json" / ".mixin.json" config name. */
    private static final Pattern CONFIG =
            Pattern.compile("([A-Za-z0-9_.\\-]+)\\.mixins?\\.json");

    /**
     * True when the event is a mixin failure with explicit attribution and no
     * attributed owner is a Nero mod. A single attribution naming a Nero mixin
     * config rejects the event; an event without any attribution is not matched.
     */
    static boolean matches(SentryEvent event) {
        boolean foreign = false;
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException ex : exceptions) {
                String module = ex.getModule();
                String type = ex.getType();
                // Appending "." lets the bare package name match the dotted prefix, while a name
                // like "org.spongepowered.asm.mixinx" still does not.
                boolean mixin = (module != null && (module + ".").startsWith(MIXIN_PACKAGE))
                        || (type != null && type.startsWith(MIXIN_PACKAGE));
                if (mixin) {
                    int verdict = owners(ex.getValue());
                    // One Nero attribution anywhere in the event rejects the whole event.
                    if (verdict < 0) return false;
                    // An exception with no attribution leaves the verdict unchanged, so at least
                    // one foreign attribution is needed.
                    foreign |= verdict > 0;
                }
            }
        }
        // The loop stops when a throwable reports itself as its own cause.
        for (Throwable t = event.getThrowable(), last = null; t != null && t != last;
             last = t, t = t.getCause()) {
            if (t.getClass().getName().startsWith(MIXIN_PACKAGE)) {
                int verdict = owners(t.getMessage());
                if (verdict < 0) return false;
                foreign |= verdict > 0;
            }
        }
        return foreign;
    }

    /** -1 = names a Nero mixin owner, 0 = no attribution, 1 = all attributed owners foreign. */
    private static int owners(String message) {
        // A null or empty message counts as no attribution, not as foreign.
        if (message == null || message.isEmpty()) return 0;
        boolean any = false;
        // A match from either pattern counts as attribution, and the Nero check is not
        // case-sensitive.
        for (Pattern p : new Pattern[]{ FROM_MOD, CONFIG }) {
            Matcher m = p.matcher(message);
            while (m.find()) {
                any = true;
                // Any owner whose name starts with "nero" is ours.
                if (m.group(1).toLowerCase(Locale.ROOT).startsWith("nero")) return -1;
            }
        }
        return any ? 1 : 0;
    }
}
