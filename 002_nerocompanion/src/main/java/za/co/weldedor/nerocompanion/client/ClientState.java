package za.co.weldedor.nerocompanion.client;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.client.fx.CompanionFx;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Client-side mirror of server state: the pushed HUD list plus an index of the highlighted
 * companion, and the latest companion and bay snapshots.
 */
public final class ClientState {

    /**
     * hud is never null and is always an unmodifiable copy. highlighted stays within it, or is 0
     * when it is empty.
     */
    private static List<Payloads.HudEntry> hud = List.of();
    private static int highlighted;

    @Nullable private static Payloads.CompanionSnapshot companion;
    private static int companionVersion;

    @Nullable private static Payloads.BaySnapshot bay;
    private static int bayVersion;

    private static boolean hudHidden;

    private ClientState() {
    }

    public static void clear() {
        hud = List.of();
        highlighted = 0;
        companion = null;
        bay = null;
        // Versions bump rather than reset, so a reader holding an older number notices the clear.
        companionVersion++;
        bayVersion++;
        ClientLooks.clear();
        CompanionFx.clear();
    }

    public static List<Payloads.HudEntry> hud() {
        return hud;
    }

    static void setHud(List<Payloads.HudEntry> entries) {
        hud = List.copyOf(entries);
        // A shrunk list moves the highlight back to the first entry rather than clamping it to the
        // last.
        if (highlighted >= hud.size()) {
            highlighted = 0;
        }
    }

    @Nullable
    public static Payloads.HudEntry highlightedEntry() {
        return hud.isEmpty() ? null : hud.get(Math.min(highlighted, hud.size() - 1));
    }

    public static int highlightedIndex() {
        return hud.isEmpty() ? -1 : Math.min(highlighted, hud.size() - 1);
    }

    /** Highlight a specific companion by its id, if it is in the list. */
    public static void highlight(UUID companionId) {
        for (int i = 0; i < hud.size(); i++) {
            if (hud.get(i).companionId().equals(companionId)) {
                highlighted = i;
                return;
            }
        }
    }

    /** Cycle the highlight in the given direction to the next entry with flag bit 1 set. */
    public static void cycle(int direction) {
        if (hud.isEmpty()) {
            return;
        }
        int n = hud.size();
        for (int step = 1; step <= n; step++) {
            // floorMod wraps negative directions: with n = 4, highlighted 0 and direction -1, step
            // 1 gives 3. Step n returns to the current entry, so the highlight stays put when no
            // other entry has bit 1, and nothing changes when none has it.
            int next = Math.floorMod(highlighted + direction * step, n);
            if (hud.get(next).has(1)) {
                highlighted = next;
                return;
            }
        }
    }

    /** The HUD entry for a given entity id, or null if not currently synced. */
    @Nullable
    public static Payloads.HudEntry byEntityId(int entityId) {
        for (Payloads.HudEntry entry : hud) {
            // A negative entity id never matches, even if an entry carries one.
            if (entry.entityId() == entityId && entityId >= 0) {
                return entry;
            }
        }
        return null;
    }

    @Nullable
    public static Payloads.CompanionSnapshot companion() {
        return companion;
    }

    /** Bumps whenever a new snapshot arrives or the state is cleared. */
    public static int companionVersion() {
        return companionVersion;
    }

    static void setCompanion(Payloads.CompanionSnapshot snapshot) {
        companion = snapshot;
        companionVersion++;
    }

    @Nullable
    public static Payloads.BaySnapshot bay() {
        return bay;
    }

    /** Bumps whenever a new bay snapshot arrives or the state is cleared. */
    public static int bayVersion() {
        return bayVersion;
    }

    static void setBay(Payloads.BaySnapshot snapshot) {
        bay = snapshot;
        bayVersion++;
    }

    public static boolean hudHidden() {
        return hudHidden;
    }

    public static void toggleHud() {
        hudHidden = !hudHidden;
    }
}
