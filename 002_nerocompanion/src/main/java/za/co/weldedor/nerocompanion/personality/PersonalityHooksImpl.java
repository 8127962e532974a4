package za.co.weldedor.nerocompanion.personality;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

import za.co.weldedor.nerocompanion.bond.BondService;
import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.personality.goal.TraitGoals;
import za.co.weldedor.nerocompanion.registry.ModParticles;
import za.co.weldedor.nerocompanion.registry.ModSounds;

/**
 * The live wiring: bond points with level-up messages, petting, idle chatter, job-done
 * chatter, and trait-flavoured idle goals. Reads nothing the <em>entity</em> doesn't already
 * carry (bond and trait), so Personality stays leaf-clean.
 *
 * <p>The Silent Running chip mutes the particles and sounds here, but not the chatter.
 */
public final class PersonalityHooksImpl implements PersonalityHooks {
    /**
     * Installs this implementation as the hooks instance. Until this runs, none of the wiring
     * below is active.
     */
    public static void register() {
        PersonalityHooks.set(new PersonalityHooksImpl());
    }

    @Override
    public void onTick(CompanionEntity companion) {
        // All of this is server-side. Client-side entities do nothing here.
        if (!(companion.level() instanceof ServerLevel level)) return;
        Mood mood = Mood.of(companion);
        ServerPlayer owner = companion.owner();
        // Near means within 16 blocks. The check compares squared distance, so the limit is 16 ×
        // 16 = 256.
        boolean near = owner != null && companion.ownerHere()
                && owner.distanceToSqr(companion) <= 16.0 * 16.0;

        // Bond points trickle in while the owner is near.
        grant(companion, mood.bond.sample(near, level.getGameTime()));

        // Sleep freezes line selection too.
        if (companion.isSleepingCompanion()) return;

        // Deploy greeting, once per entity.
        if (mood.greetedEntity != companion.getId() && near) {
            // The greeting is keyed on the entity id, so a different id for this companion
            // triggers another greeting. Returning here means only one line is spoken per tick.
            // The low-battery check waits for the next tick.
            mood.greetedEntity = companion.getId();
            ChatterService.say(companion, ChatterEvent.DEPLOY);
            return;
        }

        // One line per low-battery episode; re-arms once the charge recovers.
        boolean low = companion.energyPercentSynced()
                <= NeroCompanionConfig.limits().lowBatteryPercent();
        // The check uses <=, so a charge exactly at the configured percent already counts as low.
        // The latch stays set until the charge rises above the threshold.
        if (low && !mood.lowBattery) {
            mood.lowBattery = true;
            ChatterService.say(companion, ChatterEvent.LOW_BATTERY);
            return;
        }
        if (!low) mood.lowBattery = false;

        // Pure idle chatter: only while loafing near the owner. Working and
        // dozing companions owe nobody banter; the cadence roll keeps it a trickle.
        CompanionMode mode = companion.effectiveMode();
        // The chance scales with the companion's chatter volume. It is rolled once per tick, so
        // even small values add up over a few seconds.
        if (near && !companion.isWorking() && !companion.isNapping()
                && (mode == CompanionMode.FOLLOW || mode == CompanionMode.STAY)
                && companion.getRandom().nextDouble()
                        < ChatterCadence.idleChance(ChatterService.volume(companion))) {
            ChatterService.say(companion, ChatterEvent.IDLE);
        }
    }

    @Override
    public InteractionResult onPetted(CompanionEntity companion, Player owner) {
        if (!(companion.level() instanceof ServerLevel level)) return InteractionResult.PASS;
        Mood mood = Mood.of(companion);
        long now = level.getGameTime();

        // Bond points come only when the pet cooldown allows. The heart, sound, impulse and
        // chatter below still happen on every pet.
        boolean earns = mood.bond.petReady(now);
        if (earns) {
            grant(companion, mood.bond.pet(now));
        }

        // Grumpy turns its back (faces the way the owner faces) on the first pet.
        Trait trait = Trait.byIndex(companion.trait());
        // pettedOnce is set after this check, so the back-turn happens only on the first pet this
        // Mood sees.
        if (trait == Trait.GRUMPY && !mood.pettedOnce) {
            float facing = owner.getYRot();
            // Entity yaw, body and head are all set, so the whole model faces the owner's
            // direction.
            companion.setYRot(facing);
            companion.yBodyRot = facing;
            companion.yHeadRot = facing;
        }
        mood.pettedOnce = true;

        companion.impulse(1);
        if (!ChipEffects.has(companion.activeChips(), ChipKinds.SILENT_RUNNING)) {
            // One heart appears 0.3 above the top of the bounding box, with a 0.1 spread and zero
            // speed.
            level.sendParticles(ModParticles.BOND_HEART.get(), companion.getX(),
                    companion.getY() + companion.getBbHeight() + 0.3, companion.getZ(),
                    1, 0.1, 0.1, 0.1, 0.0);
            level.playSound(null, companion.getX(), companion.getY(), companion.getZ(),
                    ModSounds.PET_PURR.get(), SoundSource.NEUTRAL, 0.5f,
                    ModSounds.pitch(companion.getRandom()));
        }
        // A pet can become a line.
        ChatterService.say(companion, ChatterEvent.PETTED);
        // Consume the interaction.
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void onJobDone(CompanionEntity companion) {
        // The job grant and its chatter run only on the server.
        if (!(companion.level() instanceof ServerLevel level)) return;
        Mood mood = Mood.of(companion);
        grant(companion, mood.bond.job(level.getGameTime()));
        ChatterService.say(companion, ChatterEvent.JOB_DONE);
    }

    @Override
    public List<Goal> idleGoals(CompanionEntity companion) {
        // An out-of-range trait index falls back to CURIOUS, so a companion always gets a goal
        // set.
        return TraitGoals.create(companion, Trait.byIndex(companion.trait()));
    }

    /**
     * Add bond points and, on a level-up, let the owner hear about it: a chat line, an
     * actionbar message, and a sting unless Silent Running is active.
     */
    private void grant(CompanionEntity companion, int points) {
        // A non-positive result means no level-up happened. Anything above zero is the new bond
        // level, and that number is shown in the message.
        int level = BondService.grant(companion, points);
        if (level <= 0) return;
        // This line fires even when the owner is offline. Only the message and the sting need an
        // owner.
        ChatterService.say(companion, ChatterEvent.BOND_UP);
        ServerPlayer owner = companion.owner();
        if (owner != null) {
            // true sends the text to the actionbar, not to chat.
            owner.sendSystemMessage(
                    Component.translatable("message.nerocompanion.bond_up",
                            companion.getDisplayName(), level),
                    true);
            if (!ChipEffects.has(companion.activeChips(), ChipKinds.SILENT_RUNNING)) {
                companion.level().playSound(null, companion.getX(), companion.getY(),
                        companion.getZ(), ModSounds.BOND_LEVELUP.get(), SoundSource.NEUTRAL,
                        0.6f, 1.0f);
            }
        }
    }
}
