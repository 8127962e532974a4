package za.co.weldedor.nerocompanion.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.event.CoreEvents;
import za.co.weldedor.nerolandcore.progression.GateScope;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Quest hooks for companion skins.
 *
 * <ul>
 *   <li><b>Event to hook:</b> a skin is unlocked by opening
 *       {@code nerocompanion:hook/skin/<skin>}; the player is told when it opens.</li>
 *   <li><b>Hook to consumer:</b> the per-skin getter below.</li>
 * </ul>
 *
 * <p>Skins are a fixed list for now.
 */
public final class QuestHooks {

    private QuestHooks() {}

    /** Path prefix of every skin hook id. */
    public static final String SKIN_HOOK_PREFIX = "hook/skin/";

    /** The known skin ids. */
    public static final List<String> SKINS = List.of("aurora");

    /** The gate id that marks skin {@code id} as unlocked. */
    public static ResourceLocation skinHook(String id) {
        // skinOf reverses this mapping. For example, "aurora" becomes
        // nerocompanion:hook/skin/aurora.
        return ResourceLocation.fromNamespaceAndPath(
                "nerocompanion", SKIN_HOOK_PREFIX + id);
    }

    /**
     * Written by tick and read by the progression listener, hence volatile. It stays null until
     * the first tick, so skins opened before then are not announced.
     */
    private static volatile MinecraftServer server;

    /** Listens for opened player skin hooks and announces them to the online player. */
    public static void init() {
        CoreEvents.onProgression(change -> {
            // Only openings scoped to a player are announced; closures and other scopes are
            // ignored.
            if (!change.open() || change.scope() != GateScope.PLAYER) {
                return;
            }
            String skin = skinOf(change.gate());
            if (skin == null) {
                return;
            }
            MinecraftServer running = server;
            if (running == null) {
                return;
            }
            UUID id;
            try {
                // A target that is not a UUID string is dropped here instead of throwing out of
                // the event.
                id = java.util.UUID.fromString(change.target());
            } catch (IllegalArgumentException e) {
                return;
            }
            ServerPlayer player = running.getPlayerList().getPlayer(id);
            // An offline player gets no announcement and nothing is queued; the gate itself stays
            // open.
            if (player == null) {
                return;
            }
            announce(player, skin);
        });
    }

    /** Records the running server so the hooks can resolve the live player. */
    public static void tick(MinecraftServer running) {
        server = running;
    }

    // -- consumer side (hook -> consumer) ---------------------------------

    /** Whether skin {@code id} is unlocked for {@code player}. */
    public static boolean isSkinUnlocked(ServerPlayer player, String id) {
        return ProgressionGates.isOpen(player, skinHook(id));
    }

    /** The skin ids currently unlocked for {@code player}. */
    public static List<String> unlockedSkins(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        // Only ids in SKINS are checked. A hook opened for any other id is announced but never
        // returned here.
        for (String skin : SKINS) {
            if (isSkinUnlocked(player, skin)) {
                out.add(skin);
            }
        }
        return out;
    }

    // -- pure mapping -------------------------------------------------------

    /** The skin a progression change refers to, or null when it is not a skin hook. */
    static String skinOf(ResourceLocation gate) {
        if (!"nerocompanion".equals(gate.getNamespace())
                || !gate.getPath().startsWith(SKIN_HOOK_PREFIX)) {
            return null;
        }
        String skin = gate.getPath().substring(SKIN_HOOK_PREFIX.length());
        // A bare "hook/skin/" yields an empty string and is treated as not a skin. A nested path
        // such as "hook/skin/a/b" yields "a/b".
        return skin.isEmpty() ? null : skin;
    }

    // -- UX ---------------------------------------------------------------

    private static void announce(ServerPlayer player, String skin) {
        player.sendSystemMessage(Component.translatable(
                "message.nerocompanion.skin_unlocked", skin));
    }
}
