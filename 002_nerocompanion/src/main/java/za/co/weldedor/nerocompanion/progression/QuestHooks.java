package za.co.weldedor.nerocompanion.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.event.CoreEvents;
import za.co.weldedor.nerolandcore.progression.GateScope;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * nerocompanion's inbound quest surface (milestones live in
 * {@link CompanionMilestones}): skin rewards unlocked through core gates.
 */
public final class QuestHooks {

    private QuestHooks() {}

    // ---------------------------------------------------------------------
    // Inbound: reward-unlocked hooks.
    // ---------------------------------------------------------------------

    /** The reward-hook prefix nerocompanion owns. */
    public static final String SKIN_HOOK_PREFIX = "hook/skin/";

    /** The unlockable companion skins the mod knows how to name. */
    public static final List<String> SKINS = List.of("aurora");

    /** The live server, latched by {@link #tick}. */
    private static volatile MinecraftServer server;

    /** The hook gate for a skin reward. */
    public static Identifier skinHook(String skinId) {
        return Identifier.fromNamespaceAndPath(
                "nerocompanion",
                SKIN_HOOK_PREFIX + skinId);
    }

    /**
     * Wire the mod's quest listener: it announces when a skin hook gate addressed
     * to an online player opens.
     */
    public static void init() {
        CoreEvents.onProgression(change -> {
            // Closing gates and changes that are not player-scoped are ignored.
            if (!change.open() || change.scope() != GateScope.PLAYER) {
                return;
            }
            String skin = skinOf(change.gate());
            if (skin == null) {
                return;
            }
            // Before the first tick the server is null. The unlock then goes unannounced, though
            // the gate itself still opened.
            MinecraftServer running = server;
            if (running == null) {
                return;
            }
            UUID id;
            try {
                // A player-scoped target that is not a UUID string is skipped silently.
                id = UUID.fromString(change.target());
            } catch (IllegalArgumentException e) {
                return;
            }
            ServerPlayer player = running.getPlayerList().getPlayer(id);
            // Offline players get no message, and nothing is queued for later.
            if (player == null) {
                return;
            }
            announce(player, skin);
        });
    }

    /** Latches the running server. */
    public static void tick(MinecraftServer s) {
        // Each call overwrites the field, and the listener reads it without a lock.
        server = s;
    }

    /** True if the player has unlocked the named skin. */
    public static boolean isSkinUnlocked(ServerPlayer player, String skinId) {
        return ProgressionGates.isOpen(player, skinHook(skinId));
    }

    /**
     * The skins the player can currently wear: every known skin whose gate
     * has opened for them.
     */
    public static List<String> unlockedSkins(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        // Only listed skins are returned. A skin gate opened for an unlisted id is still announced
        // by init but never appears here.
        for (String skin : SKINS) {
            if (isSkinUnlocked(player, skin)) {
                out.add(skin);
            }
        }
        return out;
    }

    /** The skin id a gate id names, or null if it is not a nerocompanion skin hook. */
    static String skinOf(Identifier gate) {
        // "nerocompanion:hook/skin/aurora" gives "aurora". A bare "hook/skin/" or another
        // namespace gives null.
        if (!"nerocompanion".equals(gate.getNamespace())
                || !gate.getPath().startsWith(SKIN_HOOK_PREFIX)) {
            return null;
        }
        String skin = gate.getPath().substring(SKIN_HOOK_PREFIX.length());
        return skin.isEmpty() ? null : skin;
    }

    /** Tells the player a skin was unlocked. */
    private static void announce(ServerPlayer player, String skinId) {
        player.sendSystemMessage(Component.translatable(
                "message.nerocompanion.skin_unlocked", skinId));
    }
}
