package za.co.weldedor.nerocompanion.entity.types;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

import za.co.weldedor.nerocompanion.ai.combat.GuardRules;
import za.co.weldedor.nerocompanion.entity.GroundCompanion;

/**
 * The Combat Bot — a melee fighter built on {@link GroundCompanion}.
 * While on a charger it slowly heals (see {@link #onChargerTick}).
 */
public class CombatBotEntity extends GroundCompanion {

    /** How long the melee-lunge visual plays, in ticks. */
    public static final int LUNGE_TICKS = 6;
    /** Status byte for {@code level.broadcastEntityEvent} — starts the lunge. */
    public static final byte EVENT_LUNGE = 4;

    private float healCredit;
    private int lungeTicks;

    public CombatBotEntity(EntityType<? extends CombatBotEntity> type, Level level) {
        super(type, level);
        // Never path through any fire block.
        for (PathType pathType : PathType.values()) {
            // Matched by name, so every path type whose name contains FIRE is covered; a malus of
            // -1 makes that type impassable.
            if (pathType.name().contains("FIRE")) {
                setPathfindingMalus(pathType, -1f);
            }
        }
    }

    /** Remaining ticks of the lunge animation. */
    public int lungeTicks() {
        return lungeTicks;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_LUNGE) {
            // Each lunge event restarts the animation at the full 6 ticks rather than adding to
            // what remains.
            lungeTicks = LUNGE_TICKS;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Stops at 0, so the counter never goes negative between lunges.
        if (lungeTicks > 0) {
            lungeTicks--;
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return GroundCompanion.createAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 2.0);
    }

    @Override
    protected void onChargerTick(int ticks) {
        // Charger time is turned into fractional healing at 20 ticks per second. For example, at
        // 0.5 per second, 40 ticks add 1.0.
        healCredit += GuardRules.healPerSecond(true) * ticks / 20f;
        if (healCredit >= 1f) {
            // Only whole points are healed; the fraction stays as credit for the next call.
            float heal = (float) Math.floor(healCredit);
            healCredit -= heal;
            // The credit is spent even at full health, so it cannot build up for a large heal
            // later.
            if (getHealth() < getMaxHealth()) {
                heal(heal);
            }
        }
    }
}
