package za.co.weldedor.nerocompanion.compat.nerofactions;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.authority.AuthorityAction;
import za.co.weldedor.nerocompanion.authority.AuthorityQuery;
import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.compat.SiblingCompat;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * nerofactions integration: companions never attack members of their owner's faction.
 */
public final class NeroFactionsCompat {

    public static final String MOD_ID = "nerofactions";

    private static volatile boolean active;

    private NeroFactionsCompat() {}

    /** Cheap when the sibling is absent. */
    public static void init() {
        init(SiblingCompat.isLoaded(MOD_ID));
    }

    static synchronized void init(boolean present) {
        if (!present || active) return;
        try {
            NeroFactionsBridge.probe();
            OwnerAuthority.registerProvider(NeroFactionsCompat::check);
            active = true;
            SiblingCompat.enabled(MOD_ID, "companions never attack their owner's faction");
        } catch (RuntimeException | LinkageError e) {
            // This fallback decides by target, not by action. It denies attacks on any other
            // player, or on another player's companion, whatever their factions.
            SiblingCompat.failedClosed(MOD_ID, e, NeroFactionsCompat::failClosed);
        }
    }

    /** True once the faction provider is registered. */
    public static boolean isActive() {
        return active;
    }

    /**
     * The owner a thing answers to, for faction purposes: a player answers to
     * themselves; a companion answers to its owner. {@code null} for anything else.
     */
    @Nullable
    static UUID answersTo(@Nullable Entity target) {
        if (target instanceof Player player) return player.getUUID();
        if (target instanceof CompanionEntity companion) return companion.ownerId();
        return null;
    }

    /**
     * Fallback when the integration failed: attacks on anyone answering to another player
     * are denied; all other actions are allowed.
     */
    static Decision failClosed(AuthorityQuery query) {
        // Non-attack actions are never restricted by this fallback.
        if (query.action() != AuthorityAction.ATTACK) return Decision.ALLOW;
        return failClosed(query.owner(), answersTo(query.target()));
    }

    static Decision failClosed(UUID owner, @Nullable UUID targetOwner) {
        // Example: attacking the owner's own companion is allowed, attacking player B is denied,
        // and a mob (null) is allowed. A null owner denies every player or owned target.
        return targetOwner != null && !targetOwner.equals(owner)
                ? Decision.deny("sibling_unavailable") : Decision.ALLOW;
    }

    /**
     * Denies attacks on targets that answer to another player sharing a faction with the owner;
     * denies on the client, where faction state is unavailable.
     */
    static Decision check(AuthorityQuery query) {
        // Only attacks are checked, and a query with no level passes.
        if (query.action() != AuthorityAction.ATTACK || query.level() == null) return Decision.ALLOW;
        UUID owner = answersTo(query.target());
        // Targets that answer to no one, or to the owner, pass without a faction lookup.
        if (owner == null || owner.equals(query.owner())) return Decision.ALLOW;
        MinecraftServer server = query.level().getServer();
        // Faction state needs the server, so a level without one denies.
        if (server == null) return Decision.deny("client");
        return NeroFactionsBridge.shareFaction(server, query.owner(), owner)
                ? Decision.deny("faction_ally") : Decision.ALLOW;
    }
}
