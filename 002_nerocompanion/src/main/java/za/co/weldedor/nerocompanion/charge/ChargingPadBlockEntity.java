package za.co.weldedor.nerocompanion.charge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerolandcore.energy.EnergyConversions;
import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;
import za.co.weldedor.nerolandcore.sideconfig.Channel;
import za.co.weldedor.nerolandcore.sideconfig.SideConfig;
import za.co.weldedor.nerolandcore.sideconfig.SidePreset;

/**
 * The Charging Pad — a powerable {@link AbstractMachineBlockEntity} with a small NeroEnergy buffer.
 * Every {@value #PERIOD} ticks it ticks the incubators at its position, gives a charger tick to
 * companions resting on it, then charges nearby companions with the docked-first / nearest-first plan.
 * The POWERED blockstate tracks a non-empty buffer, CHARGING whether any charge was given.
 */
public class ChargingPadBlockEntity extends AbstractMachineBlockEntity {

    /**
     * All work runs once every PERIOD ticks, so per-tick amounts below are multiplied by PERIOD.
     */
    static final int PERIOD = 5;
    private int phase;

    public ChargingPadBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHARGING_PAD.get(), pos, state,
                bufferNe(), Math.max(1, bufferNe() / 20), 1,
                stack -> null); // wireless charger: no ingredient slots
        // fill-only: the pad charges companions, it is never an energy source.
        installSideConfig(SideConfig.builder().channel(Channel.ENERGY)
                .defaultPreset(SidePreset.ALL_INPUT).build());
    }

    private static int bufferNe() {
        return ChargeMath.bufferNe(ChargeMath.PAD_BUFFER_FE, EnergyConversions.neroToForgeRatio());
    }

    /** The buffer in FE. */
    public long storedFe() {
        return ChargeMath.feAvailable(energyBuffer().getRaw(), EnergyConversions.neroToForgeRatio());
    }

    @Override
    protected void serverTick(Level level, BlockPos pos, BlockState state) {
        // The phase counter lives only in memory, so the cycle restarts from zero on load.
        if (++phase < PERIOD) return;
        phase = 0;
        if (level instanceof ServerLevel server) {
            Incubators.tick(server, pos, PERIOD);
        }
        double ratio = EnergyConversions.neroToForgeRatio();

        // Residents first (standing on the pad or the block above); only while the buffer holds energy.
        if (energyBuffer().getRaw() > 0) {
            for (CompanionEntity c : level.getEntitiesOfClass(CompanionEntity.class,
                    new AABB(pos).expandTowards(0, 1, 0), LivingEntity::isAlive)) {
                if (c.blockPosition().equals(pos) || c.blockPosition().equals(pos.above())) {
                    c.chargerTick(PERIOD);
                }
            }
        }

        long available = ChargeMath.feAvailable(energyBuffer().getRaw(), ratio);
        boolean charged = false;
        if (available > 0) {
            AABB area = new AABB(pos).inflate(ChargeMath.PAD_NEARBY_RANGE, 1.0, ChargeMath.PAD_NEARBY_RANGE);
            List<CompanionEntity> near = level.getEntitiesOfClass(CompanionEntity.class, area,
                    c -> c.isAlive() && c.energy().stored() < c.energy().capacity());
            List<ChargeMath.Want> wants = new ArrayList<>(near.size());
            for (CompanionEntity c : near) {
                boolean docked = c.blockPosition().equals(pos) || c.blockPosition().equals(pos.above());
                double dist = Math.sqrt(c.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
                wants.add(new ChargeMath.Want(
                        (c.energy().capacity() - c.energy().stored() + PERIOD - 1) / PERIOD, docked, dist));
            }
            // The budget is also per tick. Example: 10000 FE available gives 2000/t, and a docked
            // 400/t is offered 2000 FE for the whole period.
            long[] plan = ChargeMath.padPlan(available / PERIOD, wants);
            long spentFe = 0;
            for (int i = 0; i < plan.length; i++) {
                if (plan[i] <= 0) continue;
                // Only what receiveCharge reports as accepted is billed, not what was offered.
                long accepted = near.get(i).receiveCharge(plan[i] * PERIOD, plan[i]);
                spentFe += accepted;
            }
            if (spentFe > 0) {
                // Rounding the NE cost up could exceed the buffer, so it is clamped to what is
                // stored.
                long spentNe = Math.min(energyBuffer().getRaw(), ChargeMath.neCost(spentFe, ratio));
                energyBuffer().setRaw((int) (energyBuffer().getRaw() - spentNe));
                charged = true;
            }
        }
        // Read after spending, so draining the buffer this period clears POWERED at once.
        boolean powered = energyBuffer().getRaw() > 0;
        // The block is only rewritten when a property changes, which avoids a full block update
        // every period.
        if (state.getValue(ChargingPadBlock.CHARGING) != charged
                || state.getValue(ChargingPadBlock.POWERED) != powered) {
            level.setBlock(pos, state.setValue(ChargingPadBlock.CHARGING, charged)
                    .setValue(ChargingPadBlock.POWERED, powered), Block.UPDATE_ALL);
        }
    }

    /** Lets the incubators at this position react before the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Incubators are only handled server-side, matching the tick above.
        if (level instanceof ServerLevel server) {
            Incubators.incubatorRemoved(server, pos);
        }
        super.preRemoveSideEffects(pos, state);
    }
}
