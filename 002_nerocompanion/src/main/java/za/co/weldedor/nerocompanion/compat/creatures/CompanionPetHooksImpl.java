package za.co.weldedor.nerocompanion.compat.creatures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import za.co.weldedor.nerocompanion.progression.CompanionMilestones;
import za.co.weldedor.nerocreatures.compat.CompanionPetHooks;

/**
 * Implementation of nerocreatures' {@code CompanionPetHooks}: forwards taming, command
 * changes and releases into {@link CreaturePets}.
 */
public final class CompanionPetHooksImpl implements CompanionPetHooks {

    @Override
    public void onPetTamed(TamableAnimal pet, Player owner) {
        // Client-side calls are ignored, so the registry holds only pets seen on a server level.
        if (pet == null || owner == null || !(pet.level() instanceof ServerLevel)) return;
        // The species is stored as the entity type's registry key in namespace:path form.
        CreaturePets.tamed(owner.getUUID(), pet.getUUID(), EntityType.getKey(pet.getType()).toString());
        // The adoption milestone is ours to grant.
        if (owner instanceof ServerPlayer serverOwner) {
            // The pet is already recorded above, so a failing milestone leaves the registration in
            // place.
            try {
                CompanionMilestones.recordPetAdopted(serverOwner);
            } catch (RuntimeException nonFatal) {
                // Progression must never break taming.
            }
        }
    }

    @Override
    public void onPetCommandChanged(TamableAnimal pet, String command) {
        if (pet == null || !(pet.level() instanceof ServerLevel)) return;
        // Command validation happens in CreaturePets.command, which drops unknown pets and
        // commands.
        CreaturePets.command(pet.getUUID(), command);
    }

    @Override
    public void onPetReleased(TamableAnimal pet) {
        if (pet == null || !(pet.level() instanceof ServerLevel)) return;
        CreaturePets.released(pet.getUUID());
    }

    @Override
    public boolean overridesIdleBehaviour(TamableAnimal pet) {
        // Our companions never take over a tamed creature's idle behaviour.
        return false;
    }
}
