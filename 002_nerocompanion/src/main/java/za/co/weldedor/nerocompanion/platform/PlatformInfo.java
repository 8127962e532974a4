/*
 * Read-only queries about the running loader, environment, mod list and config directory, answered
 * by each loader's implementation.
 */
package za.co.weldedor.nerocompanion.platform;

import java.nio.file.Path;
import java.util.List;

/** Read-only loader details. */
public interface PlatformInfo {
    String getPlatformName();
    boolean isDevelopmentEnvironment();
    boolean isClient();
    String getModVersion();
    boolean isModLoaded(String id);
    List<String> getLoadedModIds();
    Path getConfigDir();
}
