// Stand-in for a sibling mod's API: CompanionPetHooks (za.co.weldedor.nerocreatures.compat): what NeroCreatures tells
// a companion mod about tamed creatures. Written from the project's calls.
package za.co.weldedor.nerocreatures.compat;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

public interface CompanionPetHooks {

    void onPetTamed(TamableAnimal pet, Player owner);

    void onPetCommandChanged(TamableAnimal pet, String command);

    void onPetReleased(TamableAnimal pet);

    /** Whether the companion mod takes over the creature's idle behaviour. */
    boolean overridesIdleBehaviour(TamableAnimal pet);
}
