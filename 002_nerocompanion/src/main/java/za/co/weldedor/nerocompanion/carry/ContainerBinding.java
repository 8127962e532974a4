package za.co.weldedor.nerocompanion.carry;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.entity.types.CarryBotEntity;
import za.co.weldedor.nerocompanion.entity.types.MiningBotEntity;
import za.co.weldedor.nerocompanion.mining.BotFocus;

/**
 * Binds a carry or mining bot to a container by sneak-using the block. Using the
 * container the bot is already bound to asks a carry bot to deposit its cargo.
 */
public final class ContainerBinding {
    /** The bot kinds that can be bound to a container. */
    private static final List<Class<? extends CompanionEntity>> KINDS = List.of(
            CarryBotEntity.class, MiningBotEntity.class);

    private ContainerBinding() {
    }

    /** Sneak-use on a container: requests a deposit when it is already the bound container, otherwise binds it if access allows. */
    public static InteractionResult onSneakUse(ServerPlayer player, ServerLevel level,
                                               BlockPos pos, Direction face, ItemStack remote) {
        // Blocks that are not containers return PASS, so normal use of the block goes ahead.
        if (!(level.getBlockEntity(pos) instanceof Container)
                && CargoOps.containerAt(level, HomePos.of(level, pos)) == null) {
            return InteractionResult.PASS;
        }
        Optional<CompanionEntity> picked = BotFocus.pick(player, level, pos, KINDS);
        if (picked.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                    "message.nerocompanion.carry.no_bot"), true);
            // PASS after the message, so the use still falls through to the block.
            return InteractionResult.PASS;
        }
        CompanionEntity bot = picked.get();
        HomePos target = HomePos.of(level, pos);
        // Equality covers both the level and the position, so the same coordinates in another
        // dimension count as a new binding.
        if (bot.boundContainer().filter(target::equals).isPresent()) {
            // Using the already-bound container asks a carry bot to deposit.
            if (bot instanceof CarryBotEntity carry) {
                carry.requestDeposit();
                player.sendSystemMessage(Component.translatable(
                        "message.nerocompanion.carry.deposit_requested",
                        bot.getDisplayName()), true);
            } else {
                player.sendSystemMessage(Component.translatable(
                        "message.nerocompanion.carry.already_bound",
                        bot.getDisplayName()), true);
            }
            // SUCCESS_SERVER consumes the use, so the container does not also open.
            return InteractionResult.SUCCESS_SERVER;
        }
        // isContainer is true because the check at the top already returned for non-containers;
        // the bind decision is the access gate's.
        Decision decision = DepositRules.bind(true, CargoOps.mayUse(bot, level, target));
        if (decision.denied()) {
            player.sendSystemMessage(Component.translatable(
                    "message.nerocompanion.carry.bind_denied",
                    bot.getDisplayName(),
                    Component.translatable(decision.reasonKey())), true);
        } else {
            bot.bindContainer(target);
            player.sendSystemMessage(Component.translatable(
                    "message.nerocompanion.carry.bound", bot.getDisplayName()), true);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
