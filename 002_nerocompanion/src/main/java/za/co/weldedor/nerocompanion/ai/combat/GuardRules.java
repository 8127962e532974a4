package za.co.weldedor.nerocompanion.ai.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Pure decision core for the Guard loop. Candidate selection, the leash, the
 * reserve gate, melee tier scaling and the heal rule live here with no
 * Minecraft types; the goals feed it plain values and act on the verdict.
 */
public final class GuardRules {

	private GuardRules() {}

	/** Base guard radius (blocks). Chip range adds via {@code ChipEffects.rangeBonus}. */
	public static final int BASE_GUARD_RADIUS = 12;
	/**
	 * The leash: a bot chases/strikes only while it (and its target) sit inside
	 * {@code guardRadius + LEASH_SLACK} of its anchor.
	 */
	public static final int LEASH_SLACK = 8;
	/** FE per melee hit. */
	public static final long FE_PER_HIT = 150L;
	/** Reserve floor, percent of capacity. */
	public static final int RESERVE_PERCENT = 10;
	/**
	 * This is the tick period for both target scans and the periodic owner-protection re-check.
	 */
	public static final int SCAN_INTERVAL = 10;

	/** Ceiling melee tier. */
	public static final int MAX_MELEE_TIER = 2;

	public static final double FRAGILE_MAX_HEALTH = 12.0;
	/** Heal rate, HP/sec, while charging. */
	public static final float HEAL_PER_SECOND_CHARGING = 1.0F;
	/** Heal rate, HP/sec, while not charging. */
	public static final float HEAL_PER_SECOND_UNCHARGED = 0.0F;

	/** Consecutive chase updates without closing range before a target is given up. */
	public static final int GIVE_UP_TICKS = 60;
	/** Ticks a given-up target stays ignored, so the scanner doesn't instantly re-pick it. */
	public static final int IGNORE_TICKS = 100;
	/** Minimum drop in distance-squared that counts as closing range. */
	public static final double PROGRESS_SQ = 1.0D;

	public enum Kind {
		HOSTILE,
		PLAYER,
		OTHER
	}

	/** A scanned entity reduced to exactly the facts acquisition decides on. */
	public record Candidate<T>(T entity, Kind kind, boolean aggressor, boolean inGuardRadius,
			double distanceSq) {}

	/** Classify a scanned living entity. Players never classify as hostile. */
	public static Kind kindOf(boolean enemy, boolean neutral, boolean player) {
		// Order matters. Players are checked first, and a neutral mob that is also an Enemy is
		// OTHER, so it is only engaged as an aggressor.
		if (player) return Kind.PLAYER;
		if (neutral) return Kind.OTHER;
		return enemy ? Kind.HOSTILE : Kind.OTHER;
	}

	/** Modes in which the Guard loop plays, while the bot is working. */
	public static boolean playsGuardLoop(CompanionMode syncedMode, boolean working) {
		return working && (syncedMode == CompanionMode.GUARD || syncedMode == CompanionMode.STAY);
	}

	/**
	 * Pick the target to engage, or empty. Eligibility: anything that is attacking
	 * the owner/bot is always fair game; unprovoked hostiles only inside the guard
	 * radius. {@code authority} decides whether the bot may attack a candidate.
	 * Ranking: aggressors before unprovoked, then nearest first.
	 */
	public static <T> Optional<T> select(List<Candidate<T>> candidates, Function<T, Decision> authority) {
		Candidate<T> best = null;
		// The sort works on a copy, so the caller's list keeps its order.
		List<Candidate<T>> ordered = new ArrayList<>(candidates);
		// Ranking happens before the eligibility and authority checks. The authority is consulted
		// in rank order and only until the first allow.
		ordered.sort((a, b) -> {
			if (a.aggressor() != b.aggressor()) return a.aggressor() ? -1 : 1;
			return Double.compare(a.distanceSq(), b.distanceSq());
		});
		for (Candidate<T> candidate : ordered) {
			if (!eligible(candidate.kind(), candidate.aggressor(), candidate.inGuardRadius())) continue;
			Decision decision = authority.apply(candidate.entity());
			// Fail closed: a null decision counts as denied.
			if (decision == null || !decision.allowed()) continue;
			best = candidate;
			break;
		}
		return best == null ? Optional.empty() : Optional.of(best.entity());
	}

	public static boolean eligible(Kind kind, boolean aggressor, boolean inGuardRadius) {
		// An aggressor of any kind is eligible, including players and neutrals, and even outside
		// the guard radius. The authority check still follows.
		if (aggressor) return true;
		return kind == Kind.HOSTILE && inGuardRadius;
	}

	/** The effective guard radius given the chip band — never below the base. */
	public static int guardRadius(int rangeBonus) {
		// A negative bonus is clamped to 0, so the radius never shrinks below the base.
		return BASE_GUARD_RADIUS + Math.max(0, rangeBonus);
	}

	/** The hard leash: beyond this, the bot does not chase. */
	public static int leashRadius(int rangeBonus) {
		return guardRadius(rangeBonus) + LEASH_SLACK;
	}

	/** Whether a point at {@code distanceSq} from the anchor is inside the leash. */
	public static boolean withinLeash(double distanceSq, int rangeBonus) {
		double leash = leashRadius(rangeBonus);
		return distanceSq <= leash * leash;
	}

	/** The 10%-capacity reserve floor, rounded up. */
	public static long reserve(long maxCapacity) {
		// Example: capacity 1000 gives 100, and 1005 gives 10149 / 100 = 101. A negative capacity
		// gives 0.
		return (Math.max(0L, maxCapacity) * RESERVE_PERCENT + 99L) / 100L;
	}

	/**
	 * Would paying {@link #FE_PER_HIT} keep the pool at or above the reserve floor?
	 * The caller re-confirms with a real {@code tryPay}, so this is a pre-check.
	 */
	public static boolean canAffordHit(long stored, long maxCapacity) {
		// Example: at capacity 1000 the reserve is 100. Stored 250 is allowed because 100 >= 100,
		// while 249 is refused.
		return stored - FE_PER_HIT >= reserve(maxCapacity);
	}

	/** The melee tier in use; always 1. */
	public static int meleeTier() {
		return 1;
	}

	/** Per-hit damage for a tier: base attack, ×1.5 at the ceiling tier. */
	public static float damage(double baseAttack, int meleeTier) {
		double base = Math.max(0.0D, baseAttack);
		// The tier is clamped to 1..MAX_MELEE_TIER. With meleeTier() fixed at 1, the damage equals
		// the base attack.
		return (float) (clampTier(meleeTier) >= 2 ? base * 1.5D : base);
	}

	/** Ticks between swings: 20 (1.0s) at tier 1, 15 (0.75s) at the ceiling tier. */
	public static int cooldownTicks(int meleeTier) {
		return clampTier(meleeTier) >= 2 ? 15 : 20;
	}

	private static int clampTier(int meleeTier) {
		return Math.max(1, Math.min(MAX_MELEE_TIER, meleeTier));
	}

	/** The per-second heal rate: only a charging bot heals. */
	public static float healPerSecond(boolean charging) {
		return charging ? HEAL_PER_SECOND_CHARGING : HEAL_PER_SECOND_UNCHARGED;
	}
}
