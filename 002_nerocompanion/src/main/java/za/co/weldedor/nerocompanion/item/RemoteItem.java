package za.co.weldedor.nerocompanion.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerocompanion.ClientBridge;

/**
 * The companion remote. Held in use it reports how long to the client, which opens the radial; a short press is
 * a tap that opens the companion under the crosshair. Sneak-use on a block offers the block to
 * {@link RemoteBlockActions} (mining corners, container binding).
 */
public class RemoteItem extends Item {

    /** Presses shorter than this are taps. */
    private static final int TAP_TICKS = 4;

    /** The remote stays in use as long as it is held. */
    private static final int USE_DURATION = 72000;

    /**
     * Made with the item's properties. All behaviour comes from the overrides below.
     */
    public RemoteItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Only a sneak-use on a block is handled here. PASS otherwise lets the click fall through
        // to use(), which starts the hold.
        if (player == null || !player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        // The client claims the click with SUCCESS but acts on nothing. Only the server dispatches
        // to the block actions.
        if (!(context.getLevel() instanceof ServerLevel level) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        return RemoteBlockActions.dispatch(sp, level, context.getClickedPos(), context.getClickedFace(),
                context.getItemInHand());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Keeping the item in use is what drives onUseTick and releaseUsing.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.isClientSide()) {
            // Ticks held so far: with 71990 ticks remaining, 10 ticks have passed.
            ClientBridge.get().remoteHeld(USE_DURATION - remainingUseDuration);
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // A release after 0 to 3 ticks is a tap. At 4 ticks or more the release does nothing here.
        if (level.isClientSide() && USE_DURATION - timeLeft < TAP_TICKS) {
            ClientBridge.get().remoteTap();
        }
        return true;
    }
}
