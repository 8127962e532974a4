package za.co.weldedor.nerocompanion.mining;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.types.MiningBotEntity;
import za.co.weldedor.nerocompanion.network.Feedbacks;
import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Miner-drill area selection: two sneak-use clicks on blocks with the same bot
 * pick the corners (see {@link CornerPicks}) and start a {@link MineJob}.
 */
public final class MiningCorners {

    /**
     * One static store for all players, keyed by player UUID. Pending picks last until they are
     * cleared or completed, forget is called, or the server stops.
     */
    static final CornerPicks PICKS = new CornerPicks();

    public static void forget(UUID owner) {
        // Drops only this player's pending corner, if there is one.
        PICKS.clear(owner);
    }

    public static void serverStopped() {
        // The static store outlives a single server run in the same JVM, so it is emptied when the
        // server stops.
        PICKS.clearAll();
    }

    private MiningCorners() {
    }

    /**
     * Handles a sneak block-use: records the first corner, or on the second
     * corner sets the bot to mine mode and assigns the area job.
     */
    public static InteractionResult onSneakUse(ServerPlayer player, ServerLevel level,
                                               BlockPos pos, Direction face, ItemStack remote) {
        // Containers keep their normal block use.
        if (level.getBlockEntity(pos) instanceof Container) {
            // PASS lets the container open normally. Any pending pick is left untouched.
            return InteractionResult.PASS;
        }
        // Pass the pending bot so the focus pick can prefer it.
        UUID pendingBot = PICKS.pendingFor(player.getUUID())
                .map(CornerPicks.Pending::botId).orElse(null);
        // pendingBot is null when the player has no pending pick.
        Optional<CompanionEntity> picked = BotFocus.pick(
                player, level, pos, List.of(MiningBotEntity.class), pendingBot);
        if (picked.isEmpty()) {
            // No bot claims this block: any pending selection is abandoned.
            PICKS.clear(player.getUUID());
            player.sendSystemMessage(
                    Component.translatable("message.nerocompanion.mine.no_bot"), true);
            return InteractionResult.PASS;
        }
        CompanionEntity bot = picked.get();
        ResourceLocation dimension = level.dimension().location();
        // The game time is passed to CornerPicks along with the bot and dimension. CornerPicks
        // decides when two clicks complete a pick.
        CornerPicks.Pick pick = PICKS.pick(player.getUUID(), bot.getUUID(),
                dimension, pos, level.getGameTime());
        // The first corner still consumes the click with SUCCESS_SERVER.
        if (!pick.completed()) {
            player.sendSystemMessage(Component.translatable(
                    "message.nerocompanion.mine.corner_one", bot.getDisplayName()), true);
            return InteractionResult.SUCCESS_SERVER;
        }

        // If a completed pick carries no first corner, this falls back to a single-block area at
        // the clicked position.
        BlockPos first = pick.first().orElse(pos);
        // The configured size is clamped before it is used as the area's edge limit.
        int edge = MineArea.clampEdge(NeroCompanionConfig.miningMaxJobSize());
        MineArea area = MineArea.of(first, pos, edge);

        // Switch mode before assigning the job so a refused mode leaves no job behind.
        Payloads.Feedback result = bot.trySetMode(CompanionMode.MINE, player, false);
        // A refused mode sends the refusal to the player and still consumes the click. No job is
        // set.
        if (!result.ok()) {
            player.sendSystemMessage(Feedbacks.component(result), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        bot.setJob(MineJob.start(dimension, area));
        if (bot instanceof MiningBotEntity miner) {
            // Only MiningBotEntity has a crack to reset. Other companion types just get the job.
            miner.clearCrack(); // the new job starts without a stale crack
        }

        // Tell the player whether the area was clamped to the edge limit.
        String key = MineArea.wouldClamp(first, pos, edge)
                ? "message.nerocompanion.mine.area_clamped"
                : "message.nerocompanion.mine.area_set";
        // The sizes come from the clamped area, so they match the job that was actually assigned.
        player.sendSystemMessage(Component.translatable(key,
                bot.getDisplayName(), area.sizeX(), area.sizeY(), area.sizeZ(), edge), true);
        return InteractionResult.SUCCESS_SERVER;
    }

}
