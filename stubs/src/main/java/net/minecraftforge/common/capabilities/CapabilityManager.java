// Stand-in for Forge's CapabilityManager (net.minecraftforge.common.capabilities): hands out the one capability of
// each type. Written from the project's calls.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {

    private static final Map<String, Capability<?>> BY_TYPE = new ConcurrentHashMap<>();

    private CapabilityManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return (Capability<T>) BY_TYPE.computeIfAbsent(type.typeName(), Capability::new);
    }
}
