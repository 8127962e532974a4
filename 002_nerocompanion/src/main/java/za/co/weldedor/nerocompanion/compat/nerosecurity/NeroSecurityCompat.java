package za.co.weldedor.nerocompanion.compat.nerosecurity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.authority.AuthorityAction;
import za.co.weldedor.nerocompanion.authority.AuthorityQuery;
import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.compat.SiblingCompat;

/**
 * NeroSecurity interop — optional and hard-dependency-free.
 *
 * <p>Companions act with their owner's rights: an action on a secured block
 * is allowed only if the online owner may open it according to NeroSecurity.
 * If the API cannot be linked, breaking and opening are denied.
 */
public final class NeroSecurityCompat {

    public static final String MOD_ID = "nerosecurity";

    private static volatile boolean active;

    private NeroSecurityCompat() {}

    /** Activates the bridge when NeroSecurity is present and its API still links. */
    public static void init() {
        init(SiblingCompat.isLoaded(MOD_ID));
    }

    static synchronized void init(boolean present) {
        // The early return on active keeps the provider from being registered twice.
        if (!present || active) {
            return;
        }
        try {
            NeroSecurityBridge.probe();
            // The provider is registered before active is set. If registering throws, active stays
            // false and the fail-closed path runs.
            OwnerAuthority.registerProvider(NeroSecurityCompat::check);
            active = true;
            SiblingCompat.enabled(MOD_ID, "companions respect secured devices");
        } catch (RuntimeException | LinkageError e) {
            // Fail closed: without the API, breaking and opening are denied.
            SiblingCompat.failedClosed(MOD_ID, e, SiblingCompat.denying(
                    EnumSet.of(AuthorityAction.BREAK, AuthorityAction.OPEN)));
        }
    }

    /** True once {@link #init} has wired the restriction checks. */
    public static boolean isActive() {
        return active;
    }

    /** The actions that secured devices govern: opening, breaking and entering. */
    static boolean restricts(AuthorityAction action) {
        // ENTER is governed here, but the fail-closed fallback denies only BREAK and OPEN.
        return action == AuthorityAction.OPEN
                || action == AuthorityAction.BREAK
                || action == AuthorityAction.ENTER;
    }

    /** The answer for one query, decided from the live world. */
    static Decision check(AuthorityQuery query) {
        // This provider leaves other actions, and queries without a level or position, to the
        // other rules.
        if (!restricts(query.action()) || query.level() == null || query.pos() == null) {
            return Decision.ALLOW;
        }
        // The check needs a live player. With the owner offline, every restricted action on a
        // positioned query is denied, even on blocks that are not secured.
        ServerPlayer owner = SiblingCompat.onlineOwner(query);
        if (owner == null) {
            return Decision.deny("owner_offline");
        }
        return NeroSecurityBridge.allowed(owner, query.level(), query.pos())
                ? Decision.ALLOW : Decision.deny("security");
    }

}
