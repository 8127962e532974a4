package za.co.weldedor.nerocompanion.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * A companion shell that flies: it paths through the air and floats without gravity.
 */
public abstract class FlyingCompanion extends CompanionEntity {

    protected FlyingCompanion(EntityType<? extends FlyingCompanion> type, Level level) {
        super(type, level);
    }

    @Override
    public Locomotion locomotion() {
        // Flying shells report flying locomotion, which pairs with the air navigation below.
        return Locomotion.FLYING;
    }

    /** The drones' attributes: the type file sets each value once the type resolves. */
    public static AttributeSupplier.Builder createAttributes() {
        // Each attribute must be present here for the type file to have one to set. These numbers
        // hold only until it does.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.5);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Paths are planned through open air rather than along the ground.
        return new FlyingPathNavigation(this, level);
    }
}
