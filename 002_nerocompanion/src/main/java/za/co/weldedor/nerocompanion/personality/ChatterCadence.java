package za.co.weldedor.nerocompanion.personality;

/**
 * Pure logic for how OFTEN chatter may fire: a variety floor between any two lines, a longer
 * same-event cooldown, and the volume scaling both of these plus the idle tick's trigger chance.
 *
 * <p>Everything here is parameterised on "now", never on a ticker.
 */
public final class ChatterCadence {

    private ChatterCadence() {}

    /** Minimum gap between ANY two chatter lines from one companion, in ticks. */
    public static final int GLOBAL_COOLDOWN = 100;

    /** Idle trigger chance per check at normal volume. */
    public static final double IDLE_CHANCE = 2.0 / 90.0;

    /** Same-event cooldown for a volume, in ticks ({@link Integer#MAX_VALUE} = never). */
    public static int eventCooldown(ChatterEvent event, ChatterVolume volume) {
        return volume.scaleCooldown(event.baseCooldown());
    }

    /** Minimum global gap for a volume, in ticks ({@link Integer#MAX_VALUE} = never). */
    public static int globalCooldown(ChatterVolume volume) {
        return volume.scaleCooldown(GLOBAL_COOLDOWN);
    }

    /**
     * May a line of {@code event} fire at tick {@code now} under {@code volume}?
     *
     * @param now       current tick
     * @param lastAny   tick of the previous line from this companion, or {@link Long#MIN_VALUE}
     * @param lastEvent tick of the previous line of the same event, or {@link Long#MIN_VALUE}
     */
    public static boolean ready(
            ChatterEvent event, ChatterVolume volume, long now, long lastAny, long lastEvent) {
        if (volume.silent()) {
            return false;
        }
        // Events that skip the gap ignore the global floor but still wait out their own cooldown.
        if (!event.skipsGap() && !elapsed(now, lastAny, globalCooldown(volume))) {
            return false;
        }
        return elapsed(now, lastEvent, eventCooldown(event, volume));
    }

    /** The idle tick's trigger chance for a volume, in [0, 1]. */
    public static double idleChance(ChatterVolume volume) {
        // At NORMAL this is 2/90, about 0.022; CHATTY doubles it to about 0.044 and HUSHED
        // quarters it to about 0.0056.
        return volume.scaleChance(IDLE_CHANCE);
    }

    /** Has {@code cooldown} ticks elapsed since {@code last}? {@link Integer#MAX_VALUE} never passes. */
    static boolean elapsed(long now, long last, int cooldown) {
        // This check runs before the MAX_VALUE check, so a first line passes even under an
        // infinite cooldown. ready rejects SILENT before getting here.
        if (last == Long.MIN_VALUE) {
            return true; // never spoken
        }
        if (cooldown == Integer.MAX_VALUE) {
            return false;
        }
        // A clock earlier than the stored tick counts as elapsed, so a stale stamp cannot block
        // chatter. With last 1000 and cooldown 100, tick 1099 is refused and tick 1100 passes.
        return now < last || now - last >= cooldown;
    }
}
