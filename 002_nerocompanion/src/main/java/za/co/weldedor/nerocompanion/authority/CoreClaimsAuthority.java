package za.co.weldedor.nerocompanion.authority;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.protection.ClaimChecks;

/**
 * WeldeDorCore's own claims gate as an authority provider: a break, place or open is
 * allowed only where {@link ClaimChecks#mayInteract} lets the online owner interact.
 *
 * <p>Put at the head of {@link OwnerAuthority#providers()} while {@link ClaimChecks#active()},
 * so a claim denial surfaces as {@code authority.nerocompanion.claim}.
 */
public final class CoreClaimsAuthority {

    private CoreClaimsAuthority() {
    }

    /** Whether {@code action} is subject to the claim gate. ATTACK and ENTER are not. */
    static boolean restricts(AuthorityAction action) {
        return action == AuthorityAction.BREAK
                || action == AuthorityAction.PLACE
                || action == AuthorityAction.OPEN;
    }

    /** Allows, or denies when the core claims gate forbids a break / place / open at the query's target. */
    public static Decision check(AuthorityQuery query) {
        if (!restricts(query.action()) || query.level() == null || query.pos() == null || query.owner() == null) {
            return Decision.ALLOW;
        }
        MinecraftServer server = query.level().getServer();
        ServerPlayer owner = server == null ? null : server.getPlayerList().getPlayer(query.owner());
        if (owner == null) {
            return Decision.deny("owner_offline");
        }
        return ClaimChecks.mayInteract(owner, query.level(), query.pos())
                ? Decision.ALLOW : Decision.deny("claim");
    }
}
