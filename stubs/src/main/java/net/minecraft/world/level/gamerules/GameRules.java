// Stand-in for Minecraft's GameRules (net.minecraft.world.level.gamerules): the level's boolean rules.
// Written from the project's calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {

    /** One rule and its default. */
    public record Key<T>(String id, T defaultValue) {
    }

    public static final Key<Boolean> KEEP_INVENTORY = new Key<>("keepInventory", false);

    private final Map<Key<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // Always the default in this stub, since nothing is ever stored in values.
        return (T) values.getOrDefault(key, key.defaultValue());
    }
}
