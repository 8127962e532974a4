package za.co.weldedor.nerocompanion.mining;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.types.MiningBotEntity;
import za.co.weldedor.nerocompanion.network.Feedbacks;

/** The sneak-use corner-picking gesture; the picker state itself lives in {@link CornerPicks}. */
public final class MiningCorners {

    private MiningCorners() {
    }

    /** One picker shared by every player on the server. */
    static final CornerPicks PICKS = new CornerPicks();

    /** Drop a player's pending corner. */
    public static void forget(java.util.UUID owner) {
        PICKS.clear(owner);
    }

    /** A server stopped: pending corners belong to the dead server, not the next integrated one. */
    public static void serverStopped() {
        PICKS.clearAll();
    }

    /**
     * The sneak-use-on-a-block gesture. The first corner is remembered and the second completes the box; the box is
     * clamped to the configured size, the picked bot is switched to mine mode, and the player is told the result.
     */
    public static InteractionResult onSneakUse(ServerPlayer player, ServerLevel level, BlockPos pos,
                                               Direction face, ItemStack remote) {
        // Checked before any picking, so using a container never records or drops a corner.
        if (level.getBlockEntity(pos) instanceof Container) {
            return InteractionResult.PASS; // containers keep their normal use
        }
        // The bot of a pending first corner, or null when there is none, goes into the pick.
        var pending = PICKS.pendingFor(player.getUUID()).map(CornerPicks.Pending::botId).orElse(null);
        var pick = BotFocus.pick(player, level, pos,
                List.of(MiningBotEntity.class), pending);
        if (pick.isEmpty()) {
            // With no bot the pending corner is dropped, so the next use starts a new box. PASS
            // keeps the block's normal use.
            PICKS.clear(player.getUUID());
            player.sendSystemMessage(Component.translatable("message.nerocompanion.mine.no_bot"), true);
            return InteractionResult.PASS;
        }
        var bot = pick.get();
        Identifier dimension = level.dimension().identifier();
        var result = PICKS.pick(player.getUUID(), bot.getUUID(), dimension, pos, level.getGameTime());
        if (!result.completed()) {
            player.sendSystemMessage(Component.translatable("message.nerocompanion.mine.corner_one",
                    bot.getDisplayName()), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        // When no first corner comes back, the box collapses to the clicked block.
        BlockPos start = result.first().orElse(pos);
        int edge = MineArea.clampEdge(NeroCompanionConfig.miningMaxJobSize());
        MineArea area = MineArea.of(start, pos, edge);
        // The mode switch is tried before the job is set, so a refused switch leaves the bot's job
        // untouched.
        var mode = bot.trySetMode(CompanionMode.MINE, player, false);
        if (!mode.ok()) {
            player.sendSystemMessage(Feedbacks.component(mode), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        bot.setJob(MineJob.start(dimension, area));
        if (bot instanceof MiningBotEntity miner) {
            miner.clearCrack(); // a crack accumulated outside mine mode must not start half-set
        }
        // Uses the same start, pos and edge as the area, so the message matches the box that was
        // set.
        String key = MineArea.wouldClamp(start, pos, edge)
                ? "message.nerocompanion.mine.area_clamped" : "message.nerocompanion.mine.area_set";
        player.sendSystemMessage(Component.translatable(key, bot.getDisplayName(),
                area.sizeX(), area.sizeY(), area.sizeZ(), edge), true);
        return InteractionResult.SUCCESS_SERVER;
    }
}
