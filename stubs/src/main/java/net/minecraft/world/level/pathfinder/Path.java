// Stand-in for Minecraft's Path (net.minecraft.world.level.pathfinder): a route found to a target; here the
// straight line to it. Written from the project's calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public record Path(BlockPos target, float distToTarget) {
}
