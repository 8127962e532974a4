package za.co.weldedor.nerocompanion.entity.types;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerocompanion.entity.GroundCompanion;
import za.co.weldedor.nerocompanion.mining.BotFocus;

/**
 * The Carry Bot. A worker that can be asked to deposit its load and
 * salvages by default.
 */
public class CarryBotEntity extends GroundCompanion {

    /** Set when a deposit has been requested and not yet handled. */
    private boolean depositRequested;

    /**
     * A Carry Bot uses the base ground stats unchanged; only salvaging and deposit requests set it
     * apart.
     */
    public CarryBotEntity(EntityType<? extends CarryBotEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return GroundCompanion.createAttributes();
    }

    @Override
    protected InteractionResult onInteractOwner(Player owner, InteractionHand hand) {
        // Right-clicking focuses this bot for its owner.
        BotFocus.focus(owner, this);
        // PASS is returned even after focusing, so the click is not reported as handled.
        return InteractionResult.PASS;
    }

    /**
     * Repeated requests before one is handled collapse into a single pending flag, which stays set
     * until clearDepositRequest.
     */
    public void requestDeposit() {
        depositRequested = true;
    }

    public boolean depositRequested() {
        return depositRequested;
    }

    public void clearDepositRequest() {
        depositRequested = false;
    }

    @Override
    public boolean salvagesByDefault() {
        return true;
    }
}
