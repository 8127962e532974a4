// Stand-in for the NeroLand core library's ProgressionGates (za.co.weldedor.nerolandcore.progression): the gates each
// player has opened, kept per server and player UUID (players may be offline). Opening a gate posts a
// change to CoreEvents.onProgression listeners; opening an open gate changes nothing. Written from the project's
// calls.
package za.co.weldedor.nerolandcore.progression;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.event.CoreEvents;

public final class ProgressionGates {

    private static final Map<MinecraftServer, Map<UUID, Set<Identifier>>> OPEN = new WeakHashMap<>();

    private ProgressionGates() {
    }

    public static boolean isOpen(@Nullable ServerPlayer player, Identifier gate) {
        if (player == null || gate == null) {
            return false;
        }
        return isOpen(player.getServer(), player.getUUID(), gate);
    }

    public static boolean isOpen(@Nullable MinecraftServer server, UUID player, Identifier gate) {
        if (server == null || player == null || gate == null) {
            return false;
        }
        synchronized (OPEN) {
            Map<UUID, Set<Identifier>> players = OPEN.get(server);
            Set<Identifier> gates = players == null ? null : players.get(player);
            return gates != null && gates.contains(gate);
        }
    }

    public static void open(ServerPlayer player, Identifier gate) {
        open(player.getServer(), player.getUUID(), gate);
    }

    /** Opens the gate for a player who may be offline. */
    public static void open(MinecraftServer server, UUID player, Identifier gate) {
        boolean changed;
        synchronized (OPEN) {
            changed = OPEN.computeIfAbsent(server, s -> new HashMap<>())
                    .computeIfAbsent(player, p -> new LinkedHashSet<>()).add(gate);
        }
        if (changed) {
            CoreEvents.postProgression(new CoreEvents.ProgressionChange(gate, GateScope.PLAYER, player.toString(), true));
        }
    }
}
