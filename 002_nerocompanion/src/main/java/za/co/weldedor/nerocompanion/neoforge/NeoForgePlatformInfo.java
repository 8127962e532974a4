/*
 * Answers the loader questions from NeoForge's FML: dist and production flags from FMLEnvironment,
 * version and mod lists from ModList, and the config folder from FMLPaths. Each call reads the
 * loader again; nothing is cached here.
 */
package za.co.weldedor.nerocompanion.neoforge;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

import za.co.weldedor.nerocompanion.platform.PlatformInfo;

/**
 * NeoForge loader details, seen through the platform seam: the mod list, the dist and the game's folders.
 */
public final class NeoForgePlatformInfo implements PlatformInfo {

    /**
     * The id looked up in ModList to read this mod's own version.
     */
    private static final String MOD_ID = "nerocompanion";

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development is simply the opposite of the production flag.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.getDist().isClient();
    }

    @Override
    public String getModVersion() {
        // Falls back to "unknown" when no container with MOD_ID is listed, so the call never
        // throws for a missing entry.
        return ModList.get().getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }

    @Override
    public List<String> getLoadedModIds() {
        // The order follows ModList.getMods, and toList gives an unmodifiable list.
        return ModList.get().getMods().stream().map(IModInfo::getModId).toList();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
