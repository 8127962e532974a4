package za.co.weldedor.nerocompanion.ai.combat;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;
import za.co.weldedor.nerocompanion.personality.ChatterService;

/**
 * The Guard "identify" half: each scan interval, find the best engageable target
 * inside the leash via {@link GuardArea#findTarget} and set it onto the bot;
 * {@link GuardMeleeGoal} then closes and swings. Acquisition and continuation
 * checks override {@link TargetGoal}'s own.
 */
public final class GuardTargetGoal extends TargetGoal {

	private final CompanionEntity bot;
	private int nextScan;
	private int nextRecheck;

	public GuardTargetGoal(CompanionEntity bot, CompanionType type) {
		// false is TargetGoal's must-see flag, so no line-of-sight requirement comes from the
		// parent.
		super(bot, false);
		this.bot = bot;
		// TARGET only, so GuardMeleeGoal can hold MOVE and LOOK at the same time.
		this.setFlags(EnumSet.of(Goal.Flag.TARGET));
	}

	@Override
	public boolean canUse() {
		if (bot.tickCount < nextScan) return false;
		// No attack damage → no acquisition; scan less often.
		if (bot.typeDef() != null && bot.typeDef().attackDamage() <= 0.0D) {
			// With zero damage the next scan waits four intervals: 40 ticks instead of 10.
			nextScan = bot.tickCount + GuardRules.SCAN_INTERVAL * 4;
			return false;
		}
		nextScan = bot.tickCount + GuardRules.SCAN_INTERVAL;
		LivingEntity found = GuardArea.findTarget(bot);
		if (found == null) return false;
		this.targetMob = found;
		return true;
	}

	@Override
	public void start() {
		bot.setTarget(this.targetMob);
		nextRecheck = bot.tickCount + GuardRules.SCAN_INTERVAL;
		super.start();
		// The working flag stays set for as long as a target is held. stop() clears it.
		bot.setWorking(true);
		// Only the acquisition edge chatters.
		ChatterService.say(bot, ChatterEvent.THREAT_SPOTTED);
	}

	@Override
	public boolean canContinueToUse() {
		LivingEntity target = bot.getTarget();
		if (target == null || !target.isAlive() || target.isRemoved()) return false;
		// Leaving the leash ends the goal. stop() then clears the target, and the scan picks
		// again.
		if (!GuardArea.withinLeash(bot, target)) return false; // beyond leash: release to the scan
		if (bot.tickCount >= nextRecheck) {
			nextRecheck = bot.tickCount + GuardRules.SCAN_INTERVAL;
			// Periodic owner-protection re-check; a denied target drops the lock.
			if (OwnerAuthority.mayAttack(bot, target).denied()) return false;
		}
		return true;
	}

	@Override
	public void stop() {
		// super.stop() clears the bot's target.
		super.stop();
		bot.setWorking(false);
		// After a release, wait one scan interval before acquiring again.
		nextScan = bot.tickCount + GuardRules.SCAN_INTERVAL;
	}
}
