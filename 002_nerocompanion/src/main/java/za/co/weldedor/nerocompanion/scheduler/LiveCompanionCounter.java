package za.co.weldedor.nerocompanion.scheduler;

import java.util.UUID;

/**
 * Answers "how many live companions does this player/region already have" for the deploy-refusal policy
 * ({@link CapPolicy}), counting other companions only.
 */
public interface LiveCompanionCounter {

    /** Other live companions owned by {@code owner}; {@code companionId} is excluded from the count. */
    int liveFor(UUID owner, UUID companionId);

    /** Other live companions in {@code region}; {@code companionId} is excluded from the count. */
    int liveIn(RegionKey region, UUID companionId);

    /** Whether {@code companionId} is already live anywhere other than {@code deployingPlayer} (the {@code already_deployed} path). */
    boolean isLiveElsewhere(UUID companionId, UUID deployingPlayer);
}
