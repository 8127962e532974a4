package za.co.weldedor.nerocompanion.ai.pet;

import java.util.Optional;

import za.co.weldedor.nerocompanion.entity.HomePos;

/**
 * Lets {@link PetNapGoal} remember the charging pad a pet last napped on, so it can
 * retreat to it when its home is not a usable pad.
 */
public interface NapPadMemory {

    /** The last charging pad this pet napped on, if any. */
    Optional<HomePos> lastNapPad();
}
