package za.co.weldedor.nerocompanion.recovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.alert.AlertText;
import za.co.weldedor.nerocompanion.alert.CompanionAlerts;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.compat.neroeconomy.NeroEconomyCompat;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.data.RecoveryLedger;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.item.CapsuleItem;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerocompanion.scheduler.LiveCompanionCounter;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.economy.CoreCurrencies;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * Connects the recovery book to the game: resolving bays, recording sightings, sweeping
 * for lost companions and handling reclaims.
 */
public final class Recovery {
	/** How often the book reconciles, in ticks. */
	public static final long SWEEP_TICKS = 4L * 50L;

	/** How long after a clean retention sweep the next one runs, in ticks. */
	public static final long RETENTION_TICKS = 24000L;

	/** How long after a retention sweep with failures the next one runs, in ticks. */
	public static final long RETENTION_RETRY_TICKS = 1200L;

	/**
	 * Static, so it is shared by every server this JVM runs; serverStopped puts it back.
	 */
	private static long retentionInterval = RETENTION_TICKS;

	/** Reason recorded with a reclaim charge. */
	public static final String COST_REASON = "companion_reclaim";

	private Recovery() {}

	/**
	 * Where a companion arrives from: a fresh deploy, a capsule with its ticket, or a bay.
	 */
	public sealed interface Source permits Source.Fresh, Source.Capsule, Source.Parked {

		Source FRESH = new Fresh();

		record Fresh() implements Source {}

		record Capsule(long ticket) implements Source {}

		record Parked(HomePos bay) implements Source {}
	}

	/** When the retention sweep last ran; {@link Long#MIN_VALUE} means "never". */
	private static long lastRetention = Long.MIN_VALUE;

	/**
	 * Now, in the clock the book is keyed to: the overworld's tick, so every sighting is
	 * on the same axis across dimensions.
	 */
	public static long now(MinecraftServer server) {
		// Every tick stored in the ledger must come from here, not from the companion's own level,
		// or values taken in different dimensions would not compare.
		return server.overworld().getGameTime();
	}

	/** Now, in wall-clock milliseconds. */
	private static long millis() {
		// Wall-clock time, kept apart from ticks, for touch times and offline durations.
		return System.currentTimeMillis();
	}

	public static RecoveryBook book(MinecraftServer server) {
		return RecoveryLedger.book(server);
	}

	public static HomePos at(CompanionEntity companion) {
		return HomePos.of(companion.level(), companion.blockPosition());
	}

	/**
	 * Whether a companion from this source may arrive; the refusal reason if not, null if so.
	 */
	@Nullable
	public static String check(MinecraftServer server, Source source, UUID companionId) {
		RecoveryBook book = book(server);

		if (source instanceof Source.Capsule capsule) {
			return book.checkCapsule(companionId, capsule.ticket());
		}
		if (source instanceof Source.Parked parked) {
			return book.checkParked(companionId, parked.bay());
		}
		// Anything that is neither a capsule nor a bay is checked as a fresh deploy.
		return book.checkFresh(companionId);
	}

	/** Record a spawned companion as the live one. */
	public static void deployed(CompanionEntity companion) {
		// Client-side copies and companions lacking an id or owner are never written to the
		// ledger.
		if (!(companion.level() instanceof ServerLevel level)
				|| companion.companionId() == null || companion.ownerId() == null) {
			return;
		}
		MinecraftServer server = level.getServer();
		book(server).live(companion.toRecord(), companion.getUUID(), at(companion), now(server), millis());
	}

	/** Counter of live companions; see {@link LiveCompanionCounter}. */
	public static LiveCompanionCounter caps(MinecraftServer server) {
		// Minutes to ticks at 20 per second: 30 minutes gives 36000.
		return book(server).counter(now(server), NeroCompanionConfig.lostAfterMinutes() * 60L * 20L);
	}

	/** Note that a live companion was recalled to a capsule. */
	public static long recalled(MinecraftServer server, CompanionRecord record, UUID entityId) {
		return book(server).recall(record, entityId, now(server), millis());
	}

	/** Note that a live companion was handed to a bay. */
	public static boolean parked(MinecraftServer server, CompanionRecord record, UUID entityId, HomePos bay) {
		return book(server).park(record, entityId, bay, now(server), millis());
	}

