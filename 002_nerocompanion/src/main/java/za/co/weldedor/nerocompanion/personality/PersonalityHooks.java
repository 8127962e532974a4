package za.co.weldedor.nerocompanion.personality;

import java.util.List;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * The personality seams. The defaults are inert — every method passes, every list is empty —
 * and add-ons install a replacement through {@link #set}.
 */
public interface PersonalityHooks {

    /** The default: does nothing. */
    PersonalityHooks NONE = new PersonalityHooks() {};

    /** Called on the companion's tick. */
    default void onTick(CompanionEntity companion) {}

    /** Owner pet interaction. Return a result other than PASS to consume the click. */
    default InteractionResult onPetted(CompanionEntity companion, Player owner) {
        // PASS leaves the click to the companion's other handling.
        return InteractionResult.PASS;
    }

    /** A companion job completed. */
    default void onJobDone(CompanionEntity companion) {}

    /** Extra idle {@link Goal}s for this companion. Default: none. */
    default List<Goal> idleGoals(CompanionEntity companion) {
        return List.of();
    }

    static PersonalityHooks get() {
        // A volatile read always sees the most recently installed hooks without locking.
        return Holder.current;
    }

    /** Install the add-on's hooks. A {@code null} parameter means "clear back to {@link #NONE}". */
    static void set(PersonalityHooks hooks) {
        // Mapping null to NONE means get never returns null.
        Holder.current = hooks == null ? NONE : hooks;
    }

    /** Holds the installed hooks. */
    final class Holder {
        /**
         * Interface fields are implicitly static final, so the reassignable reference lives in
         * this nested class.
         */
        private static volatile PersonalityHooks current = PersonalityHooks.NONE;

        private Holder() {}
    }
}
