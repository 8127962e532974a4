package za.co.weldedor.nerocompanion.entity.types;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.ai.pet.FetchJob;
import za.co.weldedor.nerocompanion.ai.pet.NapPadMemory;
import za.co.weldedor.nerocompanion.ai.pet.PetFetchGoal;
import za.co.weldedor.nerocompanion.charge.ChargingPadBlock;
import za.co.weldedor.nerocompanion.entity.GroundCompanion;
import za.co.weldedor.nerocompanion.entity.HomePos;

/**
 * The scrapling. A passive pet that fetches balls and remembers the last
 * charging pad it napped on.
 */
public class ScraplingEntity extends GroundCompanion implements NapPadMemory {

    @Nullable
    private HomePos lastPad;

    public ScraplingEntity(EntityType<? extends ScraplingEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return GroundCompanion.createAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 0.0);
    }

    /**
     * Passive by design: a scrapling never attacks.
     */
    public boolean canAttack(LivingEntity target) {
        return false;
    }

    // Any target assignment is refused outright.
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Every target, including any set by goals, is replaced with null, so the scrapling never
        // holds a target.
        super.setTarget(null);
    }

    /**
     * While perched, every 10 ticks: a fetch job hands its ball back to the
     * owner; otherwise the perch ends when the owner sleeps or, with no job,
     * when a ball of the owner's is found.
     */
    @Override
    protected void onWorkTick() {
        // Checks run only on ticks where tickCount is a multiple of 10, and only while perched.
        if (!isPerched() || tickCount % 10 != 0) {
            return;
        }
        ServerPlayer owner = owner();
        if (owner == null) {
            return;
        }
        // While a fetch job is held, the ball is handed back and the sleep check is skipped.
        if (job() instanceof FetchJob) {
            PetFetchGoal.handBack(this, owner);
            return;
        }
        if (owner.isSleeping()
                || (job().isNone()
                        && PetFetchGoal.findBall(this, owner.getUUID())
                                != null)) {
            // Breaking the perch when the owner sleeps or a ball turns up lets the pet move again.
            stopPerch();
        }
    }

    /**
     * Remembers the charging pad it is standing on (or just above) as its
     * nap pad.
     */
    @Override
    protected void onChargerTick(int ticks) {
        BlockPos feet = blockPosition();
        // The block at the feet is checked first, for an entity standing inside the pad's block
        // space, then the block below.
        BlockPos pad = level().getBlockState(feet).getBlock() instanceof ChargingPadBlock ? feet
                : level().getBlockState(feet.below()).getBlock() instanceof ChargingPadBlock ? feet.below() : null;
        // Ticks away from a pad leave the remembered pad unchanged.
        if (pad != null) {
            lastPad = HomePos.of(level(), pad);
        }
    }

    // NapPadMemory
    @Override
    public Optional<HomePos> lastNapPad() {
        return Optional.ofNullable(lastPad);
    }

    /**
     * A slain scrapling drops what it carried: a fetch job's carried stack
     * falls as a normal item and the job is cleared.
     */
    @Override
    protected void onLeaveWorld(Entity.RemovalReason reason) {
        // Only a kill drops the stack. Unloading or discarding keeps the fetch job and its carried
        // item.
        if (reason != Entity.RemovalReason.KILLED
                || !(job() instanceof FetchJob fj)
                || fj.carried().isEmpty()) {
            return;
        }
        ItemEntity drop = new ItemEntity(
                level(), getX(), getY() + 0.25, getZ(), fj.carried().copy());
        drop.setDefaultPickUpDelay();
        level().addFreshEntity(drop);
        // The job is cleared so the carried stack cannot also be handed back.
        setJob(null);
    }
}
