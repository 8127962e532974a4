package za.co.weldedor.nerocompanion.platform;

import java.util.ServiceLoader;

/**
 * The running loader's platform implementations, found with {@link ServiceLoader}: each loader's jar lists its own
 * in {@code META-INF/services}.
 */
public final class Services {

    /**
     * Loaded once, when the class initialises. A missing implementation throws, failing the first
     * use of Services.
     */
    public static final RegistrationPlatform REGISTRATION = load(RegistrationPlatform.class);
    public static final EntityPlatform ENTITIES = load(EntityPlatform.class);
    public static final NetworkPlatform NETWORK = load(NetworkPlatform.class);
    public static final PlatformInfo PLATFORM = load(PlatformInfo.class);

    private Services() {
    }

    private static <T> T load(Class<T> type) {
        // If several implementations are listed, the first one found is used.
        return ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + type.getSimpleName() + " for this loader"));
    }
}
