package za.co.weldedor.nerocompanion.data;

import java.util.Optional;
import java.util.UUID;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;

/**
 * The vault <-> network hand-offs for a deploying owner: fold OUR live identity over the shared record
 * they're leaving behind, or de-seat (fresh companion) for a stranger. Shared by the deploy paths so they
 * can't drift.
 */
public final class CapsuleTransfer {

    private CapsuleTransfer() {
    }

    /** Deploy: fold back OUR live identity over the shared record for our own companion; de-seat for a stranger. */
    public static CompanionRecord forDeploy(CompanionRecord shared, Optional<CapsuleVault.Entry> entry, UUID deployer) {
        // Only an entry owned by the deployer is folded back. A missing entry, or one held for
        // someone else, falls through to forNetwork, which gives a de-seated companion.
        return entry.filter(e -> e.owner().equals(deployer))
                .map(e -> merge(shared, e))
                .orElseGet(shared::forNetwork);
    }

    /** Fold a vault entry's owner, home and job over a shared record so we keep OUR private identity over theirs. */
    public static CompanionRecord merge(CompanionRecord shared, CapsuleVault.Entry entry) {
        // Everything except owner, home and job is taken from the shared record as it stands.
        return shared.withPrivate(entry.owner(), entry.home(), entry.job());
    }
}
