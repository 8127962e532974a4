package za.co.weldedor.nerocompanion.neoforge;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;

import za.co.weldedor.nerocompanion.platform.EntityPlatform;
import za.co.weldedor.nerolandcore.entity.EntityRegistrationSupport;

/**
 * NeoForge entity wiring, seen through the platform seam: entity registration is attached through
 * {@link EntityRegistrationSupport#attach}, and fake players are recognised by NeoForge's {@code FakePlayer} class.
 */
public final class NeoForgeEntityPlatform implements EntityPlatform {

    @Override
    public void attach(Object modBus) {
        EntityRegistrationSupport.attach(modBus);
    }

    @Override
    public boolean isFakePlayer(Player player) {
        // Either test alone is enough to treat the player as fake.
        return player instanceof FakePlayer
                || EntityPlatform.notTheListedPlayer(player);
    }
}
