package za.co.weldedor.nerocompanion.job;

import net.minecraft.resources.Identifier;

/**
 * A companion's job contract. Implementations are pure data: they hold a
 * snapshot of whatever the companion needs to do its work, are serialised
 * whole, and declare their own {@link #jobType() type id} so the persistence
 * layer can dispatch to the right {@link com.mojang.serialization.Codec}.
 */
public interface CompanionJob {

    /** Registry id used to dispatch to the right {@link JobCodecs} codec. */
    Identifier jobType();

    /**
     * True only for the empty job ({@link #none()}). A dedicated hook instead
     * of an {@code instanceof NoJob} test, so consumers ask the job rather than
     * naming its implementation.
     */
    default boolean isNone() {
        // Every real job keeps this default. Only NoJob returns true, which is what lets
        // JobCodecs.write clear the slot instead of looking up a codec.
        return false;
    }

    /**
     * The empty job: a job slot holding nothing. It has no codec; its persisted
     * form is an absent {@code job_type}.
     */
    static CompanionJob none() {
        return NoJob.INSTANCE;
    }
}
