package za.co.weldedor.nerocompanion.scheduler;

/**
 * Population and policy caps for deployed companions: the two caps bound population, the remaining values
 * are the distance and battery thresholds the scheduler works with.
 *
 * @param maxCompanionsPerPlayer  per-player owner cap
 * @param maxActiveBotsPerChunkRegion regional active-bot cap (per {@link RegionKey})
 * @param throttleDistance        distance in blocks past which a follower's AI is thinned
 * @param sleepDistance           distance in blocks past which the AI sleeps
 * @param lowBatteryPercent      energy percentage below which the battery counts as low
 * @param returnHomeRange         block range within which a low battery may route the bot home
 */
public record CompanionLimits(
        int maxCompanionsPerPlayer,
        int maxActiveBotsPerChunkRegion,
        int throttleDistance,
        int sleepDistance,
        int lowBatteryPercent,
        int returnHomeRange) {

    /** The default limits. */
    public static final CompanionLimits DEFAULTS =
            new CompanionLimits(4, 16, 32, 64, 10, 96);
}
