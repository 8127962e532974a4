/*
 * Defines the Repair Bot as a ground companion that keeps all inherited behaviour and differs only
 * in its attribute set, which adds health and armor.
 */
package za.co.weldedor.nerocompanion.entity.types;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerocompanion.entity.GroundCompanion;

/**
 * The Repair Bot. A sturdier ground worker.
 */
public class RepairBotEntity extends GroundCompanion {

    public RepairBotEntity(EntityType<? extends RepairBotEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the shared ground-companion builder, then sets 20 max health (ten hearts)
        // and 2 armor.
        return GroundCompanion.createAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ARMOR, 2.0);
    }
}
