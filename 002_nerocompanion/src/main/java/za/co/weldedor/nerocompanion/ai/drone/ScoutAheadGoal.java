/*
 * Flies a scouting drone to a visible free spot ahead of its owner's horizontal gaze and reports
 * nearby hostiles and ores to that owner. The goal claims the MOVE flag. It runs while the owner
 * is present and not spectating, the drone is not perched, and the two are within 24 blocks. Once
 * every 10 game ticks, tick finds an ahead point, re-issues navigation when needed, then advances
 * the ore scan and sends a mark batch. The current target and ore scan state live in fields that
 * stop clears.
 */
package za.co.weldedor.nerocompanion.ai.drone;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;
import za.co.weldedor.nerocompanion.personality.ChatterService;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.scout.MarkRouting;
import za.co.weldedor.nerocompanion.scout.OreScan;
import za.co.weldedor.nerocompanion.scout.ScoutMarkSet;
import za.co.weldedor.nerocompanion.scout.ScoutScanner;

/** Moves the drone ahead of its owner along their gaze and sends them scout marks for hostiles and ores. */
public final class ScoutAheadGoal extends Goal {

	private final CompanionEntity companion;
	/**
	 * Holds scan state across updates; it is stepped once per update in sendMarks and reset in
	 * stop.
	 */
	private final OreScan oreScan = new OreScan();
	/**
	 * Game tick at which the next update may run; start zeroes it so the first tick after starting
	 * updates at once.
	 */
	private long nextUpdate;
	/**
	 * Current navigation destination; it is left unchanged when no ahead point is found.
	 */
	@Nullable private Vec3 target;
	/** Whether the last batch sent was empty, so we stop sending empty batches. */
	private boolean lastBatchEmpty = true;

	public ScoutAheadGoal(CompanionEntity companion) {
		this.companion = companion;
		this.setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		ServerPlayer owner = companion.owner();
		// 576 is 24 squared, so scouting ends once the drone is more than 24 blocks from its
		// owner.
		return owner != null && companion.ownerHere() && !owner.isSpectator()
				&& !companion.isPerched()
				&& companion.distanceToSqr(owner) <= 576.0;
	}

	@Override
	public boolean canContinueToUse() {
		return canUse();
	}

	@Override
	public void start() {
		nextUpdate = 0L;
		target = null;
		companion.setWorking(true);
	}

	@Override
	public void stop() {
		companion.getNavigation().stop();
		companion.setWorking(false);
		target = null;
		oreScan.reset();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		ServerPlayer owner = companion.owner();
		if (owner == null || !(companion.level() instanceof ServerLevel level)) return;
		long now = level.getGameTime();
		if (now < nextUpdate) return;
		nextUpdate = now + 10L;

		Vec3 ahead = aheadPoint(level, owner);
		if (ahead != null) {
			boolean retarget = target == null
					|| ScoutAheadRules.retarget(target.x, target.y, target.z, ahead.x, ahead.y, ahead.z);
			if (retarget) target = ahead;
			// A new target or a finished path both trigger moveTo, so a drone whose path ended is
			// sent to the same target again.
			if (retarget || companion.getNavigation().isDone()) {
				Vec3 to = target;
				companion.getNavigation().moveTo(to.x, to.y, to.z, 1.3);
			}
		}
		// Marks are still sent when no ahead point exists.
		sendMarks(level, now);
	}

	/** The furthest free spot ahead on the gaze line that the owner can see, or {@code null} if there is none. */
	@Nullable
	static Vec3 aheadPoint(ServerLevel level, Player owner) {
		double[] dir = ScoutAheadRules.horizontal(owner.getLookAngle().x, owner.getLookAngle().z, owner.getYRot());
		Vec3 eyes = owner.getEyePosition();
		// Heights are tried in order, and the first height that yields a point wins.
		for (double h : ScoutAheadRules.HEIGHTS) {
			Vec3 origin = new Vec3(owner.getX(), owner.getY() + h, owner.getZ());
			if (!free(level, BlockPos.containing(origin))) continue;
			Vec3 end = origin.add(dir[0] * 12.0, 0, dir[1] * 12.0);
			HitResult hit = level.clip(new ClipContext(origin, end,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, owner));
			// Example: a wall hit 7.4 blocks out gives a reach of 6.4, so candidates are tried at
			// 6.4, 5.4, 4.4, 3.4 and 2.4. A hit closer than 3 blocks leaves the reach under 2, and
			// the loop moves on to the next height.
			double reach = hit.getType() == HitResult.Type.MISS
					? 12.0
					: origin.distanceTo(hit.getLocation()) - 1.0; // stop a block short of the wall
			for (double d = reach; d >= 2.0; d -= 1.0) {
				Vec3 point = origin.add(dir[0] * d, 0, dir[1] * d);
				if (!free(level, BlockPos.containing(point))) continue;
				// The spot must be visible from the owner's eyes.
				if (level.clip(new ClipContext(eyes, point, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.ANY, owner)).getType() != HitResult.Type.MISS) continue;
				return point;
			}
		}
		return null;
	}

	private static boolean free(ServerLevel level, BlockPos pos) {
		// isLoaded comes first so the short-circuit skips block and fluid reads at unloaded
		// positions.
		return level.isLoaded(pos) && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
				&& level.getFluidState(pos).isEmpty();
	}

	private void sendMarks(ServerLevel level, long now) {
		// Example: a range bonus of 8 gives a 24-block scan radius around the drone.
		int radius = 16 + ChipEffects.rangeBonus(companion.activeChips());
		BlockPos center = companion.blockPosition();
		boolean oresOnly = ChipEffects.has(companion.activeChips(), ChipKinds.ORE_FILTER);
		oreScan.step(level, center, radius, now);
		// With the ore filter chip active, the hostile scan is skipped and only ore candidates can
		// become marks.
		List<ScoutMarkSet.Candidate> hostiles = oresOnly ? List.of() : ScoutScanner.hostiles(level, center, radius);
		List<Payloads.Mark> marks = ScoutMarkSet.build(hostiles, oreScan.candidates(center, radius), radius);
		boolean heardOre = marks.stream().anyMatch(m -> m.kind() == 0);
		if (heardOre) ChatterService.say(companion, ChatterEvent.ORE_FOUND);
		// Send one empty batch after a non-empty one, then stay quiet until there is something to show.
		if (marks.isEmpty() && lastBatchEmpty) return;
		lastBatchEmpty = marks.isEmpty();
		// Send the marks to the owner, if present and not a fake player.
		MarkRouting.recipient(companion.ownerId(), level.players(), Entity::getUUID,
						p -> !Services.ENTITIES.isFakePlayer(p))
				.ifPresent(p -> Services.NETWORK.sendToPlayer(p,
						new Payloads.ScoutMarks(marks, 40)));
	}
}
