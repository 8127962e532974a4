package za.co.weldedor.nerocompanion.bond;

/** Per-companion sampling and cooldown state for bond point accrual. */
public final class BondClock {

    /** Ticks between presence samples (~1 second). */
    public static final int SAMPLE_TICKS = BondRules.PRESENCE_SECONDS;

    private int secondsNear;
    /**
     * Long.MIN_VALUE marks "never happened", so the first sample, pet or job always fires.
     */
    private long lastSample = Long.MIN_VALUE;
    private long lastPet = Long.MIN_VALUE;
    private long lastJob = Long.MIN_VALUE;

    /** Feed one presence sample. Returns the points to grant now (0 unless a block of near seconds closed). */
    public int sample(boolean near, long gameTime) {
        // Calls closer together than SAMPLE_TICKS are ignored outright. With 20-tick samples and
        // PRESENCE_SECONDS 20, one point needs 20 near samples, about 400 ticks.
        if (!elapsed(gameTime, lastSample, SAMPLE_TICKS)) return 0;
        lastSample = gameTime;
        // A far sample still uses up its slot but leaves secondsNear alone, so near seconds need
        // not be consecutive.
        if (!near) return 0;
        secondsNear++;
        if (secondsNear >= BondRules.PRESENCE_SECONDS) {
            secondsNear = 0;
            return BondRules.POINTS_PER_PRESENCE;
        }
        return 0;
    }

    /** The owner petted the bot; returns the points awarded now (0 on cooldown). */
    public int pet(long gameTime) {
        if (!petReady(gameTime)) return 0;
        lastPet = gameTime;
        return BondRules.POINTS_PER_PET;
    }

    /** Whether a pet right now would award points. */
    public boolean petReady(long gameTime) {
        return elapsed(gameTime, lastPet, BondRules.PET_COOLDOWN_TICKS);
    }

    /** A job's work batch just ran. Returns the points to grant now (0 on cooldown). */
    public int job(long gameTime) {
        if (!elapsed(gameTime, lastJob, BondRules.JOB_COOLDOWN_TICKS)) return 0;
        lastJob = gameTime;
        return BondRules.POINTS_PER_JOB;
    }

    /** Seconds of presence counted toward the next presence point. */
    public int secondsNear() {
        return secondsNear;
    }

    /** First event always fires; a gameTime that moved backwards re-arms safely. */
    static boolean elapsed(long now, long last, int period) {
        // The sentinel test runs first, so now - last never subtracts Long.MIN_VALUE and
        // overflows.
        return last == Long.MIN_VALUE || now < last || now - last >= period;
    }
}
