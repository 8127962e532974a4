package za.co.weldedor.nerocompanion.client;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

import za.co.weldedor.nerocompanion.client.model.AnimTracks;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.types.CombatBotEntity;

/**
 * Per-render-frame companion visual state: the synced entity values plus baked animation values,
 * refilled from the entity each frame.
 */
public final class CompanionRenderInfo {

    /**
     * Stays -1 until the first fill or copyFrom.
     */
    public int entityId = -1;
    public boolean companion;
    /** Entity type registry path. */
    public String type = "";
    public int trait;
    public int bondLevel;
    /** Synced flag bits (perched, sleeping, working, napping). */
    public byte flags;
    /** Frame age in ticks. */
    public float ageInTicks;

    /** Synced job mode; SLEEP while working means charging. */
    public CompanionMode mode = CompanionMode.FOLLOW;
    /** Energy percent. */
    public int energyPct = 100;
    /** Active skin id, "" = default. */
    public String skin = "";
    /** Active worn-hat id, "" = none. */
    public String hat = "";

    /** Limb-swing position/speed. */
    public float walkPos;
    public float walkSpeed;
    public float headYaw;
    public float headPitch;
    public boolean aggressive;
    /** Combat bot lunge ticks; 0 for other companions. */
    public int lungeTicks;

    // ---- Baked animation weights ----
    public float sleepBlend;
    public float perchBlend;
    public float chargeBlend;
    public int impulse = -1;
    public float impulseT;
    public float chargeFlash;
    public float napTicks;
    public boolean dangerFlash;

    /** True for preview renders, false for world entities. */
    public boolean preview;

    /**
     * Flag bits: 1 perched, 2 sleeping, 4 working, 0x10 napping. Bit 8 is not read here.
     */
    public boolean perched() {
        return (flags & 1) != 0;
    }

    public boolean sleeping() {
        return (flags & 2) != 0;
    }

    public boolean working() {
        return (flags & 4) != 0;
    }

    public boolean napping() {
        return (flags & 0x10) != 0;
    }

    /**
     * Charging has no flag of its own; it means working while the mode is SLEEP.
     */
    public boolean charging() {
        return working() && mode == CompanionMode.SLEEP;
    }

    /** Fills this object from the entity; non-companions get neutral synced state. */
    public void fill(Entity entity, float ageInTicks) {
        entityId = entity.getId();
        this.ageInTicks = ageInTicks;
        // Only the path is kept, so types with the same path in different namespaces look the
        // same.
        type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        // Every fill resets this, so a preview render must set it after fill.
        preview = false;
        if (entity instanceof CompanionEntity c) {
            companion = true;
            trait = c.syncedTrait();
            bondLevel = c.syncedBondLevel();
            flags = c.syncedFlags();
            mode = c.syncedMode();
            energyPct = c.energyPercentSynced();
            skin = c.syncedSkin();
            hat = c.syncedHat();
            aggressive = c.isAggressive();
            lungeTicks = c instanceof CombatBotEntity combat ? combat.lungeTicks() : 0;
            // Apply any client-side look preview over the synced values.
            LookPreview.apply(this);
        } else {
            // These match the field initialisers, so a reused info keeps no companion state after
            // filling from another entity.
            companion = false;
            trait = 0;
            bondLevel = 0;
            flags = 0;
            mode = CompanionMode.FOLLOW;
            energyPct = 100;
            skin = "";
            hat = "";
            aggressive = false;
            lungeTicks = 0;
        }
        // This runs last, once every synced field is set.
        AnimTracks.update(this);
    }

    /** Copies another info into this one. */
    public void copyFrom(CompanionRenderInfo o) {
        // Copies every field, including preview and the baked weights. A new field must be added
        // here too.
        entityId = o.entityId;
        companion = o.companion;
        type = o.type;
        trait = o.trait;
        bondLevel = o.bondLevel;
        flags = o.flags;
        ageInTicks = o.ageInTicks;
        mode = o.mode;
        energyPct = o.energyPct;
        skin = o.skin;
        hat = o.hat;
        walkPos = o.walkPos;
        walkSpeed = o.walkSpeed;
        headYaw = o.headYaw;
        headPitch = o.headPitch;
        aggressive = o.aggressive;
        lungeTicks = o.lungeTicks;
        sleepBlend = o.sleepBlend;
        perchBlend = o.perchBlend;
        chargeBlend = o.chargeBlend;
        impulse = o.impulse;
        impulseT = o.impulseT;
        chargeFlash = o.chargeFlash;
        napTicks = o.napTicks;
        dangerFlash = o.dangerFlash;
        preview = o.preview;
    }
}
