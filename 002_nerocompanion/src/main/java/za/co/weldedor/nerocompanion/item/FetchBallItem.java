/*
 * Throwing: on the server each use spawns one ball entity built from a one-count copy of the held
 * stack, and takes a ball from the stack unless the player builds instantly.
 */
package za.co.weldedor.nerocompanion.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerocompanion.fetch.FetchBallEntity;

/** The fetch ball: using it throws one ball along the player's look, for a pet to bring back. */
public class FetchBallItem extends Item {

    public FetchBallItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            // copyWithCount(1) gives the ball entity its own single item, separate from the held
            // stack.
            server.addFreshEntity(FetchBallEntity.thrown(server, player, held.copyWithCount(1)));
            // Creative-style instant building keeps the stack whole.
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
        }
        // Success on both sides, though only the server spawns the ball.
        return InteractionResult.SUCCESS;
    }
}
