package za.co.weldedor.nerocompanion.hud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * Each owner's dynamic-HUD board and its sync.
 *
 * Companions publish entries here; an owner's board is only sent when an entry changed
 * (the whole record is diffed), so an unchanged board costs no packets.
 *
 * Get-or-create state keyed by server, reset on stop.
 */
public final class HudBoard {
    private static HudBoard instance;
    private static Object instanceFor;

    private final Map<UUID, Map<UUID, Payloads.HudEntry>> byOwner = new LinkedHashMap<>();
    private final Map<UUID, UUID> ownerOf = new LinkedHashMap<>();
    /** Owners whose board changed since the last flush; a removal marks its owner too. */
    private final Set<UUID> dirty = new HashSet<>();

    private HudBoard() {}

    public static synchronized HudBoard forServer(Object server) {
        // This compares by identity, so a different server object starts a new, empty board and
        // drops the old one's entries.
        if (instance == null || instanceFor != server) {
            instance = new HudBoard();
            instanceFor = server;
        }
        return instance;
    }

    public static synchronized void serverStopped() {
        instance = null;
        instanceFor = null;
    }

    /** Record this companion's latest status and dirty the owner's board on change. */
    public synchronized void publish(UUID owner, Payloads.HudEntry entry) {
        // The owner is written first so the previous owner can be read in the same step.
        UUID previousOwner = ownerOf.put(entry.companionId(), owner);
        if (previousOwner != null && !previousOwner.equals(owner)) {
            // Ownership moved between ticks: the old board must forget it.
            ownerOf.put(entry.companionId(), previousOwner);
            remove(entry.companionId());
            ownerOf.put(entry.companionId(), owner);
        }
        Map<UUID, Payloads.HudEntry> list = byOwner.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        Payloads.HudEntry old = list.put(entry.companionId(), entry);
        // On a first publish, old is null and equals(null) is false, so the owner is always
        // dirtied.
        if (!entry.equals(old)) {
            dirty.add(owner);
        }
    }

    /** A companion's chunk unloaded — flag it ∅ so the HUD never shows a frozen pool. */
    public synchronized void unloaded(UUID companionId) {
        UUID owner = ownerOf.get(companionId);
        if (owner == null) return;
        Map<UUID, Payloads.HudEntry> list = byOwner.get(owner);
        if (list == null) return;
        Payloads.HudEntry old = list.get(companionId);
        // A companion that was never published, or was already removed, is ignored.
        if (old == null) return;
        // Clear the live flag (bit 0).
        list.put(companionId, new Payloads.HudEntry(
                old.companionId(), old.type(), old.name(), old.mode(), old.energyPct(),
                old.bondLevel(), old.flags() & ~1, -1, old.modes()));
        // The board is dirtied even if the live flag was already clear.
        dirty.add(owner);
    }

    /** Drop a companion from its owner's board. Dirties the owner's board. */
    public synchronized void remove(UUID companionId) {
        UUID owner = ownerOf.remove(companionId);
        if (owner == null) return;
        Map<UUID, Payloads.HudEntry> list = byOwner.get(owner);
        if (list != null && list.remove(companionId) != null) {
            dirty.add(owner);
            // An emptied board is dropped, but the owner stays dirty. An online owner therefore
            // gets one empty HudSync on the next flush.
            if (list.isEmpty()) byOwner.remove(owner);
        }
    }

    /** Snapshot of an owner's current board (immutable). */
    public synchronized List<Payloads.HudEntry> entriesFor(UUID owner) {
        Map<UUID, Payloads.HudEntry> list = byOwner.get(owner);
        return list == null ? List.of() : List.copyOf(list.values());
    }

    /** How many companions are on the owner's board. */
    public synchronized int liveCount(UUID owner) {
        Map<UUID, Payloads.HudEntry> list = byOwner.get(owner);
        return list == null ? 0 : list.size();
    }

    /**
     * Flush: only online owners whose board changed get a packet, about once a second.
     */
    public void tick(MinecraftServer server) {
        // Flushes only on every 20th server tick. Changes made in between go out together in one
        // packet per owner.
        if (server.getTickCount() % 20 != 0) return;
        final List<UUID> owners;
        // The dirty set is copied and cleared under the lock, and packets are sent outside it. A
        // publish that happens after the clear dirties the owner again for the next flush.
        synchronized (this) {
            if (dirty.isEmpty()) return;
            owners = new ArrayList<>(dirty);
            dirty.clear();
        }
        for (UUID owner : owners) {
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            // An offline owner is taken off the dirty set without being sent anything.
            if (player != null) {
                Services.NETWORK.sendToPlayer(player, new Payloads.HudSync(entriesFor(owner)));
            }
        }
    }

    /** Send one owner's board now. */
    public void send(ServerPlayer player) {
        // This sends whether or not the board is dirty, and leaves the dirty set unchanged.
        Services.NETWORK.sendToPlayer(player,
                new Payloads.HudSync(entriesFor(player.getUUID())));
    }
}
