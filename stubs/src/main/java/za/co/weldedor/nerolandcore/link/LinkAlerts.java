// Stand-in for the NeroLand core library's LinkAlerts (za.co.weldedor.nerolandcore.link): a server's alert log, per
// player. Raising an alert with an id already in the player's log replaces that entry. Written from the project's
// calls.
package za.co.weldedor.nerolandcore.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class LinkAlerts {

    /** Most alerts kept per player; the oldest go first. */
    public static final int KEPT_PER_PLAYER = 64;

    private static final Map<MinecraftServer, LinkAlerts> BY_SERVER = new WeakHashMap<>();

    private final Map<UUID, LinkedHashMap<String, LinkAlert>> byPlayer = new HashMap<>();

    private LinkAlerts() {
    }

    public static LinkAlerts get(MinecraftServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.computeIfAbsent(server, s -> new LinkAlerts());
        }
    }

    public synchronized void raise(MinecraftServer server, UUID player, LinkAlert alert) {
        if (player == null || alert == null) {
            return;
        }
        LinkedHashMap<String, LinkAlert> log = byPlayer.computeIfAbsent(player, p -> new LinkedHashMap<>());
        log.remove(alert.id());
        log.put(alert.id(), alert);
        while (log.size() > KEPT_PER_PLAYER) {
            log.remove(log.keySet().iterator().next());
        }
    }

    /** The player's alerts, oldest first. */
    public synchronized List<LinkAlert> alertsFor(UUID player) {
        LinkedHashMap<String, LinkAlert> log = byPlayer.get(player);
        return log == null ? List.of() : List.copyOf(new ArrayList<>(log.values()));
    }
}
