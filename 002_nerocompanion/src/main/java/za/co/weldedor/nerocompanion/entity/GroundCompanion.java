package za.co.weldedor.nerocompanion.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A companion shell that walks, on the default ground navigation.
 */
public abstract class GroundCompanion extends CompanionEntity {

    protected GroundCompanion(EntityType<? extends GroundCompanion> type, Level level) {
        super(type, level);
    }

    @Override
    public Locomotion locomotion() {
        return Locomotion.GROUND;
    }

    /** The walkers' attributes: subclasses add to them, and the type file sets each value once the type resolves. */
    public static AttributeSupplier.Builder createAttributes() {
        // Attack damage is added at 0 so the type file and subclasses have a value to set. Walkers
        // deal no damage until they do.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 0.0);
    }
}
