package za.co.weldedor.nerocompanion.map;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerolandcore.map.MapLayerRegistry;

/**
 * The map overlays: where a player's companions are, and where that player's bays are.
 *
 * <p>A failed registration is logged and leaves the rest of the mod untouched.
 */
public final class CompanionMapLayers {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroCompanion/Map");

    /** The viewer's companions. */
    public static final Identifier COMPANIONS = id("companions");
    /** The viewer's bays — a separate layer from companions. */
    public static final Identifier HOME_BAYS = id("home_bays");

    /** Companion marker icon. */
    static final Identifier ICON_COMPANION = id("companion");
    /** Marker icon for a lost companion. */
    static final Identifier ICON_LOST = id("companion_lost");
    /** Bay marker icon. */
    static final Identifier ICON_BAY = id("home_bay");

    private CompanionMapLayers() {}

    /** Register the layers; logs a warning instead of failing when registration throws or the library is missing. */
    public static void register() {
        // LinkageError is caught too, so an absent map library at load time is only logged.
        try {
            MapLayerRegistry.register(new CompanionMapLayerProvider(CompanionMapSource.SERVER));
        } catch (RuntimeException | LinkageError e) {
            // Only the exception's simple class name is logged, with no message or stack trace.
            LOGGER.warn("NeroCompanion map layers not registered ({})", e.getClass().getSimpleName());
        }
    }

    static Identifier id(String path) {
        // Every layer and icon id lives in the nerocompanion namespace, e.g. id("companions")
        // gives nerocompanion:companions.
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }
}
