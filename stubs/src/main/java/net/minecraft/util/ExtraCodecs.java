// Stand-in for Minecraft's ExtraCodecs (net.minecraft.util): only the late-bound id mapper the project's client
// code fills by reflection. Written from the project's calls.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public final class ExtraCodecs {

    private ExtraCodecs() {
    }

    /** Ids mapped to values, filled after the codec using it was made. */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> byId = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            byId.put(id, value);
            return this;
        }
    }
}
