/*
 * Drives per-tick particle and sound feedback for companions on the client, and plays a
 * trait-picked bark when a chatter packet arrives. register hooks tick and the chatter handler.
 * tick counts the loops still playing, then calls step for each visible companion within 32 blocks
 * of the player's eyes, keeping a Seen record per entity id in the shared SEEN map. step compares
 * the current synced flags and energy with last tick's stored values to fire one-shot sounds on
 * transitions, emits throttled particles, and within 12 blocks starts LoopSound instances that
 * stop themselves once their gate predicate fails. Records not refreshed for over 40 ticks are
 * swept every 40 ticks.
 */
package za.co.weldedor.nerocompanion.client.fx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.client.ClientHooks;
import za.co.weldedor.nerocompanion.client.model.AnimTracks;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.FlyingCompanion;
import za.co.weldedor.nerocompanion.entity.types.MiningBotEntity;
import za.co.weldedor.nerocompanion.entity.types.RepairBotEntity;
import za.co.weldedor.nerocompanion.entity.types.ScoutDroneEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.personality.Trait;
import za.co.weldedor.nerocompanion.registry.ModParticles;
import za.co.weldedor.nerocompanion.registry.ModSounds;

/**
 * Client-side feedback for companions: particles and sounds driven each
 * client tick from the entity's synced state, plus a bark for each
 * chatter packet. Long-lived sounds key off whatever the entity is
 * currently broadcasting and stop on their own once that state ends.
 */
public final class CompanionFx {

    /** Beyond this distance from the player's eyes, nothing happens. */
    private static final double RANGE = 32.0;
    /** Loops start only inside this radius. */
    private static final double LOOP_RANGE = 12.0;
    /** Concurrent loops per category. */
    private static final int MAX_LOOPS = 3;

    /** Per-companion memory of edge detection. */
    private static final class Seen {
        /**
         * Last tick's synced flag byte, with bits read as step reads them: 1 perched, 2 sleeping,
         * 4 working.
         */
        byte flags;
        /**
         * A value of -1 marks a fresh record, so the first step only seeds memory and fires no
         * edge sound.
         */
        int energy = -1;
        /**
         * Handles to loops this companion started; they stay referenced after stopping so live()
         * can decide whether to start another.
         */
        LoopSound hover, hum, drill;
        /**
         * Value of ticks when the companion was last in range; the expiry sweep measures against
         * it.
         */
        long stamp;
    }

    /**
     * Keyed by entity id; emptied when the level or player is missing, or when clear() is called.
     */
    private static final Map<Integer, Seen> SEEN = new HashMap<>();
    /**
     * Client-wide tick counter, separate from each entity's tickCount; it feeds stamp and the
     * 40-tick sweep.
     */
    private static long ticks;

    private CompanionFx() {}

