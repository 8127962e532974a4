package za.co.weldedor.nerocompanion.ai.combat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Server-side guard glue: resolves the leash anchor (follow-owner or
 * stay-anchor), folds chip range via {@link ChipEffects}, runs the target scan
 * that the two combat goals share, and keeps the per-bot give-up ledger.
 */
public final class GuardArea {

	/**
	 * bot → (candidate entity id → game time until which it is ignored). Weak keys
	 * so despawned bots release their ledger; the ledger is not persisted.
	 */
	private static final Map<CompanionEntity, Map<Integer, Long>> IGNORED = new WeakHashMap<>();

	private GuardArea() {}

	/** The leash anchor the bot defends around, or null when it can't guard right now. */
	@Nullable
	public static Vec3 anchor(CompanionEntity bot) {
		if (bot.effectiveMode() == CompanionMode.STAY) return bot.stayAnchor();
		ServerPlayer owner = bot.owner();
		// An owner who is missing or in another level gives no anchor, so a following bot does not
		// guard.
		return owner != null && owner.level() == bot.level() ? owner.position() : null;
	}

	public static int rangeBonus(CompanionEntity bot) {
		return ChipEffects.rangeBonus(bot.activeChips());
	}

	/** Both the bot and the target sit inside the leash. */
	public static boolean withinLeash(CompanionEntity bot, Entity target) {
		Vec3 anchor = anchor(bot);
		if (anchor == null) return false;
		int bonus = rangeBonus(bot);
		// Both the bot and the target must be inside the leash. If the bot itself has drifted out,
		// a target near the anchor is still rejected.
		return GuardRules.withinLeash(bot.position().distanceToSqr(anchor), bonus)
				&& GuardRules.withinLeash(target.position().distanceToSqr(anchor), bonus);
	}

	/**
	 * Bench a target after a give-up so {@link #findTarget} doesn't immediately
	 * re-select it for {@link GuardRules#IGNORE_TICKS}. Other threats are still
	 * picked on the next scan.
	 */
	public static void giveUp(CompanionEntity bot, Entity target) {
		long until = bot.level().getGameTime() + GuardRules.IGNORE_TICKS;
		IGNORED.computeIfAbsent(bot, key -> new HashMap<>()).put(target.getId(), until);
	}

	private static boolean ignored(CompanionEntity bot, Entity entity, long now) {
		Map<Integer, Long> map = IGNORED.get(bot);
		if (map == null) return false;
		// Expired entries are removed on every lookup, so the ledger of a long-lived bot stays
		// small.
		map.values().removeIf(until -> until <= now);
		Long until = map.get(entity.getId());
		return until != null && until > now;
	}

	/**
	 * Whether {@code entity} last hurt, or is currently targeting, {@code owner} or
	 * {@code bot} — the aggressor exemption from the guard radius.
	 */
	private static boolean aggressor(LivingEntity entity, ServerPlayer owner, CompanionEntity bot) {
		// Being hurt by the entity, or being its current target, counts. Either the owner or the
		// bot qualifies.
		if (entity == owner.getLastHurtByMob() || entity == bot.getLastHurtByMob()) return true;
		if (entity instanceof Mob mob) {
			LivingEntity target = mob.getTarget();
			return target == owner || target == bot;
		}
		return false;
	}

	/**
	 * Scan the leash box for the best engageable target, or null. Shared by both
	 * combat goals.
	 */
	@Nullable
	public static LivingEntity findTarget(CompanionEntity bot) {
		ServerPlayer owner = bot.owner();
		Vec3 anchor = anchor(bot);
		// The owner is needed for the aggressor test. A STAY bot whose owner is absent or in
		// another level therefore finds nothing.
		if (owner == null || owner.level() != bot.level() || anchor == null) return null;
		int bonus = rangeBonus(bot);
		double radius = GuardRules.guardRadius(bonus);
		double radiusSq = radius * radius;
		double leash = GuardRules.leashRadius(bonus);
		double leashSq = leash * leash;
		// This is a cube of half-side leash. The distance filter below trims it to a sphere. With
		// no bonus the leash is 20, so the cube is 40 blocks wide.
		AABB box = new AABB(
				anchor.x - leash, anchor.y - leash, anchor.z - leash,
				anchor.x + leash, anchor.y + leash, anchor.z + leash);
		long now = bot.level().getGameTime();
		List<LivingEntity> seen = bot.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != bot
				&& e != owner && e.isAlive() && !e.isSpectator() && !e.isInLava()
				&& e.position().distanceToSqr(anchor) <= leashSq);
		List<GuardRules.Candidate<LivingEntity>> candidates = new ArrayList<>(seen.size());
		for (LivingEntity entity : seen) {
			// A benched entity is skipped even if it is an aggressor.
			if (ignored(bot, entity, now)) continue;
			GuardRules.Kind kind = GuardRules.kindOf(
					entity instanceof Enemy, entity instanceof NeutralMob, entity instanceof Player);
			// The guard radius is measured from the anchor, but the ranking distance is measured
			// from the bot.
			boolean inRadius = entity.position().distanceToSqr(anchor) <= radiusSq;
			candidates.add(new GuardRules.Candidate<>(entity, kind, aggressor(entity, owner, bot), inRadius,
					bot.distanceToSqr(entity)));
		}
		return GuardRules.select(candidates, candidate -> OwnerAuthority.mayAttack(bot, candidate)).orElse(null);
	}
}
