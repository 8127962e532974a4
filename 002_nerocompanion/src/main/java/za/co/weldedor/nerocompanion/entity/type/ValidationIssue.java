package za.co.weldedor.nerocompanion.entity.type;

import net.minecraft.resources.Identifier;

/**
 * A problem found while loading a companion-type file.
 *
 * <p>The loader never throws on bad data. Every field that cannot be believed is
 * defaulted and recorded here instead, so a stray {@code "locomotion": "swimming"}
 * costs one line in a log rather than a companion type that fails to load.</p>
 */
public record ValidationIssue(Severity severity, Identifier typeId, String field, String message) {

    public enum Severity {
        /** The field was present and wrong, and fell back to the default. */
        FIELD_DEFAULTED,
        /** Nothing about the type could be saved, so it was not registered. */
        DROPPED
    }

    /** A one-line rendering for the log. */
    public String describe() {
        // Renders as "<id> [energy.capacity] out of range [1.0, 1.0E8] (default used)"; the suffix
        // depends on the severity alone.
        return typeId
                + " [" + field + "] "
                + message
                + (severity == Severity.DROPPED ? " (type skipped)" : " (default used)");
    }
}
