package za.co.weldedor.nerocompanion.map;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerolandcore.map.MapLayerRegistry;

/**
 * Layer ids, icon ids and the registration entry point for NeroCompanion's
 * Living Map contribution ({@link CompanionMapLayerProvider}).
 */
public final class CompanionMapLayers {

    /**
     * One named logger for the map integration. It is used only by register().
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("NeroCompanion/Map");

    /** The owner's companions: one marker each. */
    public static final ResourceLocation COMPANIONS = id("companions");

    /** The owner's home bays. */
    public static final ResourceLocation HOME_BAYS = id("home_bays");

    // Icon ids used by the layers and markers.
    static final ResourceLocation ICON_COMPANION = id("companion");
    /**
     * A per-marker icon that replaces the layer icon for LOST companions.
     */
    static final ResourceLocation ICON_LOST = id("companion_lost");
    /**
     * The layer icon for HOME_BAYS. Bay markers set no icon of their own.
     */
    static final ResourceLocation ICON_BAY = id("home_bay");

    private CompanionMapLayers() {
    }

    /**
     * Registers the companion layer provider. Never fatal: a failed
     * registration degrades to "no companion markers" and is logged instead of
     * crashing the game.
     */
    public static void register() {
        try {
            MapLayerRegistry.register(new CompanionMapLayerProvider(CompanionMapSource.SERVER));
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("NeroCompanion map layers not registered ({})",
                    e.getClass().getSimpleName());
        }
    }

    /** A resource id in the NeroCompanion namespace. */
    static ResourceLocation id(String path) {
        // The paths passed here are fixed lowercase constants, which are valid resource paths.
        return ResourceLocation.fromNamespaceAndPath("nerocompanion", path);
    }
}
