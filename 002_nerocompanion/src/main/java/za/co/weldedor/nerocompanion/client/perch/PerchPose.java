package za.co.weldedor.nerocompanion.client.perch;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import za.co.weldedor.nerocompanion.client.CompanionRenderInfo;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * Pose adjustments for a companion perched on a player's shoulder: it is drawn
 * at {@link #PERCHED_SCALE}, leaned slightly forward, and moved to the owner's
 * interpolated shoulder point so it stays seated between ticks.
 */
public final class PerchPose {

    /** Scale applied to a perched companion. */
    public static final float PERCHED_SCALE = 0.8F;

    /**
     * Forward lean in radians, about 5.7 degrees.
     */
    private static final float LEAN_RADIANS = 0.1F;
    /**
     * Per-axis tolerance in blocks for treating a companion as seated on a player's shoulder
     * point.
     */
    private static final double MATCH = 1.0e-3;

    /**
     * Corrections longer than this are skipped and the companion is drawn
     * where the renderer placed it.
     */
    private static final double MAX_SHIFT = 2.0D;

    private PerchPose() {}

    /** Install the perch adjustment as a companion renderer pose hook. */
    public static void register() {
        CompanionRenderer.registerPoseHook(PerchPose::apply);
    }

    static void apply(CompanionRenderInfo info, PoseStack poseStack) {
        if (!info.companion || !info.perched()) return;
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(info.entityId);
        // If the entity is not found on the client, the position correction is skipped, but the
        // scale and lean still apply.
        if (entity instanceof CompanionEntity companion) {
            // Runs before the scale, so the shift is measured against the stack's scale without
            // PERCHED_SCALE applied.
            correct(level, companion, info.ageInTicks, poseStack);
        }
        poseStack.scale(PERCHED_SCALE, PERCHED_SCALE, PERCHED_SCALE);
        // Lean slightly forward.
        poseStack.last().pose().rotateX(LEAN_RADIANS);
        // Turning the normal matrix along with the pose keeps lighting consistent with the leaned
        // geometry.
        poseStack.last().normal().rotateX(LEAN_RADIANS);
    }

    /**
     * Translates the pose by the difference between the owner's shoulder point
     * and the companion's interpolated position, both at the current partial
     * tick, so the perched companion follows the owner smoothly.
     */
    private static void correct(ClientLevel level, CompanionEntity companion, float ageInTicks, PoseStack poseStack) {
        // Fraction of the way into the current tick, clamped to 0..1. For example, ageInTicks
        // 100.4 with tickCount 100 gives 0.4.
        float partial = Mth.clamp(ageInTicks - companion.tickCount, 0F, 1F);
        Player owner = findOwner(level, companion);
        if (owner == null) return;

        Vec3 exact = CompanionEntity.shoulderPoint(
                Mth.lerp(partial, owner.xOld, owner.getX()),
                Mth.lerp(partial, owner.yOld, owner.getY()),
                Mth.lerp(partial, owner.zOld, owner.getZ()),
                Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot),
                owner.getBbHeight());
        Vec3 drawn = new Vec3(
                Mth.lerp(partial, companion.xo, companion.getX()),
                Mth.lerp(partial, companion.yo, companion.getY()),
                Mth.lerp(partial, companion.zo, companion.getZ()));
        Vec3 shift = exact.subtract(drawn);
        double length = shift.length();
        // Shifts under 0.0001 blocks are left alone.
        if (length < 1.0e-4 || length > MAX_SHIFT) return;

        float bodyYaw = Mth.rotLerp(partial, companion.yBodyRotO, companion.yBodyRot);
        // Vertical scale already on the stack, floored at 0.001 so modelShift never divides by
        // zero.
        float modelSpace = Math.max(1.0e-3f, poseStack.last().pose().getScale(new Vector3f()).y);
        Vector3f local = modelShift(shift, bodyYaw, modelSpace);
        poseStack.translate(local.x, local.y, local.z);
    }

    /**
     * Converts a world-axis translation into the renderer's model space: turn
     * back by the body yaw, flip X and Y, and divide by the current scale.
     */
    static Vector3f modelShift(Vec3 worldShift, float bodyYaw, float totalScale) {
        Vector3f v = new Vector3f((float) worldShift.x, (float) worldShift.y, (float) worldShift.z);
        // Example: a body yaw of 180 gives no rotation, so a world shift of (1, 0, 0) at scale 1
        // becomes (-1, 0, 0).
        new Quaternionf().rotationY(-(180F - bodyYaw) * Mth.DEG_TO_RAD).transform(v);
        return new Vector3f(-v.x / totalScale, -v.y / totalScale, v.z / totalScale);
    }

    /**
     * The player within three blocks whose shoulder point, this tick or the
     * previous one, matches the companion's position.
     */
    @Nullable
    private static Player findOwner(ClientLevel level, CompanionEntity companion) {
        for (Player player : level.players()) {
            // 9.0 is three blocks squared.
            if (player.distanceToSqr(companion) > 9.0D) continue;
            Vec3 now = CompanionEntity.shoulderPoint(
                    player.getX(), player.getY(), player.getZ(),
                    player.yBodyRot, player.getBbHeight());
            Vec3 before = CompanionEntity.shoulderPoint(
                    player.xOld, player.yOld, player.zOld,
                    player.yBodyRotO, player.getBbHeight());
            // The first player in list order with either point matching is taken.
            if (matches(now, companion) || matches(before, companion)) return player;
        }
        return null;
    }

    private static boolean matches(Vec3 point, Entity companion) {
        // A box test per axis, not a distance: each coordinate must lie within MATCH.
        return Math.abs(point.x - companion.getX()) < MATCH
                && Math.abs(point.y - companion.getY()) < MATCH
                && Math.abs(point.z - companion.getZ()) < MATCH;
    }
}
