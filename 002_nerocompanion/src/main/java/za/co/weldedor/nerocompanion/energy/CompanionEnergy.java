package za.co.weldedor.nerocompanion.energy;

import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * A companion's FE battery, kept as a pure model with no Minecraft types and
 * no tick clock. The caller drives it once a second.
 *
 * <p>Two draw tiers: {@link Activity#IDLE} drains the idle rate;
 * {@link Activity#ACTIVE} drains the active rate. {@link Activity#SLEEP} draws
 * nothing. The low-power alert is armed/re-armed by hysteresis so it fires
 * once per sag, not continuously.
 */
public final class CompanionEnergy {
	/**
	 * The alert fires at or below 10% and re-arms only above 50%, so small charge wiggles near the
	 * threshold never re-trigger it.
	 */
	public static final int DEFAULT_LOW_PERCENT = 10;
	public static final int REARM_PERCENT = 50;

	/** What the battery should be doing this second — drives the drain rate. */
	public enum Activity { SLEEP, IDLE, ACTIVE }

	private long stored;
	private long capacity;

	/** Picks the drain tier: SLEEP draws nothing; a perched companion or a
	 *  non-draining mode idles; a draining mode is ACTIVE while working, and
	 *  SCOUT is ACTIVE even when not working. */
	public static Activity activityFor(CompanionMode effective, boolean perched, boolean working) {
		if (effective == CompanionMode.SLEEP) {
			return Activity.SLEEP;
		}
		if (!perched && effective.isActiveDrain()) {
			// Only the non-SCOUT draining modes look at working; SCOUT and the non-draining modes
			// ignore it.
			if (effective != CompanionMode.SCOUT && !working) {
				return Activity.IDLE;
			}
			return Activity.ACTIVE;
		}
		return Activity.IDLE;
	}

	/** True while the low-power alert may fire; it is cleared when the alert
	 *  fires and re-armed once the level climbs above {@link #REARM_PERCENT}.
	 *  Starts armed so a battery that begins low still warns once. */
	private boolean lowAlertArmed = true;

	public CompanionEnergy(long capacity, long stored) {
		// A capacity of at least 1 keeps the divisions in percent() and the products in isLow()
		// meaningful.
		this.capacity = Math.max(1, capacity);
		this.stored = clamp(stored, this.capacity);
	}

	private static long clamp(long value, long capacity) {
		return Math.max(0, Math.min(capacity, value));
	}

	public long stored() {
		return this.stored;
	}

	public long capacity() {
		return this.capacity;
	}

	/** Sets the capacity (at least 1); a shrink clamps stored. */
	public void setCapacity(long capacity) {
		this.capacity = Math.max(1, capacity);
		this.stored = clamp(this.stored, this.capacity);
	}

	/** Restores a saved level, re-arming the alert when the restored level is
	 *  above the re-arm threshold. */
	public void setStored(long stored) {
		this.stored = clamp(stored, this.capacity);
		if (this.percent() > REARM_PERCENT) {
			this.lowAlertArmed = true;
		}
	}

	/** Charge fraction, floored at 1 for any non-empty battery — 0% reads as
	 *  empty. */
	public int percent() {
		if (this.stored <= 0) return 0;
		// With 5 FE stored of 1000, 5 * 100 / 1000 is 0; the floor shows 1 so that 0% only ever
		// means empty.
		return (int) Math.max(1, Math.min(100, this.stored * 100 / this.capacity));
	}

	public boolean isEmpty() {
		return this.stored <= 0;
	}

	/** True once the level is down to the low threshold (percent). */
	public boolean isLow(int lowPercent) {
		// Cross-multiplying avoids integer-division rounding. With 105 of 1000 FE and a 10%
		// threshold, 10500 <= 10000 is false, although percent() would report 10.
		return this.stored * 100 <= (long) lowPercent * this.capacity;
	}

	/** Deducts one second of the given activity's drain, bottoming at zero.
	 *  Returns the FE actually taken. */
	public long drainSecond(Activity activity, long drainIdlePerSecond, long drainActivePerSecond) {
		long want = switch (activity) {
			case SLEEP -> 0;
			case IDLE -> Math.max(0, drainIdlePerSecond);
			case ACTIVE -> Math.max(0, drainActivePerSecond);
		};
		// The drain never takes more than is stored, so stored cannot go negative. A nearly empty
		// battery returns less than the requested rate.
		long taken = Math.min(want, this.stored);
		this.stored -= taken;
		return taken;
	}

	/** Spends an explicit action cost. Returns false, unchanged, when the
	 *  battery can't cover it; a non-positive cost is always paid. */
	public boolean tryPay(long amount) {
		if (amount <= 0) return true;
		if (this.stored < amount) return false;
		this.stored -= amount;
		return true;
	}

	/** Inserts FE up to capacity; returns the amount accepted. Re-arms the
	 *  low alert once the battery is above the re-arm threshold. */
	public long insert(long amount) {
		// A negative amount inserts nothing, and a full battery accepts 0.
		long accepted = Math.max(0, Math.min(amount, this.capacity - this.stored));
		this.stored += accepted;
		if (this.percent() > REARM_PERCENT) {
			this.lowAlertArmed = true;
		}
		return accepted;
	}

	/** Installs a saved alert state without re-announcing an already-low level. */
	public void restoreAlertState(int lowPercent) {
		// Armed only when the level is not already low, so reloading a low battery does not warn
		// again.
		this.lowAlertArmed = !isLow(lowPercent);
	}

	/** Returns true exactly when the battery has just crossed the low
	 *  threshold (once per sag, thanks to the hysteresis). */
	public boolean takeLowAlert(int lowPercent) {
		if (this.lowAlertArmed && isLow(lowPercent)) {
			this.lowAlertArmed = false;
			return true;
		}
		return false;
	}
}
