/*
 * attach passes the untyped mod bus straight to EntityRegistrationSupport. isFakePlayer adds no
 * Forge-specific check and returns the shared EntityPlatform.notTheListedPlayer result.
 */
package za.co.weldedor.nerocompanion.forge;

import net.minecraft.world.entity.player.Player;

import za.co.weldedor.nerocompanion.platform.EntityPlatform;
import za.co.weldedor.nerolandcore.entity.EntityRegistrationSupport;

/** Forge {@link EntityPlatform}, over {@code EntityRegistrationSupport}. */
public final class ForgeEntityPlatform implements EntityPlatform {

    @Override
    public void attach(Object modBus) {
        EntityRegistrationSupport.attach(modBus);
    }

    @Override
    public boolean isFakePlayer(Player player) {
        return EntityPlatform.notTheListedPlayer(player);
    }
}
