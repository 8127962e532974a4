package za.co.weldedor.nerocompanion.network;

import java.util.Optional;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;

/**
 * Rename validation and chat filtering as pure functions over plain values. The handler supplies
 * the wording from these outcomes.
 */
public final class RenameRules {
    public enum Outcome {
        RENAMED("gui.nerocompanion.rename.ok"),
        CLEARED("gui.nerocompanion.rename.cleared"),
        SAME("gui.nerocompanion.reason.same_name"),
        FILTERED("gui.nerocompanion.reason.filtered");

        private final String key;

        Outcome(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    public record Result(Outcome outcome, Optional<String> name) {
    }

    /** The server's chat filter, injected so callers supply their own verdict. */
    @FunctionalInterface
    public interface Verdict {
        boolean filtered(String cleanName);
    }

    private RenameRules() {
    }

    /** Strips formatting codes and caps the length. Any {@code §} marks the next code unit as a
     *  formatting payload, not a visible character; both are dropped. */
    public static String clean(String raw) {
        String text = raw == null ? "" : raw;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing § steps past the end, and the loop simply stops.
            if (c == '\u00A7') {
                i++;
                continue;
            }
            out.append(c);
        }
        // Capping after stripping means formatting codes never use up the length budget.
        return CompanionRecord.capName(out.toString());
    }

    /**
     * The outcome of a rename request, or a refusal that names its reason.
     *
     * @param current the companion's name now ({@code Optional.empty()} = no custom name).
     * @param requested the raw field text; blank clears the name.
     */
    public static Result decide(Optional<String> current, String requested, Verdict filter) {
        String cleaned = clean(requested);
        // A blank request clears; with no custom name there is nothing to clear, so the result is
        // SAME.
        if (cleaned.isEmpty()) {
            return current.isEmpty()
                    ? new Result(Outcome.SAME, Optional.empty())
                    : new Result(Outcome.CLEARED, Optional.empty());
        }
        // Compared after cleaning, so a request that differs only by formatting codes is SAME and
        // never reaches the filter.
        if (current.isPresent() && current.get().equals(cleaned)) {
            return new Result(Outcome.SAME, current);
        }
        // The filter sees only non-blank, changed names; a refusal carries no name.
        if (filter.filtered(cleaned)) {
            return new Result(Outcome.FILTERED, Optional.empty());
        }
        return new Result(Outcome.RENAMED, Optional.of(cleaned));
    }
}
