/*
 * A block with no block entity whose server-side use gives the nearest companion that is not full
 * a burst of charge. A static map of press times per player keeps each player's presses on a
 * cooldown measured in game time. A press is stamped only when a target is found, so a press with
 * no companion nearby starts no cooldown. Each charge costs the player food exhaustion and plays a
 * sound.
 */
package za.co.weldedor.nerocompanion.charge;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.registry.ModSounds;

/**
 * The hand-crank charger: each press (off its anti-spam cooldown) gives the nearest companion that is not full a
 * small charge, at the cost of a little of the player's stamina.
 */
public class HandCrankChargerBlock extends Block {

    /** Each player's last press, in game time. */
    private static final Map<UUID, Long> LAST_PRESS = new ConcurrentHashMap<>();

    public HandCrankChargerBlock(Properties properties) {
        super(properties);
    }

    /** A server stopped: its press times mean nothing in the next world. */
    public static void serverStopped() {
        LAST_PRESS.clear();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client reports success and leaves the work to the server.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        long now = server.getGameTime();
        Long last = LAST_PRESS.get(player.getUUID());
        // A player with no stored press is always ready; ChargeMath.crankReady decides for
        // everyone else.
        if (last != null && !ChargeMath.crankReady(last, now)) {
            // A press on cooldown is still consumed, but charges nothing.
            return InteractionResult.SUCCESS_SERVER;
        }
        // Searches a box around the block grown by PAD_NEARBY_RANGE for live companions below
        // capacity, then picks the one closest to the block's centre by squared distance.
        CompanionEntity target = server.getEntitiesOfClass(CompanionEntity.class,
                        new AABB(pos).inflate(ChargeMath.PAD_NEARBY_RANGE),
                        c -> c.isAlive() && c.energy().stored() < c.energy().capacity()).stream()
                .min(Comparator.comparingDouble(c -> c.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5)))
                .orElse(null);
        // Passing here leaves LAST_PRESS untouched, so no cooldown starts.
        if (target == null) {
            return InteractionResult.PASS;
        }
        LAST_PRESS.put(player.getUUID(), now);
        // The crank is given the energy still missing: capacity 1000 with 400 stored passes 600.
        long fe = ChargeMath.crank(target.energy().capacity() - target.energy().stored());
        // The second argument is fe divided by CRANK_COOLDOWN_TICKS with integer division, so any
        // remainder is dropped.
        target.receiveCharge(fe, fe / ChargeMath.CRANK_COOLDOWN_TICKS);
        player.causeFoodExhaustion(ChargeMath.CRANK_EXHAUSTION);
        // A null player means every nearby player hears the sound, the one who pressed included.
        server.playSound(null, pos, ModSounds.CRANK_TURN.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        return InteractionResult.SUCCESS_SERVER;
    }
}
