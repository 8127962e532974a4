package za.co.weldedor.nerocompanion.scheduler;

import java.util.UUID;

import za.co.weldedor.nerocompanion.authority.Decision;

/**
 * Pure deploy-refusal policy: checks the single-deploy rule, then the {@link CompanionLimits} per-player cap,
 * then the regional cap, each counting only other companions against live state (see
 * {@link LiveCompanionCounter}). The first violated limit decides the denial reason
 * (`already_deployed` / `player_cap` / `region_cap`); anything left is an allow.
 */
public final class CapPolicy {

    private CapPolicy() {}

    /** The first violated limit wins, in this order. */
    public static Decision canDeploy(
            LiveCompanionCounter live,
            UUID owner,
            UUID companionId,
            RegionKey region,
            CompanionLimits limits) {
        // Checked before either cap, so a companion already live elsewhere reports
        // already_deployed even when a cap is also full.
        if (live.isLiveElsewhere(companionId, null)) {
            return Decision.deny("already_deployed");
        }
        // Counts exclude companionId, so with the default cap of 4, a player with 3 other live
        // companions may deploy and one with 4 may not.
        if (live.liveFor(owner, companionId) >= limits.maxCompanionsPerPlayer()) {
            return Decision.deny("player_cap");
        }
        if (live.liveIn(region, companionId) >= limits.maxActiveBotsPerChunkRegion()) {
            return Decision.deny("region_cap");
        }
        return Decision.ALLOW;
    }
}
