// Stand-in for the NeroLand core library's NeroLinkRegistry (za.co.weldedor.nerolandcore.link): the modules known to
// NeroLink, with their snapshot providers and action handlers, the dispatch of snapshot and action requests to
// them, and the link event bus. Written from the project's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NeroLinkRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/Link");
    private static final Map<String, LinkSnapshotProvider> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final Map<String, LinkActionHandler> ACTIONS = new ConcurrentHashMap<>();
    private static final Map<String, LinkModuleInfo> MODULES = new ConcurrentHashMap<>();
    private static final LinkEventBus BUS = new LinkEventBus();

    private NeroLinkRegistry() {
    }

    /** Sets the module's snapshot provider (a later one for the same module replaces it). */
    public static void registerSnapshotProvider(LinkSnapshotProvider provider, LinkModuleInfo info) {
        check(provider.moduleId(), info);
        MODULES.put(info.moduleId(), info);
        SNAPSHOTS.put(info.moduleId(), provider);
    }

    /** Sets the module's action handler (a later one for the same module replaces it). */
    public static void registerActionHandler(LinkActionHandler handler, LinkModuleInfo info) {
        check(handler.moduleId(), info);
        MODULES.put(info.moduleId(), info);
        ACTIONS.put(info.moduleId(), handler);
    }

    public static LinkEventBus eventBus() {
        return BUS;
    }

    /** One section of a module's snapshot for the player; empty for an unknown module or section. */
    public static Optional<JsonObject> snapshot(UUID player, String moduleId, String section,
            Map<String, String> params) {
        LinkSnapshotProvider provider = SNAPSHOTS.get(moduleId);
        if (provider == null || !provider.sections().contains(section)) {
            return Optional.empty();
        }
        return Optional.ofNullable(provider.snapshot(player, section, params == null ? Map.of() : Map.copyOf(params)));
    }

    /**
     * Runs a module's action for the player. Unknown modules and actions are refused as VALIDATION
     * ({@code unknown_action}); an action that needs the player online is refused while they are not; a handler
     * that throws answers INTERNAL.
     */
    public static LinkActionResult execute(UUID player, String moduleId, String actionId, JsonObject params,
            boolean playerOnline) {
        LinkActionHandler handler = ACTIONS.get(moduleId);
        if (handler == null || !handler.actionIds().contains(actionId)) {
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "unknown_action");
        }
        if (!playerOnline && !handler.allowOffline(actionId)) {
            return LinkActionResult.error(LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED, "player_offline");
        }
        try {
            LinkActionResult result = handler.execute(player, actionId, params == null ? new JsonObject() : params);
            return result == null ? LinkActionResult.error(LinkActionResult.Error.INTERNAL, "no_result") : result;
        } catch (RuntimeException failure) {
            LOGGER.warn("Link action {}/{} failed ({})", moduleId, actionId, failure.getClass().getName());
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL, "internal");
        }
    }

    private static void check(String moduleId, LinkModuleInfo info) {
        if (info == null || moduleId == null || !moduleId.equals(info.moduleId())) {
            throw new IllegalArgumentException("module id " + moduleId + " does not match its info " + info);
        }
    }
}
