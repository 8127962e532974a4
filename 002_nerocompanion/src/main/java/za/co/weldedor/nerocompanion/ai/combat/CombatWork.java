package za.co.weldedor.nerocompanion.ai.combat;

import java.util.EnumSet;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Registers the Guard target and melee goals for the modes it owns — GUARD
 * (follow + defend) and STAY (hold position + defend). Registration is skipped
 * for any id that is already present.
 */
public final class CombatWork {

	public static final Identifier GUARD_TARGET = Identifier.fromNamespaceAndPath("nerocompanion", "guard_target");
	public static final Identifier GUARD_MELEE = Identifier.fromNamespaceAndPath("nerocompanion", "guard_melee");

	private CombatWork() {}

	public static void register() {
		// Both goals get the same mode set, so acquiring and striking are always active together.
		EnumSet<CompanionMode> modes = EnumSet.of(CompanionMode.GUARD, CompanionMode.STAY);
		// Skip ids that are already present, so calling register again is harmless and an earlier
		// registration is kept.
		if (WorkGoals.get(GUARD_TARGET).isEmpty()) {
			WorkGoals.register(GUARD_TARGET, WorkGoalFactory.of(modes, true, GuardTargetGoal::new));
		}
		if (WorkGoals.get(GUARD_MELEE).isEmpty()) {
			WorkGoals.register(GUARD_MELEE, WorkGoalFactory.of(modes, GuardMeleeGoal::new));
		}
	}
}