	/** Note that a bay took a capsule. */
	public static void adoptParked(MinecraftServer server, CompanionRecord record, HomePos bay) {
		book(server).adoptParked(record, bay, now(server), millis());
	}

	/** Note that a bay handed a companion out. */
	public static RecoveryBook.HandOutResult handOut(MinecraftServer server, CompanionRecord record, HomePos bay) {
		return book(server).handOut(record, bay, now(server), millis());
	}

	/**
	 * Whether a bay holds a given companion, judged from the loaded block entity.
	 */
	public static RecoveryBook.BayProbe bays(MinecraftServer server) {
		return (bay, companionId) -> {
			for (ServerLevel level : server.getAllLevels()) {
				if (!bay.isIn(level)) {
					continue;
				}
				// An unloaded chunk gives UNKNOWN, not MISSING, so a bay that cannot be seen is
				// never taken as empty.
				if (!level.isLoaded(bay.pos())) {
					return RecoveryBook.BayState.UNKNOWN;
				}
				BlockEntity found = level.getBlockEntity(bay.pos());
				if (found instanceof CompanionBayBlockEntity be) {
					// A bay that could not be read may not list everything inside it.
					if (be.hasUnreadableData()) {
						return RecoveryBook.BayState.UNKNOWN;
					}
					return be.slots().indexOf(companionId) >= 0
							? RecoveryBook.BayState.HOLDS : RecoveryBook.BayState.MISSING;
				}
				// The chunk is loaded but no bay stands there, so the companion cannot be in it.
				return RecoveryBook.BayState.MISSING;
			}
			// No loaded level matches the bay's dimension.
			return RecoveryBook.BayState.UNKNOWN;
		};
	}

	/** Note that a live companion died, and raise the alert now, not on the next sweep. */
	public static void died(CompanionEntity companion) {
		if (!(companion.level() instanceof ServerLevel level)
				|| companion.companionId() == null || companion.ownerId() == null) {
			return;
		}
		MinecraftServer server = level.getServer();
		CompanionRecord record = companion.toRecord();
		// The alert goes out only when the book's died call returns true.
		if (book(server).died(record, companion.getUUID(), at(companion), now(server), millis())) {
			CompanionAlerts.raise(server, record.ownerId(), AlertText.Kind.LOST,
					record.companionId(), record.type(), record.name());
		}
	}

	/**
	 * Ask the ledger whether a live companion may stay, and refresh its entry when a touch
	 * is due or forced.
	 */
	public static RecoveryBook.Verdict evaluate(CompanionEntity companion, boolean force) {
		// Client-side copies and companions without an id are never refused.
		if (!(companion.level() instanceof ServerLevel level) || companion.companionId() == null) {
			return RecoveryBook.Verdict.OK;
		}
		if (companion.ownerId() == null) {
			// No owner yet: nothing to check against.
			return RecoveryBook.Verdict.OK;
		}
		MinecraftServer server = level.getServer();
		RecoveryBook book = book(server);
		RecoveryBook.Verdict verdict = book.verdict(companion.companionId(), companion.getUUID(),
				companion.ownerId(), bays(server));
		long now = now(server);

		switch (verdict) {
			case OK -> {
				// An accepted companion rewrites its entry only when a touch is due or forced;
				// otherwise the entry stays as it is.
				if (force || book.touchDue(companion.companionId(), now)) {
					book.touch(companion.toRecord(), companion.getUUID(), at(companion), now, millis(), true);
				}
			}
			// ADOPT records the companion as live without an alert; FOUND does the same and tells
			// the owner it was recovered. Other verdicts change nothing here and go back to the
			// caller.
			case ADOPT -> book.live(companion.toRecord(), companion.getUUID(), at(companion), now, millis());
			case FOUND -> {
				CompanionRecord record = companion.toRecord();
				book.live(record, companion.getUUID(), at(companion), now, millis());
				CompanionAlerts.raise(server, record.ownerId(), AlertText.Kind.RECOVERED,
						record.companionId(), record.type(), record.name());
			}
			default -> { }
		}
		return verdict;
	}

