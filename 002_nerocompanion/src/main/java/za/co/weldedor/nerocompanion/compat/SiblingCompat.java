package za.co.weldedor.nerocompanion.compat;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.authority.AuthorityAction;
import za.co.weldedor.nerocompanion.authority.AuthorityProvider;
import za.co.weldedor.nerocompanion.authority.AuthorityQuery;
import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * Shared plumbing for sibling-mod integrations: presence checks, one-time failure warnings,
 * deny-only fallback providers and owner lookup.
 */
public final class SiblingCompat {

    /**
     * Keyed by mod id and shared by failed and failedClosed, so each mod logs at most one warning
     * per session, whichever path fires first. A concurrent set makes add atomic, so two threads
     * failing together still log once.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private SiblingCompat() {}

    /** True iff the sibling is installed. */
    public static boolean isLoaded(String modId) {
        try {
            return Services.PLATFORM.isModLoaded(modId);
        } catch (RuntimeException | LinkageError e) {
            return false; // a probe failure is "absent", never a crash
        }
    }

    /** Disable ONE integration for the session, logging a single warning. Never rethrows. */
    public static void failed(String modId, Throwable cause) {
        if (WARNED.add(modId)) {
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] {} integration switched off ({})",
                    modId, cause.getClass().getSimpleName());
        }
    }

    /**
     * Fail CLOSED: a sibling that IS installed but whose integration failed registers the given
     * fallback provider instead, and warns once.
     */
    public static void failedClosed(String modId, Throwable cause,
                                    AuthorityProvider fallback) {
        // The fallback is registered on every call; only the warning is deduplicated.
        OwnerAuthority.registerProvider(fallback);
        if (WARNED.add(modId)) {
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] {} is installed but its integration "
                            + "failed ({}); companions will not break, place, open or attack where "
                            + "it would have decided",
                    modId, cause.getClass().getSimpleName());
        }
    }

    /**
     * A deny-only provider. ONLY the listed actions are denied; every other action
     * passes as {@link Decision#ALLOW}.
     */
    public static AuthorityProvider denying(Set<AuthorityAction> actions) {
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so the empty
        // case needs noneOf. The copy also means later changes to the caller's set do not alter
        // this provider.
        Set<AuthorityAction> denied = actions.isEmpty()
                ? EnumSet.noneOf(AuthorityAction.class)
                : EnumSet.copyOf(actions);
        return query -> denied.contains(query.action())
                ? Decision.deny("sibling_unavailable")
                : Decision.ALLOW;
    }

    /** Startup line for an enabled integration. */
    public static void enabled(String modId, String effect) {
        NeroCompanionCommon.LOGGER.info("[NeroCompanion] {} found; {}.", modId, effect);
    }

    /** The owner as a live player, or null when offline/unknown/client-side. */
    @Nullable
    public static ServerPlayer onlineOwner(AuthorityQuery query) {
        // A query with no level or owner gives null. So does a level whose getServer() is null, as
        // on the client.
        if (query.level() == null || query.owner() == null) return null;
        MinecraftServer server = query.level().getServer();
        return server == null ? null : server.getPlayerList().getPlayer(query.owner());
    }
}
