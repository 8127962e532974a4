// Stand-in for Minecraft's MultiPlayerGameMode (net.minecraft.client.multiplayer): the client's actions as the
// player, each sent to the server (here: done on the integrated server's player at once). Using an item also runs
// its client half first, on the client level and player, as the game's client does. Written from the project's
// calls (and the actions a run takes as the player).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {

    /** Right click in the air with the item in {@code hand}: the item's client half, then the server's. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        LocalPlayer local = (LocalPlayer) player;
        ServerPlayer server = local.serverPlayer();
        if (server.isSpectator()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = local.getItemInHand(hand);
        // This client half runs even while the item is on cooldown; Minecraft's client returns
        // PASS then.
        InteractionResult result = stack.isEmpty() ? InteractionResult.PASS : stack.use(local.level(), local, hand);
        server.gameMode.useItem(server, server.level(), server.getItemInHand(hand), hand);
        return result;
    }

    /** Right click on a block face; done by the server (the client's own prediction is left out). */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer server = player.serverPlayer();
        return server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hit);
    }

    /** Lets go of the item in use: on the client (the item hears how long it was held) and on the server. */
    public void releaseUsingItem(Player player) {
        LocalPlayer local = (LocalPlayer) player;
        local.releaseUsingItem();
        local.serverPlayer().releaseUsingItem();
    }
}
