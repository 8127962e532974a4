package za.co.weldedor.nerocompanion.scout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

/**
 * Bounded world queries that propose mark candidates.
 */
public final class ScoutScanner {

    private ScoutScanner() {}

    /**
     * Living hostile mobs within {@code radius} of {@code center} in {@code level}, as hostile candidates
     * (kind 1), found through an AABB entity query.
     */
    public static List<ScoutMarkSet.Candidate> hostiles(ServerLevel level, BlockPos center, int radius) {
        double r2 = (double) radius * radius;
        // The query box is a cube; the distance check below trims its corners to a sphere.
        // Distance is measured between block positions, not exact mob positions.
        AABB box = new AABB(center).inflate(radius);
        List<ScoutMarkSet.Candidate> found = new ArrayList<>();
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && m instanceof Enemy)) {
            BlockPos pos = mob.blockPosition();
            double d2 = pos.distSqr(center);
            if (d2 <= r2) {
                found.add(new ScoutMarkSet.Candidate(pos, 1, d2));
            }
        }
        return found;
    }

}
