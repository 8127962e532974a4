/*
 * Idle behaviour for the curious trait. Each time begin runs, it tries three acts in priority
 * order and stops at the first that qualifies: a spin trick, then peering at the ground ahead,
 * then walking to a nearby block entity. The chosen act and target point are kept in fields that
 * step reads every tick to aim the companion's gaze. The trick leaves facing to spin. Ending the
 * goal stops any pathing started by the inspect act.
 */
package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;

/**
 * Curious: inspects nearby block entities, peers at the ground ahead when bonded, and (T3)
 * performs a spin trick. Only inspects targets within 12 blocks of the owner.
 */
public class CuriousGoal extends TraitIdleGoal {
    /**
     * Block radius for the block-entity scan, measured from the companion rather than the owner.
     */
    private static final int RADIUS = 6;

    private enum Act { INSPECT, PEER, TRICK }

    /**
     * Set by begin and read by step, so step only knows the current act through this field.
     */
    private Act act = Act.INSPECT;
    private Vec3 point = Vec3.ZERO;

    public CuriousGoal(CompanionEntity companion) {
        super(companion, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected int interval() {
        return 160; // ~8 s
    }

    @Override
    protected boolean begin() {
        ServerPlayer owner = owner();
        if (owner == null) return false;
        int bond = bond();

        // Requires bond tier 3 and the owner within 6 blocks (36 is 6 squared), then a trick off
        // cooldown, then a 20% roll.
        if (bond >= 3 && owner.distanceToSqr(companion) < 36.0 && trickReady() && chance(0.2f)) {
            trickPlayed();
            act = Act.TRICK;
            duration = 24;
            spin(360f, 20);
            say(ChatterEvent.TRICK);
            return true;
        }

        // Peer at the ground a couple of blocks ahead.
        if (bond >= 2 && chance(0.3f)) {
            act = Act.PEER;
            // The view vector is flattened to horizontal and rescaled to length 2. For example,
            // facing due east gives (2, 0, 0), so the point sits 2 blocks ahead and 2 below the
            // companion's position.
            Vec3 flank = companion.getViewVector(1f).multiply(1, 0, 1).normalize().scale(2.0);
            point = companion.position().add(flank).add(0, -2.0, 0);
            duration = 40;
            return true;
        }

        // This 40% early exit keeps the chunk scan from running on every attempt.
        if (!chance(0.6f)) return false;
        // Inspect the nearest block entity, but only if it is also within range of the *owner*.
        BlockPos target = nearestBlockEntity(companion.level(), companion.blockPosition(), RADIUS);
        // 144 is 12 squared, so a block entity near the companion but more than 12 blocks from the
        // owner is ignored.
        if (target == null || target.distSqr(owner.blockPosition()) > 12.0 * 12.0) return false;

        act = Act.INSPECT;
        point = Vec3.atCenterOf(target);
        duration = 80;
        moveTo(point, 0.8);
        if (chance(0.3f)) say(ChatterEvent.IDLE);
        return true;
    }

    @Override
    protected void step() {
        if (act == Act.TRICK) return; // spin() owns facing
        lookAt(point);
        // Navigation stops once within 2 blocks of the target (4 is 2 squared), while the gaze
        // stays on it.
        if (act == Act.INSPECT && companion.position().distanceToSqr(point) < 4.0) {
            companion.getNavigation().stop();
        }
    }

    @Override
    protected void end() {
        companion.getNavigation().stop();
    }

    /** Nearest block-entity position within a radius, or null. Scans loaded chunks only. */
    @Nullable
    static BlockPos nearestBlockEntity(Level level, BlockPos center, int radius) {
        BlockPos best = null;
        // Seeding the best distance at radius squared rejects anything farther than the radius.
        // Because the comparison uses <=, a tie goes to the position scanned later.
        double bestDist = (double) radius * radius;
        // These are the chunk columns covering center ± radius. For example, x = 10 with radius 6
        // spans blocks 4 to 16, which are chunks 0 to 1.
        int minCx = SectionPos.blockToSectionCoord(center.getX() - radius);
        int maxCx = SectionPos.blockToSectionCoord(center.getX() + radius);
        int minCz = SectionPos.blockToSectionCoord(center.getZ() - radius);
        int maxCz = SectionPos.blockToSectionCoord(center.getZ() + radius);
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Skipping chunks that are not present means getChunk is only called on already
                // loaded chunks.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockPos pos : chunk.getBlockEntities().keySet()) {
                    double d = pos.distSqr(center);
                    if (d <= bestDist) {
                        bestDist = d;
                        best = pos;
                    }
                }
            }
        return best;
    }
}
