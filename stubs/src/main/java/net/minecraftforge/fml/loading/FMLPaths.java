// Stand-in for Forge's FMLPaths (net.minecraftforge.fml.loading): the game's folders. The game folder is the working
// directory, and the config folder is "config" inside it. Written from the project's calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of("").toAbsolutePath().resolve(relative).normalize();
    }
}
