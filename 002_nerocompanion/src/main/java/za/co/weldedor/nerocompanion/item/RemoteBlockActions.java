package za.co.weldedor.nerocompanion.item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

/**
 * Registry of handlers offered a sneak-use of the remote on a block.
 *
 * <p>{@code dispatch} stays callable with no handlers registered and then simply passes.
 *
 * <p><b>Consume means consume.</b> A handler returning anything but {@link InteractionResult#PASS}
 * ends the gesture: first match wins, in registration order.
 */
public final class RemoteBlockActions {
    /**
     * Copy-on-write means a dispatch walks a snapshot, so registering during a dispatch never
     * disturbs the loop in progress.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private RemoteBlockActions() {
    }

    /** Register a handler; {@code null} is rejected. */
    public static void register(Handler handler) {
        // Duplicates are not checked. A handler registered twice is offered the gesture twice if
        // it passes the first time.
        if (handler == null) throw new IllegalArgumentException("handler is required");
        HANDLERS.add(handler);
    }

    /**
     * Offer a sneak-use on a block to the handlers, in order. First non-PASS wins; PASS when nobody
     * took it, and every time no handler is registered.
     */
    public static InteractionResult dispatch(
            ServerPlayer player, ServerLevel level, BlockPos target, Direction face, ItemStack remote) {
        for (Handler handler : HANDLERS) {
            InteractionResult result = handler.onSneakUse(player, level, target, face, remote);
            // FAIL and every other non-PASS result also end the gesture.
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    }

    /**
     * One answer to "you sneak-used {@code target} with {@code remote} — did you take it?";
     * {@link InteractionResult#PASS} declines.
     */
    @FunctionalInterface
    public interface Handler {
        InteractionResult onSneakUse(ServerPlayer player, ServerLevel level, BlockPos target, Direction face, ItemStack remote);
    }
}
