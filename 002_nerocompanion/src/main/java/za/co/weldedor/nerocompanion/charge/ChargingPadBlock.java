/*
 * A block that keeps two boolean state flags, is backed by a ChargingPadBlockEntity ticked only on
 * the server, and hands an empty-hand use to the incubators. Placement, ticking and use stay
 * apart: the ticker drives the block entity's machine logic, and the use path decides only whether
 * an incubating egg consumed the click.
 */
package za.co.weldedor.nerocompanion.charge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;

/**
 * A flat pad companions stand on to charge; it also incubates a scrap egg placed on it. An empty-hand use
 * inspects or takes back the egg.
 */
public class ChargingPadBlock extends Block implements EntityBlock {

    /**
     * Both flags start false in the default state; nothing in this class sets them afterwards.
     */
    public static final BooleanProperty CHARGING = BooleanProperty.create("charging");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public ChargingPadBlock(Properties properties) {
        super(properties);
        // setValue works here only because createBlockStateDefinition registers both flags;
        // setting a property a block lacks throws.
        registerDefaultState(stateDefinition.any().setValue(CHARGING, false).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both flags must be listed here, or the default state set in the constructor would fail.
        builder.add(CHARGING, POWERED);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChargingPadBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // Returns null on the client and for any other block entity type, so only the pad's own
        // entity ticks, and only on the server.
        return level.isClientSide() || type != ModBlockEntities.CHARGING_PAD.get()
                ? null : AbstractMachineBlockEntity::serverTicker;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Succeeds only on the server, for a real server player with an empty main hand, and only
        // when the incubators report they handled the use; every other case, client side included,
        // passes.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
                && sp.getMainHandItem().isEmpty() && Incubators.onEmptyHandUse(server, pos, sp)) {
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }
}
