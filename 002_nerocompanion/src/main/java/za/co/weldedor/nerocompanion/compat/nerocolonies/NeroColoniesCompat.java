package za.co.weldedor.nerocompanion.compat.nerocolonies;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.authority.AuthorityAction;
import za.co.weldedor.nerocompanion.authority.AuthorityQuery;
import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.compat.SiblingCompat;

/**
 * nerocolonies integration: companions act only where their owner could build.
 */
public final class NeroColoniesCompat {

    public static final String MOD_ID = "nerocolonies";

    /**
     * Volatile so isActive, which takes no lock, sees the flag that init sets under the class
     * lock.
     */
    private static volatile boolean active;

    private NeroColoniesCompat() {}

    /** Cheap when the sibling is absent. */
    public static void init() {
        init(SiblingCompat.isLoaded(MOD_ID));
    }

    /** Test seam: takes the presence flag directly. */
    static synchronized void init(boolean present) {
        if (!present || active) return;
        try {
            // Probing before registering means a missing API fails before any provider is added.
            // The catch then registers the deny fallback instead.
            NeroColoniesBridge.probe();
            OwnerAuthority.registerProvider(NeroColoniesCompat::check);
            active = true;
            SiblingCompat.enabled(MOD_ID, "companions respect colony claims");
        } catch (RuntimeException | LinkageError failure) {
            // Fail CLOSED: without the claim check the companion could act in anyone's colony.
            SiblingCompat.failedClosed(MOD_ID, failure,
                    SiblingCompat.denying(EnumSet.of(
                            AuthorityAction.BREAK, AuthorityAction.PLACE,
                            AuthorityAction.OPEN, AuthorityAction.ATTACK)));
        }
    }

    /** True once the colonies provider is registered. */
    public static boolean isActive() {
        return active;
    }

    /**
     * Queries without a level or position are allowed. An offline/unknown owner is denied,
     * since the claim check needs a live player.
     */
    static Decision check(AuthorityQuery query) {
        // Claims are positional, so a query that names no place has nothing to check.
        if (query.level() == null || query.pos() == null) return Decision.ALLOW;
        ServerPlayer owner = SiblingCompat.onlineOwner(query);
        // canBuild needs a live ServerPlayer, so an offline or unknown owner cannot be checked and
        // is denied.
        if (owner == null) return Decision.deny("owner_offline");
        return NeroColoniesBridge.canBuild(owner, query.level(), query.pos())
                ? Decision.ALLOW : Decision.deny("colony");
    }
}
