package za.co.weldedor.nerocompanion.entity.types;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerocompanion.ai.drone.DroneCargo;
import za.co.weldedor.nerocompanion.ai.drone.DroneLamp;
import za.co.weldedor.nerocompanion.ai.drone.LampCarrier;
import za.co.weldedor.nerocompanion.entity.FlyingCompanion;

/**
 * The Personal Drone. A flying companion with a {@link DroneLamp} and a
 * cargo hold; an empty-handed right click by its owner hands the whole
 * cargo over ({@link DroneCargo#handAll}).
 */
public class PersonalDroneEntity extends FlyingCompanion implements LampCarrier {

    private final DroneLamp lamp = new DroneLamp();

    public PersonalDroneEntity(EntityType<? extends PersonalDroneEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public DroneLamp lamp() {
        return lamp;
    }

    @Override
    protected void onLeaveWorld(Entity.RemovalReason reason) {
        // tick stops for unloaded/removed entities, so clear the lamp here
        lamp.clear(this);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() can remove the drone. Skipping the lamp then keeps it from being set again
        // after it was cleared.
        if (!isRemoved()) {
            lamp.serverTick(this);
        }
    }

    @Override
    protected void removeAfterChangingDimensions() {
        // The lamp is cleared before the base removal, while the drone is still in its old
        // dimension.
        lamp.clear(this);
        super.removeAfterChangingDimensions();
    }

    /** Clear the lamp on any removal. */
    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        // Clearing happens in onLeaveWorld, before a dimension change and here; clear is called on
        // each of these paths.
        lamp.clear(this);
        super.onRemoval(reason);
    }

    @Override
    protected InteractionResult onInteractOwner(Player owner, InteractionHand hand) {
        // Only plain empty-handed main-hand clicks (not sneaking) hand over cargo.
        if (hand != InteractionHand.MAIN_HAND
                || owner.isSecondaryUseActive()
                || !owner.getItemInHand(hand).isEmpty()
                || !(owner instanceof ServerPlayer serverOwner)) {
            return InteractionResult.PASS;
        }
        SimpleContainer cargo = cargo();
        // An empty hold leaves the click unconsumed, so other handling can still take it.
        if (cargo.isEmpty()) {
            return InteractionResult.PASS;
        }
        // The job is ended only when the whole cargo was handed over; on failure the cargo and job
        // stay.
        if (DroneCargo.handAll(serverOwner, cargo)) {
            jobDone();
            serverOwner.sendSystemMessage(
                    Component.translatable("message.nerocompanion.drone.handed_over", getDisplayName()), true);
        } else {
            serverOwner.sendSystemMessage(
                    Component.translatable("message.nerocompanion.drone.no_room"), true);
        }
        // The click is consumed whether or not the hand-over fitted.
        return InteractionResult.SUCCESS_SERVER;
    }
}
