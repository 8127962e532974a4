package za.co.weldedor.nerocompanion.client.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import za.co.weldedor.nerocompanion.client.CompanionRenderInfo;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.personality.Trait;
import za.co.weldedor.nerocompanion.scout.client.ScoutClient;

/** Per-companion client-side animation trackers, reaped on a tick period. */
public final class AnimTracks {
    public static final float BLEND_TICKS = 6f;
    /** Length of the charge-complete flash, in ticks. */
    public static final float FLASH_TICKS = 10f;
    /**
     * Counted in client ticks of clock. Reaping runs every 40 ticks, so an unseen track lasts from
     * just over 200 to about 240 ticks.
     */
    private static final int FORGET_TICKS = 200;

    private static final class Track {
        /**
         * NaN marks a track with no update yet. Its first update snaps every blend straight to its
         * target.
         */
        float lastAge = Float.NaN;
        float sleep, perch, charge;
        int impulse = -1;
        float impulseStart;
        float napStart = Float.NaN;
        float flashUntil = Float.NEGATIVE_INFINITY;
        int lastEnergy = -1;
        boolean wasCharging;
        long seen;
    }

    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    private static long clock;

    private AnimTracks() {
    }

    /** A play-once clip starts for a companion present in the client level. */
    public static void impulse(int entityId, int impulse) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
        if (!(entity instanceof CompanionEntity)) {
            return;
        }
        // A clip can create the track before any frame is drawn. The NaN lastAge still makes the
        // next update snap the blends.
        Track track = TRACKS.computeIfAbsent(entityId, id -> new Track());
        track.impulse = impulse;
        track.impulseStart = entity.tickCount;
        track.seen = clock;
    }

    /** How long one clip runs, in ticks. */
    public static float duration(int impulse, int trait) {
        return switch (impulse) {
            // The switch expression has no default, so every Trait constant needs a case. Only
            // clip 2 varies by trait.
            case 2 -> switch (Trait.byIndex(trait)) {
                case CURIOUS, LOYAL -> 20f;
                case GRUMPY -> 18f;
                case SLEEPY -> 40f;
                case SHOWOFF -> 32f;
                case SHY -> 12f;
            };
            case 3 -> 6f;
            default -> 10f;
        };
    }

    /** Eased 0..1, so a blend moves fast and lands softly rather than linearly popping in. */
    public static float ease(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        // For example, t = 0.5 gives 0.75 and t = 0.9 gives 0.99. Input outside 0..1 is clamped
        // first.
        return 1f - (1f - c) * (1f - c);
    }

    public static void update(CompanionRenderInfo info) {
        // Only the blends and the clip are reset here. No track is created for these entities.
        if (!info.companion || info.entityId < 0) {
            info.sleepBlend = 0f;
            info.perchBlend = 0f;
            info.chargeBlend = 0f;
            info.impulse = -1;
            return;
        }
        // No track is created or refreshed for a preview.
        if (info.preview) {
            // A preview has no tracked history: hold every blend, clip and flash at rest.
            info.sleepBlend = 0f;
            info.perchBlend = 0f;
            info.chargeBlend = 0f;
            info.impulse = -1;
            info.napTicks = 0f;
            info.chargeFlash = 0f;
            info.dangerFlash = false;
            return;
        }
        Track track = TRACKS.computeIfAbsent(info.entityId, id -> new Track());
        track.seen = clock;
        float age = info.ageInTicks;

        boolean sleepTarget = info.sleeping() || info.napping();
        boolean perchTarget = info.perched();
        boolean chargeTarget = info.charging();
        if (Float.isNaN(track.lastAge)) {
            track.sleep = sleepTarget ? 1f : 0f;
            track.perch = perchTarget ? 1f : 0f;
            track.charge = chargeTarget ? 1f : 0f;
        } else {
            // BLEND_TICKS per full transition; cap the frame gap at 3 ticks so a hitch crawls
            // over several frames instead of jumping.
            float step = Math.max(0f, Math.min(3f, age - track.lastAge)) / BLEND_TICKS;
            track.sleep = toward(track.sleep, sleepTarget, step);
            track.perch = toward(track.perch, perchTarget, step);
            track.charge = toward(track.charge, chargeTarget, step);
        }
        track.lastAge = age;
        info.sleepBlend = ease(track.sleep);
        info.perchBlend = ease(track.perch);
        info.chargeBlend = ease(track.charge);

        // A clip that ran its length, or whose start lies in the future, is dropped.
        if (track.impulse >= 0) {
            float t = age - track.impulseStart;
            if (t < 0f || t > duration(track.impulse, info.trait)) {
                track.impulse = -1;
            }
        }
        info.impulse = track.impulse;
        info.impulseT = track.impulse >= 0 ? age - track.impulseStart : 0f;

        if (info.napping()) {
            if (Float.isNaN(track.napStart)) {
                // The nap clock starts with the nap itself.
                track.napStart = age;
            }
            info.napTicks = age - track.napStart;
        } else {
            track.napStart = Float.NaN;
            info.napTicks = 0f;
        }

        // The charge-complete flash fires when energy reaches 100% during a continued charge.
        if (chargeTarget && track.wasCharging && track.lastEnergy >= 0
                && track.lastEnergy < 100 && info.energyPct >= 100) {
            track.flashUntil = age + FLASH_TICKS;
        }
        track.wasCharging = chargeTarget;
        track.lastEnergy = info.energyPct;
        // Counts down from FLASH_TICKS to 0 as age passes flashUntil.
        info.chargeFlash = Math.max(0f, track.flashUntil - age);

        info.dangerFlash = ScoutClient.flashing(info.entityId);
    }

    /**
     * The result stays within 0..1 whatever the step.
     */
    private static float toward(float value, boolean target, float step) {
        return target ? Math.min(1f, value + step) : Math.max(0f, value - step);
    }

    /** Reap trackers not updated recently; runs on the client tick, not per frame. */
    public static void tick() {
        // clock advances on every call, but the reap runs only on every 40th.
        if (++clock % 40 != 0) {
            return;
        }
        Iterator<Map.Entry<Integer, Track>> it = TRACKS.entrySet().iterator();
        while (it.hasNext()) {
            if (clock - it.next().getValue().seen > FORGET_TICKS) {
                it.remove();
            }
        }
    }

    public static void clear() {
        TRACKS.clear();
    }
}