	/**
	 * Reconcile the ledger once per {@link #SWEEP_TICKS}, and run the retention sweep when
	 * its interval has passed.
	 */
	public static void tick(MinecraftServer server) {
		long now = now(server);
		// Runs only on overworld ticks that are multiples of 200.
		if (now % SWEEP_TICKS == 0L) {
			long lostTicks = NeroCompanionConfig.lostAfterMinutes() * 60L * 20L;
			RecoveryBook book = book(server);
			// Copied so that addAll does not depend on the list from sweepLost being mutable.
			// Owners are judged online by the player list.
			List<LedgerEntry> lost = new ArrayList<>(book.sweepLost(now, lostTicks,
					owner -> server.getPlayerList().getPlayer(owner) != null, millis(),
					NeroCompanionConfig.lostAfterOfflineMillis()));
			lost.addAll(book.sweepOrphanedParked(bays(server), now, millis()));
			for (LedgerEntry entry : lost) {
				CompanionRecord record = entry.snapshot();
				CompanionAlerts.raise(server, entry.owner(), AlertText.Kind.LOST,
						entry.companionId(), record.type(), record.name());
			}
		}

		if (now % SWEEP_TICKS == 0L) {
			CompanionPrivacy.sweepCapsuleNames(server);
		}

		// Runs on the first tick after start, once the interval has passed, and whenever the clock
		// is behind the last run.
		if (lastRetention == Long.MIN_VALUE
				|| now - lastRetention >= retentionInterval
				|| now < lastRetention) {
			lastRetention = now; // a clock that ran backwards restarts the schedule
			PlayerDataErasure.PurgeResult result = purgeRetention(server);
			// A sweep with failures is retried sooner than a clean one.
			retentionInterval = result.failed() > 0 ? RETENTION_RETRY_TICKS : RETENTION_TICKS;
		}
	}

	/**
	 * Run the retention policy from {@link CompanionPrivacy}. A failure is logged and
	 * counted as a failed step so it is retried.
	 */
	public static PlayerDataErasure.PurgeResult purgeRetention(MinecraftServer server) {
		PlayerDataErasure.PurgeResult result;
		try {
			result = CompanionPrivacy.sweep(server);
		} catch (RuntimeException | LinkageError failure) {
			NeroCompanionCommon.LOGGER.warn(
					"[NeroCompanion] Retention sweep failed ({}); retrying later", failure.getClass().getName());
			// Counted as a failure so the sweep is not remembered as one that succeeded.
			return new PlayerDataErasure.PurgeResult(0, 1);
		}

		// Logs only when something was removed or failed.
		if (result.purged() > 0 || result.failed() > 0) {
			NeroCompanionCommon.LOGGER.info(
					"[NeroCompanion] Retention sweep removed {} stale record(s); {} step(s) failed and will be retried",
					result.purged(), result.failed());
		}
		return result;
	}

	/** A player came online; let the book know. */
	public static void ownerJoined(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (server != null) {
			book(server).ownerJoined(player.getUUID(), now(server));
		}
	}

	/**
	 * Clears the static schedule so the next server started in this JVM runs retention on its
	 * first tick.
	 */
	public static void serverStopped() {
		lastRetention = Long.MIN_VALUE;
		retentionInterval = RETENTION_TICKS;
	}

	/** The configured reclaim cost, as adjusted by the economy compat. */
	public static long reclaimCost() {
		return NeroEconomyCompat.reclaimCost(NeroCompanionConfig.reclaimCost());
	}

