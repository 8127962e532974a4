package za.co.weldedor.nerocompanion.ai.carry;

import java.util.EnumSet;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.carry.ContainerBinding;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.item.RemoteBlockActions;

/**
 * Registers the carry companion's autonomous {@link CarryGoal} under {@code nerocompanion:carry_haul}
 * and the container binding as a remote block action ({@link RemoteBlockActions}).
 */
public final class CarryWork {

    public static final ResourceLocation CARRY_HAUL =
            ResourceLocation.fromNamespaceAndPath("nerocompanion", "carry_haul");

    /**
     * Read and written only inside the synchronized register.
     */
    private static boolean registered;

    private CarryWork() {}

    /** Idempotent: registers only once, and never over an existing {@code carry_haul} entry. */
    public static synchronized void register() {
        // When another registrar already owns carry_haul, the remote block action is not
        // registered either. The flag is still set, so later calls return at once.
        if (registered || WorkGoals.get(CARRY_HAUL).isPresent()) {
            registered = true;
            return;
        }
        registered = true;
        WorkGoals.register(CARRY_HAUL,
                WorkGoalFactory.of(EnumSet.of(CompanionMode.CARRY), CarryGoal::new));
        RemoteBlockActions.register(ContainerBinding::onSneakUse);
    }
}
