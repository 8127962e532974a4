// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): the camera, and the crosshair pick: what
// the player looks at, the nearest of the first block face along the view (block reach 4.5, 5 in creative) and the
// first entity box the view passes through within entity reach (3, 5 in creative).
// Written from the project's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /** Sets the client's hit result and crosshair entity from where the player looks. */
    public void pick(float partialTick) {
        Player player = minecraft.player;
        if (player == null || minecraft.level == null) {
            minecraft.hitResult = null;
            minecraft.crosshairPickEntity = null;
            return;
        }
        boolean creative = player.isCreative();
        double blockReach = creative ? 5.0 : 4.5;
        double entityReach = creative ? 5.0 : 3.0;
        double reach = Math.max(blockReach, entityReach);
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = view(player.getXRot(), player.getYRot());
        Vec3 end = eye.add(look.scale(reach));
        BlockHitResult block = minecraft.level.clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double blockDistance = block.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE : block.getLocation().distanceTo(eye);

        Entity best = null;
        double bestDistance = Math.min(entityReach, blockDistance);
        AABB around = new AABB(eye, end).inflate(1.0);
        // Every other entity counts here, its box as is; Minecraft picks only pickable
        // non-spectators, each box grown by its pick radius.
        for (Entity entity : minecraft.level.getEntitiesOfClass(Entity.class, around, e -> true)) {
            // Players' own bodies, spectators and dropped items cannot be picked.
            if (entity.getUUID().equals(player.getUUID()) || entity.isSpectator() || entity instanceof ItemEntity) {
                continue;
            }
            double hit = enter(entity.getBoundingBox(), eye, look);
            if (hit >= 0 && hit <= bestDistance) {
                best = entity;
                bestDistance = hit;
            }
        }
        minecraft.crosshairPickEntity = best;
        if (best != null) {
            minecraft.hitResult = new EntityHitResult(best);
        } else {
            // Out of reach gives null here; Minecraft keeps a MISS block result instead.
            minecraft.hitResult = blockDistance <= blockReach ? block : null;
        }
    }

    /** The unit view vector for a pitch and yaw in degrees. */
    private static Vec3 view(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    /** How far along the ray from {@code from} toward {@code dir} it enters {@code box}; -1 if it never does. */
    private static double enter(AABB box, Vec3 from, Vec3 dir) {
        double near = 0;
        double far = Double.MAX_VALUE;
        double[] origin = {from.x, from.y, from.z};
        double[] direction = {dir.x, dir.y, dir.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(direction[axis]) < 1.0E-9) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return -1;
                }
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / direction[axis];
            double t2 = (max[axis] - origin[axis]) / direction[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) {
                return -1;
            }
        }
        return near;
    }
}
