// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player): what a player's game mode allows.
// Written from the project's calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.level.GameType;

public class Abilities {

    public boolean invulnerable;
    public boolean instabuild;
    public boolean mayBuild = true;

    public void apply(GameType mode) {
        instabuild = mode == GameType.CREATIVE;
        invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
    }
}
