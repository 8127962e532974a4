/*
 * Answers the platform questions the shared code asks (name, environment, side, version, loaded
 * mods, config folder) from Forge's mod list, FML's environment flags and its path table.
 */
package za.co.weldedor.nerocompanion.forge;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

import za.co.weldedor.nerocompanion.platform.PlatformInfo;

/** Forge {@link PlatformInfo}, over the mod list, the dist and the game's folders. */
public final class ForgePlatformInfo implements PlatformInfo {

    /**
     * Used only to look up this mod's own container for its version.
     */
    private static final String MOD_ID = "nerocompanion";

    @Override
    public String getPlatformName() {
        return "Forge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development is reported as the inverse of FML's production flag.
        return !FMLEnvironment.production;
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.dist.isClient();
    }

    @Override
    public String getModVersion() {
        // Falls back to "unknown" when no container is found under the mod id.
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
        // One entry per loaded mod's id, in the mod list's order.
        return ModList.get().getMods().stream().map(IModInfo::getModId).toList();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
