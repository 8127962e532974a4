package za.co.weldedor.nerocompanion.item;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;

/**
 * A spawn egg for one companion type: using it on a block deploys a freshly rolled companion
 * through {@link CompanionDeployer}, owned by the user.
 */
public class CompanionSpawnEggItem extends Item {
    private final Identifier typeId;

    public CompanionSpawnEggItem(Properties properties, Identifier typeId) {
        super(properties);
        this.typeId = typeId;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client returns SUCCESS without doing anything. The deploy happens only on the
        // server, and only for a real ServerPlayer.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        // Owner is the player who used the egg.
        CompanionRecord record = CompanionDeployer.freshRecord(level, typeId, player);
        CompanionEntity entity = CompanionDeployer.deploy(level, player, CompanionDeployer.spawnPos(context), record, false);
        ItemStack held = context.getItemInHand();
        // The egg is spent only when the deploy succeeds and the player is not in creative. A
        // refused deploy keeps the egg but still returns SUCCESS_SERVER.
        if (entity != null && !player.getAbilities().instabuild) {
            held.shrink(1);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
