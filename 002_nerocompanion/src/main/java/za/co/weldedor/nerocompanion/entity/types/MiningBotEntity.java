package za.co.weldedor.nerocompanion.entity.types;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.GroundCompanion;
import za.co.weldedor.nerocompanion.mining.BotFocus;

/**
 * The Mining Bot. A worker that shows crack progress on the block it is
 * breaking.
 */
public class MiningBotEntity extends GroundCompanion {

    /** Block currently drawn as cracking, if any. */
    @Nullable
    private BlockPos cracking;
    /**
     * -1 means no stage has been sent. It is also the stage that removes the overlay.
     */
    private int crackStage = -1;

    public MiningBotEntity(EntityType<? extends MiningBotEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return GroundCompanion.createAttributes();
    }

    @Override
    protected InteractionResult onInteractOwner(Player owner, InteractionHand hand) {
        // Right-clicking focuses this bot for its owner.
        BotFocus.focus(owner, this);
        return InteractionResult.PASS;
    }

    /**
     * Leaving the world must not leave the block stuck at "cracked".
     */
    @Override
    protected void onLeaveWorld(Entity.RemovalReason reason) {
        clearCrack();
    }

    /** Paint crack progress on the target block (crack animation). */
    public void showCrack(BlockPos pos, int stage) {
        // Moving to another block removes the old overlay first; otherwise the old block would
        // stay drawn as cracked.
        if (cracking != null && !cracking.equals(pos)) {
            clearCrack();
        }
        // Progress is sent only for a new block or a changed stage, not again for an unchanged
        // one.
        if (cracking == null || stage != crackStage) {
            // Stored as an immutable copy so a caller reusing a mutable position cannot move the
            // tracked block.
            cracking = pos.immutable();
            crackStage = stage;
            // The entity id keys the overlay, so each bot's crack is tracked separately.
            level().destroyBlockProgress(getId(), pos, stage);
        }
    }

    /** Remove the crack overlay (complete, moved on, or cancelled). */
    public void clearCrack() {
        if (cracking != null) {
            level().destroyBlockProgress(getId(), cracking, -1);
            cracking = null;
            crackStage = -1;
        }
    }
}
