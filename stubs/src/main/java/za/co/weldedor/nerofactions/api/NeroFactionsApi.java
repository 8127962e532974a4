// Stand-in for a sibling mod's API: NeroFactionsApi (za.co.weldedor.nerofactions.api): each server's faction
// memberships, as a run sets them. Written from the project's calls.
package za.co.weldedor.nerofactions.api;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class NeroFactionsApi {

    private static final Map<MinecraftServer, Map<UUID, Set<String>>> MEMBERS = new WeakHashMap<>();

    private NeroFactionsApi() {
    }

    /** The ids of the factions the player belongs to (empty when none). */
    public static Set<String> membershipOf(MinecraftServer server, UUID player) {
        synchronized (MEMBERS) {
            Map<UUID, Set<String>> members = MEMBERS.get(server);
            Set<String> factions = members == null ? null : members.get(player);
            return factions == null ? Set.of() : Set.copyOf(factions);
        }
    }

    public static void join(MinecraftServer server, UUID player, String faction) {
        synchronized (MEMBERS) {
            MEMBERS.computeIfAbsent(server, s -> new HashMap<>())
                    .computeIfAbsent(player, p -> new LinkedHashSet<>()).add(faction);
        }
    }

    public static void leave(MinecraftServer server, UUID player, String faction) {
        synchronized (MEMBERS) {
            Map<UUID, Set<String>> members = MEMBERS.get(server);
            Set<String> factions = members == null ? null : members.get(player);
            if (factions != null) {
                factions.remove(faction);
            }
        }
    }
}
