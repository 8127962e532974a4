package za.co.weldedor.nerocompanion.job;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Dispatch registry for {@link CompanionJob} serialization: maps a job's
 * {@link CompanionJob#jobType() type id} to its {@link Codec}.
 *
 * <p>The job is stored as a discriminated {@code job_type} id plus the encoded
 * {@code job} body; {@link #read} / {@link #write} own that wiring.
 */
public final class JobCodecs {

    /**
     * A concurrent map, so lookups need no extra locking while codecs are registered. putIfAbsent
     * makes a second registration of the same id fail, even when two registrations race.
     */
    private static final Map<Identifier, Codec<? extends CompanionJob>> CODECS = new ConcurrentHashMap<>();

    private JobCodecs() {
    }

    /**
     * Registers the codec for a job type. Each type id is registered at most
     * once; the empty job's id is reserved.
     */
    public static void register(Identifier type, Codec<? extends CompanionJob> codec) {
        if (type == null || codec == null) {
            throw new IllegalArgumentException("job type and codec are required");
        }
        // The empty job is persisted as an absent job_type. No codec may therefore answer for its
        // id.
        if (NoJob.ID.equals(type)) {
            throw new IllegalStateException(type + " is reserved for the empty job");
        }
        if (CODECS.putIfAbsent(type, codec) != null) {
            throw new IllegalStateException("job codec " + type + " is already registered");
        }
    }

    /** True when a codec answers for {@code type}. */
    public static boolean isRegistered(Identifier type) {
        return CODECS.containsKey(type);
    }

    /** Type ids with a registered codec. */
    public static Set<Identifier> known() {
        return Set.copyOf(CODECS.keySet());
    }

    /**
     * Outcome of {@link #read}: the job (the empty job when the save carried
     * nothing or could not be read), whether the stored body should be kept
     * verbatim, and a note describing why it could not be read.
     */
    public record Read(CompanionJob job, boolean keepRaw, Optional<String> problem) {
        static Read none() {
            return new Read(CompanionJob.none(), false, Optional.empty());
        }

        static Read kept(String problem) {
            return new Read(CompanionJob.none(), true, Optional.of(problem));
        }
    }

    /**
     * Decodes the job-contract body (the UNWRAPPED {@code jobData}): no
     * {@code job_type} → the empty job; an unparsable type, a type without a
     * codec, a missing value, a value that does not decode, or one that decodes
     * to a different type → empty job + {@code keepRaw} and a problem note.
     */
    public static Read read(CompoundTag jobData, DynamicOps<Tag> ops) {
        // A missing job_type is the normal job-less save rather than a problem, so keepRaw stays
        // false.
        if (!jobData.contains(JobData.KEY_JOB_TYPE)) {
            return Read.none();
        }
        Identifier type = Identifier.CODEC.parse(ops, jobData.get(JobData.KEY_JOB_TYPE))
                .result().orElse(null);
        if (type == null) {
            // From here on every failure returns keepRaw = true. That tells the caller to keep the
            // stored body as it is rather than treat the slot as genuinely empty.
            return Read.kept("job type is not a resource id");
        }
        Codec<? extends CompanionJob> codec = CODECS.get(type);
        if (codec == null) {
            return Read.kept("no codec registered for job type " + type);
        }
        Tag value = jobData.get(JobData.KEY_JOB);
        if (value == null) {
            return Read.kept("job " + type + " has no value");
        }
        DataResult<? extends CompanionJob> result = codec.parse(ops, value);
        Optional<? extends CompanionJob> job = result.result();
        if (job.isEmpty()) {
            return Read.kept("job " + type + " could not be decoded");
        }
        // Rejects a codec that decodes into another job type. Accepting it would mean the next
        // write saves under a job_type other than the one that was read.
        if (!type.equals(job.get().jobType())) {
            return Read.kept("job " + type + " decoded as " + job.get().jobType());
        }
        return new Read(job.get(), false, Optional.empty());
    }

    /**
     * Writes (or clears) the job-contract body on the UNWRAPPED
     * {@code jobData}. Clearing ({@code null} / empty job) removes every job
     * section. An unregistered type is a hard error.
     */
    @SuppressWarnings("unchecked")
    public static void write(CompoundTag jobData, CompanionJob job, DynamicOps<Tag> ops) {
        // Both keys are removed first, so writing the empty job (or null) leaves no job section
        // behind.
        jobData.remove(JobData.KEY_JOB_TYPE);
        jobData.remove(JobData.KEY_JOB);
        if (job == null || job.isNone()) {
            return;
        }
        // Unchecked cast. The codec found is the one registered under this job's own jobType().
        Codec<CompanionJob> codec = (Codec<CompanionJob>) CODECS.get(job.jobType());
        if (codec == null) {
            throw new IllegalStateException("no codec registered for job type " + job.jobType());
        }
        // Encoded before either key is put. An encode failure therefore throws without leaving a
        // job_type that has no body.
        Tag value = codec.encodeStart(ops, job).result()
                .orElseThrow(() -> new IllegalStateException(
                        "job " + job.jobType() + " could not be encoded"));
        jobData.put(JobData.KEY_JOB_TYPE, Identifier.CODEC.encodeStart(ops, job.jobType()).getOrThrow());
        jobData.put(JobData.KEY_JOB, value);
    }
}
