// Stand-in for Minecraft's GameType (net.minecraft.world.level): a player's game mode. Written from the project's calls.
package net.minecraft.world.level;

import java.util.Locale;
import java.util.Optional;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<GameType> byName(String name) {
        for (GameType type : values()) {
            if (type.getName().equals(name)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
