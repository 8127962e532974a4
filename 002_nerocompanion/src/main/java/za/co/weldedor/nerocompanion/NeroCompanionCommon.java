package za.co.weldedor.nerocompanion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-neutral start of the mod: the shared logger and the lifecycle hooks both entry points call.
 */
public final class NeroCompanionCommon {

    public static final Logger LOGGER = LoggerFactory.getLogger("nerocompanion");

    private NeroCompanionCommon() {
    }
}