	/**
	 * Reclaim a lost companion: charge the cost, take it out of the ledger, and put a
	 * capsule in the player's inventory. Refunds if the ledger refuses the reclaim.
	 */
	public static Payloads.Feedback reclaim(ServerPlayer player, UUID companionId) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return Payloads.Feedback.deny("gui.nerocompanion.reason.not_live");
		}
		RecoveryBook book = book(server);
		Optional<LedgerEntry> entry = book.get(companionId);

		// Ownership is checked here, not trusted from the client payload.
		if (entry.isEmpty() || !entry.get().owner().equals(player.getUUID())) {
			return Payloads.Feedback.deny("gui.nerocompanion.reason.not_owner");
		}
		// Only LOST entries can be reclaimed, checked before any money moves.
		if (!entry.get().is(LedgerEntry.State.LOST)) {
			return Payloads.Feedback.deny("gui.nerocompanion.reason.not_lost");
		}

		long cost = reclaimCost();
		// Payment comes before the ledger change, so a failed withdrawal leaves the entry
		// untouched. A cost of zero or less skips both the charge and the refund.
		if (cost > 0L && !CurrencyApi.withdraw(
				player.getUUID(), CoreCurrencies.CREDITS, cost,
				"nerocompanion", COST_REASON)) {
			return Payloads.Feedback.deny("gui.nerocompanion.reason.reclaim_cost", String.valueOf(cost));
		}

		RecoveryBook.Reclaim reclaim = book.reclaim(player.getUUID(), companionId, now(server), millis());
		if (!reclaim.ok()) {
			// Refunds only what was charged, under the same reason as the charge.
			if (cost > 0L) {
				CurrencyApi.deposit(player.getUUID(),
						CoreCurrencies.CREDITS, cost, "nerocompanion",
						COST_REASON);
			}
			return Payloads.Feedback.deny(reclaim.reason());
		}

		CompanionRecord record = reclaim.record();
		ItemStack capsule = new ItemStack(ModItems.CAPSULE.get());
		// The capsule shows the charge the record came back with.
		CapsuleItem.store(server, capsule, record, CompanionBayBlockEntity.percent(record.energyFe(),
				CompanionBayBlockEntity.capacityOf(server, record)), reclaim.ticket());
		// With a full inventory the vanilla method drops the capsule at the player instead.
		player.getInventory().placeItemBackInInventory(capsule, Prediction.SERVER_ONLY);

		CompanionProgress.recovered(server, player.getUUID());
		return Payloads.Feedback.ok("gui.nerocompanion.bay.reclaimed.ok", displayName(record));
	}

	/** The Recovery view rows for a player, with the reclaim cost attached. */
	public static List<Payloads.BayListEntry> lostRows(ServerPlayer viewer) {
		MinecraftServer server = viewer.level().getServer();
		List<Payloads.BayListEntry> rows = new ArrayList<>();
		if (server == null) {
			return rows;
		}
		long now = now(server);
		long cost = reclaimCost();
		for (LedgerEntry entry : book(server).lostOf(viewer.getUUID())) {
			CompanionRecord record = entry.snapshot();
			// 1200 ticks per minute: lost 30000 ticks ago shows 25. The clamp keeps a clock that
			// ran backwards from showing negative minutes.
			long minutes = Math.max(0L, (now - entry.lostAtTick()) / 1200L);
			rows.add(new Payloads.BayListEntry(entry.companionId(), Optional.of(record.type()),
					record.name().orElse(""), CompanionBayBlockEntity.percent(record.energyFe(),
							CompanionBayBlockEntity.capacityOf(server, record)), minutes,
					cost > 0L ? String.valueOf(cost) : ""));
		}
		return rows;
	}

	/** The companion's name, or its entity type's translation key marked with '@'. */
	public static String displayName(CompanionRecord record) {
		// For example "@entity.minecraft.wolf" for an unnamed wolf.
		return record.name().orElse("@entity." + record.type().getNamespace() + "." + record.type().getPath());
	}

	/** Release a companion; see {@link RecoveryBook#release}. */
	public static boolean release(MinecraftServer server, UUID companionId) {
		return book(server).release(companionId, now(server), millis());
	}

	/** Remove a companion from the ledger; see {@link RecoveryBook#forget}. */
	public static void forget(MinecraftServer server, UUID companionId) {
		book(server).forget(companionId);
	}

	/**
	 * Resolve a bay's block entity, if its chunk is loaded; null otherwise.
	 */
	@Nullable
	public static CompanionBayBlockEntity loadedBay(MinecraftServer server, HomePos bay) {
		// Null covers both an unloaded chunk and a missing bay; unlike bays, callers cannot tell
		// them apart.
		for (ServerLevel level : server.getAllLevels()) {
			if (bay.isIn(level)) {
				BlockPos pos = bay.pos();
				if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof CompanionBayBlockEntity be) {
					return be;
				}
			}
		}
		return null;
	}
}
