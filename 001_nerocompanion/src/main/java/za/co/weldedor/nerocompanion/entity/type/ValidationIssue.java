package za.co.weldedor.nerocompanion.entity.type;

import net.minecraft.resources.ResourceLocation;

/**
 * One problem found while loading a companion type.
 *
 * @param severity      what gameplay lost
 * @param typeId        the companion type that owns the file
 * @param field         the JSON field at fault, dotted for nesting ("energy.capacity")
 * @param message       why it is a problem, in player/author terms
 */
public record ValidationIssue(Severity severity, ResourceLocation typeId, String field, String message) {
    public enum Severity {
        /** One field kept its hardcoded default; the rest of the type loaded. */
        FIELD_DEFAULTED,
        /** The whole type was discarded. */
        DROPPED
    }

    /** {@code "<type> [<field>] <message> (default used|type skipped)"} for the warning log. */
    public String describe() {
        // Example: "ns:owl [energy.capacity] out of range [1.0, 1.0E8] (default used)". The bounds
        // print as doubles.
        return typeId + " [" + field + "] " + message
                + (severity == Severity.DROPPED ? " (type skipped)" : " (default used)");
    }
}
