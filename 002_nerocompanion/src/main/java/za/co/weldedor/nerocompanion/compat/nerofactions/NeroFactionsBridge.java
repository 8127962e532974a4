package za.co.weldedor.nerocompanion.compat.nerofactions;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerofactions.api.NeroFactionsApi;

/**
 * All calls into the nerofactions API, kept in one class so that a missing or changed
 * API fails here rather than in companion logic.
 */
final class NeroFactionsBridge {

    private NeroFactionsBridge() {}

    /** Resolve the API class now so a missing API fails the integration at init. */
    static void probe() {
        // Touching the class literal forces NeroFactionsApi to resolve, so a missing mod throws a
        // LinkageError at init.
        NeroFactionsApi.class.getName();
    }

    static boolean shareFaction(MinecraftServer server, UUID a, UUID b) {
        Set<?> mine = NeroFactionsApi.membershipOf(server, a);
        // If the owner has no faction, the target's membership is never looked up; the result
        // matches FactionOverlap alone.
        return mine != null && !mine.isEmpty()
                && FactionOverlap.shareFaction(mine, NeroFactionsApi.membershipOf(server, b));
    }
}
