package za.co.weldedor.nerocompanion.entity.types;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerocompanion.ai.drone.DroneLamp;
import za.co.weldedor.nerocompanion.ai.drone.LampCarrier;
import za.co.weldedor.nerocompanion.entity.FlyingCompanion;

/**
 * The Scout Drone. A flying companion carrying a {@link DroneLamp}.
 */
public class ScoutDroneEntity extends FlyingCompanion implements LampCarrier {

    private final DroneLamp lamp = new DroneLamp();

    public ScoutDroneEntity(EntityType<? extends ScoutDroneEntity> type, Level level) {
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
}
