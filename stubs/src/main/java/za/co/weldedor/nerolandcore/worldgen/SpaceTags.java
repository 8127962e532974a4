// Stand-in for the NeroLand core library's SpaceTags (za.co.weldedor.nerolandcore.worldgen): which dimensions are
// space. A dimension is space only once it has been marked. Written from the project's calls.
package za.co.weldedor.nerolandcore.worldgen;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SpaceTags {

    private static final Set<ResourceKey<Level>> SPACE = ConcurrentHashMap.newKeySet();

    private SpaceTags() {
    }

    public static void markSpace(ResourceKey<Level> dimension) {
        SPACE.add(dimension);
    }

    public static void unmarkSpace(ResourceKey<Level> dimension) {
        SPACE.remove(dimension);
    }

    public static boolean isSpace(ServerLevel level) {
        return SPACE.contains(level.dimension());
    }
}
