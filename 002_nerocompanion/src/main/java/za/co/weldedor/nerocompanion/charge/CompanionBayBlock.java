/*
 * A horizontally facing block backed by a CompanionBayBlockEntity that ticks on the server.
 * Placement turns its front toward the player. An empty-hand use first offers the click to the
 * incubators; only if they decline does it open the bay menu, and once the menu is open the block
 * entity sends the player a snapshot. Held-item uses pass straight through to the item.
 */
package za.co.weldedor.nerocompanion.charge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.menu.BayMenu;
import za.co.weldedor.nerocompanion.menu.MenuOpener;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;

/**
 * The companion bay: parks up to four companions and charges them. It faces the player who placed it, and
 * unparked companions step out of its front. An empty-hand use tends an incubating egg, else opens the bay screen.
 */
public class CompanionBayBlock extends Block implements EntityBlock {

    /**
     * The bay's front, one of the four horizontal directions.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CompanionBayBlock(Properties properties) {
        super(properties);
        // North is the default, used when placement has no player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Player player = context.getPlayer();
        // fromYRot gives the way the player looks, and the opposite turns the front back toward
        // them: a player at yaw 0 looks south, so the bay faces north. With no player, such as a
        // placement from a machine, it falls back to north.
        Direction facing = player == null ? Direction.NORTH : Direction.fromYRot(player.getYRot()).getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CompanionBayBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // The same server-only rule as the charging pad: null on the client or for any other block
        // entity type.
        return level.isClientSide() || type != ModBlockEntities.COMPANION_BAY.get()
                ? null : AbstractMachineBlockEntity::serverTicker;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS; // the held item's own use
        }
        // The client reports success without acting, since the server does the work.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        // An incubating egg takes precedence over the bay screen.
        if (Incubators.onEmptyHandUse(server, pos, sp)) {
            return InteractionResult.SUCCESS_SERVER;
        }
        // The snapshot goes out only when the block entity really is a bay and MenuOpener returns
        // a present result, so a menu that failed to open gets no data.
        if (server.getBlockEntity(pos) instanceof CompanionBayBlockEntity bay
                && MenuOpener.open(sp, BayMenu.provider(bay, Component.translatable(getDescriptionId()))).isPresent()) {
            bay.sendSnapshot(sp, Payloads.Feedback.NONE);
        }
        // Returns success even when no menu opened, so the click is still consumed.
        return InteractionResult.SUCCESS_SERVER;
    }
}
