package za.co.weldedor.nerocompanion.ai.combat;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.energy.CompanionEnergy;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;
import za.co.weldedor.nerocompanion.personality.ChatterService;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.registry.ModSounds;

/**
 * The Guard "strike": once a target exists (set by {@link GuardTargetGoal}),
 * validate, close on it, and swing on cooldown — paying a per-hit FE cost gated
 * by the energy reserve. With no attack damage the goal does not run. Swings go
 * through {@code hurtServer} on {@code damageSources().mobAttack}.
 */
public final class GuardMeleeGoal extends Goal {

	/** Ticks between path re-evaluations while closing on the target. */
	private static final int REPATH_TICKS = 10;

	private final CompanionEntity bot;
	private final ChaseProgress progress = new ChaseProgress();
	private int repathIn;
	private int cooldown;

	public GuardMeleeGoal(CompanionEntity bot, CompanionType type) {
		this.bot = bot;
		// There is no TARGET flag, so this runs alongside GuardTargetGoal, which owns target
		// selection.
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	/** The bot's target is still something the guard may engage right now. */
	private boolean engageable(LivingEntity target) {
		return target != null && target.isAlive() && !target.isRemoved()
				&& target.level() == bot.level() && !target.isInLava()
				&& GuardArea.withinLeash(bot, target);
	}

	/**
	 * The effective per-hit damage: the type's base attack scaled by the melee
	 * tier. Zero when the bot has no type or no attack, which {@link #canUse}
	 * treats as "can't melee right now".
	 */
	private float damage() {
		CompanionType type = bot.typeDef();
		double base = type == null ? 0.0D : type.attackDamage();
		return GuardRules.damage(base, GuardRules.meleeTier());
	}

	@Override
	public boolean canUse() {
		if (damage() <= 0.0F) return false;
		return engageable(bot.getTarget());
	}

	@Override
	public boolean canContinueToUse() {
		return engageable(bot.getTarget());
	}

	@Override
	public void start() {
		this.repathIn = 0;
		this.progress.reset();
	}

	@Override
	public void stop() {
		this.bot.getNavigation().stop();
		LivingEntity target = bot.getTarget();
		// A still-engageable target is kept so the strike can resume. Only an invalid target is
		// cleared.
		if (target != null && !engageable(target)) bot.setTarget(null);
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		LivingEntity target = bot.getTarget();
		if (target == null) return;
		bot.getLookControl().setLookAt(target, 30.0F, 30.0F);
		// Example: bot width 0.6 and target width 0.6 give 1.2 + 0.3 = 1.5 blocks of reach, or
		// 2.25 squared.
		double reach = bot.getBbWidth() * 2.0D + target.getBbWidth() * 0.5D;
		double distanceSq = bot.distanceToSqr(target);
		if (distanceSq > reach * reach) {
			// Out of reach: give up once closing range has stalled for too long.
			if (this.progress.update(distanceSq)) {
				GuardArea.giveUp(bot, target);
				bot.setTarget(null);
				bot.getNavigation().stop();
				return;
			}
			// repathIn starts at 0, so the first out-of-reach tick paths at once.
			if (--this.repathIn <= 0) {
				this.repathIn = adjustedTickDelay(REPATH_TICKS);
				bot.getNavigation().moveTo(target, 1.2D);
			}
		}
		// The cooldown keeps counting down during the chase, so a swing is ready on arrival.
		if (cooldown > 0) {
			cooldown--;
			return;
		}
		if (distanceSq <= reach * reach) strike(target);
	}

	private void strike(LivingEntity target) {
		if (!(bot.level() instanceof ServerLevel server)) return;
		// Fresh owner-protection gate at the moment of impact.
		if (OwnerAuthority.mayAttack(bot, target).denied()) {
			bot.setTarget(null);
			return;
		}
		float damage = damage();
		if (damage <= 0.0F) return;
		CompanionEnergy energy = bot.energy();
		// The pre-check keeps the reserve floor intact. tryPay still has the final say on the
		// actual balance.
		if (!GuardRules.canAffordHit(energy.stored(), energy.capacity())) return;
		if (!energy.tryPay(GuardRules.FE_PER_HIT)) return;
		cooldown = GuardRules.cooldownTicks(GuardRules.meleeTier());
		// A landed swing resets stall tracking. Stepping back out of reach after a hit starts a
		// fresh count.
		progress.reset();
		server.broadcastEntityEvent(bot, (byte) 4);
		server.playSound(null, bot.getX(), bot.getY(), bot.getZ(), ModSounds.COMBAT_LUNGE.get(), SoundSource.NEUTRAL,
				0.7F, ModSounds.pitch(bot.getRandom()));
		boolean hurt = target.hurtServer(server, bot.damageSources().mobAttack(bot), damage);
		// Only a confirmed kill counts as a finished job and triggers chatter.
		if (hurt && !target.isAlive()) {
			bot.jobDone(CompanionProgress.Work.GUARD);
			ChatterService.say(bot, ChatterEvent.TARGET_DOWN);
			bot.setTarget(null);
		}
	}
}
