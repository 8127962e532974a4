package za.co.weldedor.nerocompanion.job;

import net.minecraft.resources.Identifier;

/**
 * The empty job: a job slot holding nothing.
 *
 * <p>Deliberately codec-less: {@link JobCodecs#write} encodes nothing for it,
 * so a job-less companion's save carries no {@code job_type} key.
 */
enum NoJob implements CompanionJob {

    INSTANCE;

    /** The empty job's dispatch id, reserved in {@link JobCodecs}. */
    static final Identifier ID = Identifier.fromNamespaceAndPath("nerocompanion", "none");

    @Override
    public Identifier jobType() {
        // This id never reaches a save. write returns on isNone() before encoding a type, and
        // register refuses the id.
        return ID;
    }

    @Override
    public boolean isNone() {
        return true;
    }
}
