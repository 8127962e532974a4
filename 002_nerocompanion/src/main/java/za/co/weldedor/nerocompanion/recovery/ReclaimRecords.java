package za.co.weldedor.nerocompanion.recovery;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;

/**
 * The record shapes the recovery book works with.
 */
public final class ReclaimRecords {
	private ReclaimRecords() {}

	/**
	 * A record for the ledger: the snapshot minus its cargo and minus the job that was
	 * running.
	 */
	public static CompanionRecord forLedger(CompanionRecord record) {
		// Only the cargo, job and job_type keys are dropped; owner, home and every other job key
		// carry over.
		CompoundTag job = record.jobData();
		job.remove("cargo");
		job.remove("job");
		job.remove("job_type");
		return record.withPrivate(record.ownerId(), record.home(), job);
	}

	/**
	 * A record with no owner: same companion, type, mode, energy, chips, appearance and
	 * health, with the rest of its data cleared.
	 */
	public static CompanionRecord erased(CompanionRecord record) {
		// The owner becomes NO_OWNER; the zero, the two empty optionals and the fresh tag are the
		// cleared fields. Arguments are positional, so their order must follow the constructor.
		return new CompanionRecord(record.schema(), record.companionId(), CompanionRecord.NO_OWNER, record.type(),
				record.mode(), record.energyFe(), record.chips(), 0, Optional.empty(), record.skin(), record.hat(),
				record.personalitySeed(), Optional.empty(), new CompoundTag(),
				record.health());
	}
}
