package za.co.weldedor.nerocompanion.ai.carry;

import java.util.EnumSet;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.carry.ContainerBinding;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.item.RemoteBlockActions;

/**
 * Registers the carry work goal and the sneak-use container binding action.
 */
public final class CarryWork {

    /** The fetch-and-haul work used in CARRY mode. */
    public static final Identifier CARRY_HAUL = Identifier.fromNamespaceAndPath("nerocompanion", "carry_haul");

    private static boolean registered;

    private CarryWork() {
    }

    /**
     * Synchronized so two callers cannot both register.
     */
    public static synchronized void register() {
        // Registers once; an id that is already present is left alone.
        if (registered || WorkGoals.get(CARRY_HAUL).isPresent()) {
            registered = true;
            return;
        }
        registered = true;
        WorkGoals.register(CARRY_HAUL, WorkGoalFactory.of(
                EnumSet.of(CompanionMode.CARRY), CarryGoal::new));
        // Sneak-use on a container binds it.
        RemoteBlockActions.register(ContainerBinding::onSneakUse);
    }
}
