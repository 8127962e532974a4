package za.co.weldedor.nerocompanion.ai.combat;

/**
 * Closing-range stall tracker, extracted from {@code GuardMeleeGoal} so the
 * hysteresis is unit-testable. Only a drop in distance of more than
 * {@link GuardRules#PROGRESS_SQ} counts as progress; after
 * {@link GuardRules#GIVE_UP_TICKS} consecutive updates without progress the
 * chase gives up.
 */
public final class ChaseProgress {

	/**
	 * Starting at MAX_VALUE makes the first finite distance always count as progress and become
	 * the baseline.
	 */
	private double best = Double.MAX_VALUE;
	private int stalled;

	public void reset() {
		best = Double.MAX_VALUE;
		stalled = 0;
	}

	/**
	 * Feed the current distance-squared to the target. Returns whether the goal
	 * should give up this check.
	 */
	public boolean update(double distanceSq) {
		if (distanceSq < best - GuardRules.PROGRESS_SQ) {
			best = distanceSq;
			stalled = 0;
			return false;
		}
		// Each update without a real drop counts toward giving up. Small gains below PROGRESS_SQ
		// do not reset the count.
		stalled++;
		return stalled >= GuardRules.GIVE_UP_TICKS;
	}
}