    public static void register() {
        ClientHooks.onTick(CompanionFx::tick);
        // The matching bark for a chatter line (and the animation nudge),
        // picked by the speaker's trait.
        ClientHooks.onChatter(chatter -> {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) return;
            Entity entity = level.getEntity(chatter.entityId());
            if (!(entity instanceof CompanionEntity)) return;
            // The animation impulse fires even for the scout danger line, which gets no bark.
            AnimTracks.impulse(chatter.entityId(), 0);
            // No bark for the scout's danger line.
            if ("chatter.nerocompanion.scout.danger".equals(chatter.key())) {
                return;
            }
            Trait trait = Trait.byIndex(chatter.trait());
            level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                ModSounds.chirp(trait), SoundSource.NEUTRAL,
                0.6f, ModSounds.pitch(level.getRandom()), false);
        });
    }

    private static void tick() {
        ticks++;
        AnimTracks.tick();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            // Dropping memory here means that after rejoining, each companion starts again at
            // energy -1, so no edge sound fires from stale state.
            SEEN.clear();
            return;
        }

        Vec3 eye = player.getEyePosition();
        // Count the loops already alive, then step each in-range
        // companion's edge detector against that budget.
        int[] loops = new int[3]; // hover, hum, drill
        for (Seen seen : SEEN.values()) {
            loops[0] += live(seen.hover) ? 1 : 0;
            loops[1] += live(seen.hum)   ? 1 : 0;
            loops[2] += live(seen.drill) ? 1 : 0;
        }

        RandomSource random = level.getRandom();
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof CompanionEntity companion)) continue;
            // An invisible companion's record is not stamped, so it expires in the next sweeps.
            if (entity.isInvisible()) continue;
            double distSq = entity.distanceToSqr(eye);
            // Squared distances avoid a square root: 32 squared is 1024.
            if (distSq > RANGE * RANGE) continue;

            Seen seen = SEEN.computeIfAbsent(entity.getId(), id -> new Seen());
            seen.stamp = ticks;
            // The loop flag is true within 12 blocks, so distSq must be at most 144.
            step(level, companion, seen, random, distSq <= LOOP_RANGE * LOOP_RANGE, loops);
        }

        // Expire memory of companions that left range or game.
        if (ticks % 40 == 0) {
            Iterator<Map.Entry<Integer, Seen>> it = SEEN.entrySet().iterator();
            while (it.hasNext()) {
                Seen seen = it.next().getValue();
                // Example: last stamp 100, sweep at 120 keeps it (20), sweep at 160 removes it (60
                // > 40); a record lasts 41 to 80 ticks after its companion was last seen.
                if (ticks - seen.stamp > 40) it.remove();
            }
        }
    }

    private static boolean live(LoopSound sound) {
        // A never-started loop (null) counts as not live.
        return sound != null && !sound.done();
    }

    /** All feedback for one companion for one tick. */
    private static void step(ClientLevel level, CompanionEntity companion, Seen seen,
                             RandomSource random, boolean loopRange, int[] loops) {
        byte flags = companion.syncedFlags();
        boolean working = (flags & 4) != 0;
        boolean sleeping = (flags & 2) != 0;
        boolean perched = (flags & 1) != 0;
        CompanionMode mode = companion.syncedMode();
        boolean charging = working && mode == CompanionMode.SLEEP;
        // The previous mode is not stored, so the previous charging state is read from flags
        // alone: working and sleeping bits both set.
        boolean wasCharging = (seen.flags & 4) != 0
            && (seen.flags & 2) != 0;
        boolean wasWorking = (seen.flags & 4) != 0;
        int energy = companion.energyPercentSynced();

        double x = companion.getX(), y = companion.getY(), z = companion.getZ();
        float h = companion.getBbHeight(), w = companion.getBbWidth();
        long age = companion.tickCount;

        // ---- Edge events (once per state change) ---------------------
        if (seen.energy >= 0) {
            // Example: energy 98 then 100 while charging on both ticks plays CHARGE_FULL once;
            // next tick the stored value is 100, so it does not repeat.
            if (charging && wasCharging && seen.energy < 100 && energy >= 100) {
                play(level, companion, ModSounds.CHARGE_FULL.get(), 0.7f);
            }
            // Crossing the warn line, not every tick.
            if (seen.energy > 10 && energy <= 10 && energy > 0) {
                play(level, companion, ModSounds.LOW_BATTERY.get(), 0.8f);
            }
            if (charging && !wasCharging) {
                play(level, companion, ModSounds.CHARGE_SPARK.get(), 0.5f);
            }
            // Only non-flying companions get the servo, and not when the new working state is
            // charging.
            if (working && !wasWorking && !charging && !(companion instanceof FlyingCompanion)) {
                play(level, companion, ModSounds.BOT_SERVO.get(), 0.4f);
            }
        }
        // Stored only after the edge checks so those comparisons see last tick's values.
        seen.flags = flags;
        seen.energy = energy;

        // ---- Particles (every few ticks) -----------------------------
        if (charging && age % 4 == 0) {
            level.addParticle(ModParticles.CHARGE_SPARK.get(),
                x + (random.nextDouble() - 0.5) * w,
                y + random.nextDouble() * 0.2,
                z + (random.nextDouble() - 0.5) * w,
                0, 0.05, 0);
        } else if (sleeping && !charging && age % 50 == 0) {
            level.addParticle(ModParticles.SLEEP_Z.get(), x, y + h + 0.1, z, 0, 0, 0);
        }
        // Scout sweep ping: a particle just ahead of the drone's facing.
        if (working && mode == CompanionMode.SCOUT && companion instanceof ScoutDroneEntity && age % 40 == 0) {
            Vec3 lens = front(companion, 0.4);
            level.addParticle(ModParticles.SCOUT_PING.get(),
                lens.x, y + h * 0.5, lens.z, 0, 0, 0);
            play(level, companion, ModSounds.SCOUT_PING.get(), 0.3f);
        }
        // Repair work: sparks at the welder ahead of the bot, with a
        // weld sound every other burst.
        if (working && mode == CompanionMode.REPAIR && companion instanceof RepairBotEntity && age % 10 == 0) {
            Vec3 welder = front(companion, 0.35);
            level.addParticle(ModParticles.CHARGE_SPARK.get(),
                welder.x, y + h * 0.75, welder.z,
                (random.nextDouble() - 0.5) * 0.05, 0.04, (random.nextDouble() - 0.5) * 0.05);
            // Bursts land on multiples of 10, so this weld sound plays on every second one.
            if (age % 20 == 0) {
                play(level, companion, ModSounds.REPAIR_WELD.get(), 0.35f);
            }
        }

        // ---- Continuous loops (in close range only) ------------------
        if (!loopRange) return;
        Minecraft mc = Minecraft.getInstance();

        // Hover hum while airborne.
        if (companion instanceof FlyingCompanion && !sleeping && !perched && !live(seen.hover)) {
            // When the budget is full nothing is recorded, so the start is retried on a later tick
            // once a slot frees.
            if (loops[0] < MAX_LOOPS) {
                seen.hover = new LoopSound(ModSounds.DRONE_HOVER.get(), companion, 0.25f, e -> hovering(e));
                mc.getSoundManager().play(seen.hover);
                loops[0]++;
            }
        }
        if (charging && !live(seen.hum)) {
            if (loops[1] < MAX_LOOPS) {
                seen.hum = new LoopSound(ModSounds.CHARGE_HUM.get(), companion, 0.3f, e -> chargingNow(e));
                mc.getSoundManager().play(seen.hum);
                loops[1]++;
            }
        }
        if (working && mode == CompanionMode.MINE && companion instanceof MiningBotEntity
                && !live(seen.drill)) {
            if (loops[2] < MAX_LOOPS) {
                // The drill loop's gate checks working and MINE mode but not the bot type.
                seen.drill = new LoopSound(ModSounds.MINE_DRILL.get(), companion, 0.35f, e -> drilling(e));
                mc.getSoundManager().play(seen.drill);
                loops[2]++;
            }
        }
    }

    private static boolean hovering(Entity e) {
        // Masking with 3 tests the perched and sleeping bits together, matching the hover start
        // condition, so the loop ends when the companion lands or sleeps.
        return e instanceof CompanionEntity c
            && (c.syncedFlags() & 3) == 0;
    }

    private static boolean chargingNow(Entity e) {
        return e instanceof CompanionEntity c
            && (c.syncedFlags() & 4) != 0
            && c.syncedMode() == CompanionMode.SLEEP;
    }

    private static boolean drilling(Entity e) {
        return e instanceof CompanionEntity c
            && (c.syncedFlags() & 4) != 0
            && c.syncedMode() == CompanionMode.MINE;
    }

    /** A world-space point ahead of the companion by {@code distance}, along its facing. */
    private static Vec3 front(Entity entity, double distance) {
        // Degrees to radians. At yaw 0, sin is 0 and cos is 1, so the point lies distance blocks
        // along +z; at yaw 90 it lies along -x.
        float yaw = entity.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(entity.getX() - Mth.sin(yaw) * distance,
            entity.getY(), entity.getZ() + Mth.cos(yaw) * distance);
    }

    private static void play(ClientLevel level, Entity entity, SoundEvent sound, float volume) {
        // Only one-shot sounds made through this helper check silence.
        if (entity.isSilent()) return;
        level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
            sound, SoundSource.NEUTRAL, volume, ModSounds.pitch(level.getRandom()), false);
    }

    /**
     * Resets both edge memory and animation tracks; each companion's next step then re-seeds from
     * energy -1.
     */
    public static void clear() {
        SEEN.clear();
        AnimTracks.clear();
    }
}
