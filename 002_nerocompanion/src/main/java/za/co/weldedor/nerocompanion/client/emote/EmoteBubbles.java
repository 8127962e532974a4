package za.co.weldedor.nerocompanion.client.emote;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.client.ClientHooks;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.personality.ChatterLines;
import za.co.weldedor.nerocompanion.personality.Emote;
import za.co.weldedor.nerocompanion.personality.Trait;

/**
 * The client's chatter state: which line is in the air above each companion right now.
 *
 * <p>Client-only and single-threaded, so a plain map needs no locking.</p>
 */
public final class EmoteBubbles {
    /** How long a bubble takes to spring to full size, in ticks (a fifth of a second). */
    public static final int POP = 4;

    /** How long a bubble takes to fade out, in ticks. */
    public static final int FADE = 6;

    /** Total lifetime, in ticks: 2 seconds. */
    public static final int LIFE = 40;

    /** One bubble's content and when it started (client ticks). {@code key} drives the text fallback. */
    public record Bubble(String key, Emote first, @Nullable Emote second, Trait trait,
                         long start, BubbleText.Holder text) {
    }

    /**
     * Keyed by entity id: a new line for the same companion replaces the old bubble and restarts
     * its clock.
     */
    private static final Map<Integer, Bubble> ACTIVE = new HashMap<>();

    /** Client ticks counted here; bubbles start and expire on this clock. */
    private static long clientTicks;

    private EmoteBubbles() {
    }

    /** Subscribes to the client hooks. */
    public static void register() {
        ClientHooks.onChatter(EmoteBubbles::receive);
        ClientHooks.onTick(EmoteBubbles::tick);
        CompanionRenderer.registerLayer(renderer -> renderer.addCompanionLayer(new EmoteBubbleLayer(renderer)));
    }

    static void receive(Payloads.Chatter payload) {
        // An unknown key is a line this client has never heard of: stay quiet rather than draw something
        // with no words behind it.
        ChatterLines.byKey(payload.key()).ifPresent(known -> ACTIVE.put(payload.entityId(),
                new Bubble(known.key(), known.first(), known.second(), Trait.byIndex(payload.trait()), clientTicks,
                        new BubbleText.Holder())));
    }

    static void tick() {
        clientTicks++;
        if (!ACTIVE.isEmpty()) {
            // A bubble is removed on the tick its age reaches LIFE. For example, one started at
            // 100 is gone at 140.
            ACTIVE.values().removeIf(bubble -> clientTicks - bubble.start() >= LIFE);
        }
    }

    /** The bubble currently showing above the companion with this id, if any. */
    @Nullable
    public static Bubble active(int entityId) {
        // An empty map returns before the boxed-key lookup.
        return ACTIVE.isEmpty() ? null : ACTIVE.get(entityId);
    }

    /**
     * Ticks since {@code bubble} started, with the frame's partial tick added - the clock {@link #scale}
     * and {@link #alpha} both want.
     */
    public static float age(Bubble bubble, float partial) {
        // The partial tick is taken as 0..1, so age grows smoothly between ticks.
        return (clientTicks - bubble.start()) + partial;
    }

    /** The bubble's size {@code age} ticks in: springs from 0 to full size over {@link #POP} ticks, overshooting slightly, then holds at 1. */
    public static float scale(float age) {
        if (age >= POP) {
            return 1F;
        }
        // Negative ages clamp to t = -1, which gives scale 0. Age 2 gives t = -0.5 and about
        // 1.088, and age 3 gives about 1.064, overshooting before settling at 1.
        float t = Math.max(0F, age / POP) - 1F;
        float c1 = 1.70158F;
        return 1F + (c1 + 1F) * t * t * t + c1 * t * t;
    }

    /** 1 while shown, fading to 0 between {@link #LIFE} {@code -} {@link #FADE} and {@link #LIFE}. */
    public static float alpha(float age) {
        float fade = (float) (LIFE - FADE);
        if (age <= fade) {
            return 1F;
        }
        // With LIFE 40 and FADE 6, fading starts at 34. For example, age 37 gives 0.5, and age 40
        // or more gives 0.
        return Math.max(0F, 1F - (age - fade) / FADE);
    }
}
