// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): a player's game mode and the two ways
// a right click uses an item: in the air, and on a block face (the block first, then the item).
// Written from the project's calls.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {

    private final ServerPlayer player;
    private GameType mode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return mode;
    }

    void setGameModeForPlayer(GameType mode) {
        this.mode = mode;
    }

    /** Right click in the air with the item in {@code hand}. */
    public InteractionResult useItem(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        if (mode == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.use(level, user, hand);
    }

    /** Right click on a block face: the block's own use (unless sneaking with an item), then the item's. */
    public InteractionResult useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        if (mode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        BlockState state = level.getBlockState(hit.getBlockPos());
        // Only the main hand counts here; Minecraft also bypasses when only the off-hand holds an
        // item.
        boolean bypass = user.isSecondaryUseActive() && !user.getMainHandItem().isEmpty();
        if (!bypass) {
            InteractionResult result = state.useItemOn(stack, level, user, hand, hit);
            if (result.consumesAction()) {
                return result;
            }
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, user, hit);
                if (empty.consumesAction()) {
                    return empty;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.useOn(new UseOnContext(user, hand, hit));
    }
}
