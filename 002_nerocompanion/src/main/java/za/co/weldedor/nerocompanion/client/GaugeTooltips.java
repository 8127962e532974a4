package za.co.weldedor.nerocompanion.client;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Tooltip composition for the gauges, through the nerocompanion.gui.gauge keys; the numbers
 * are formatted by {@link GaugeMath}.
 */
public final class GaugeTooltips {
    /** Below this per minute the parked charge line reads as idle, not as a trickle rate. */
    public static final double PERCENT_DEADBAND_PER_MINUTE = 0.05;

    private GaugeTooltips() {
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("nerocompanion.gui.gauge." + key, args);
    }

    /** The bay's own buffer: amount, net rate, charging count and full/empty state. */
    public static void buffer(List<Component> out, long stored, long capacity, double netPerTick, int charging) {
        out.add(tr("bay_power"));
        // Without a capacity there is nothing to show a percent or full/empty state against.
        if (capacity <= 0) {
            out.add(tr("energy.no_buffer"));
            return;
        }
        out.add(tr("energy.amount", GaugeMath.compact(stored), GaugeMath.compact(capacity),
            GaugeMath.percent(stored, capacity)));
        out.add(tr("energy.net", GaugeMath.signedRate(netPerTick)));
        if (charging > 0) out.add(tr("bay_power.charging", charging));
        // Full is checked first; capacity > 0 here, so the two cannot both apply.
        if (stored >= capacity) out.add(tr("energy.full"));
        else if (stored <= 0) out.add(tr("energy.empty"));
    }

    /** A companion's battery: last known percent while not loaded, otherwise amount plus charging
     * rate and time to full, or drain rate and time left, or a "no drain" hint. */
    public static void battery(List<Component> out, boolean loaded, long stored, long capacity,
                               long chargingPerTick, long drainPerSecond, boolean asleep, Component mode) {
        out.add(tr("battery"));
        if (!loaded) {
            // percent() returns 0 for a non-positive capacity, so this line needs no capacity
            // check.
            out.add(tr("battery.last_known", GaugeMath.percent(stored, capacity)));
            out.add(tr("battery.away"));
            return;
        }
        if (capacity <= 0) {
            out.add(tr("energy.no_buffer"));
            return;
        }
        out.add(tr("energy.amount", GaugeMath.compact(stored), GaugeMath.compact(capacity),
            GaugeMath.percent(stored, capacity)));
        if (chargingPerTick > 0) {
            out.add(tr("battery.charging", GaugeMath.rate(chargingPerTick)));
            if (stored < capacity) {
                out.add(tr("battery.full_in",
                    GaugeMath.duration((long) Math.ceil((double) (capacity - stored) / chargingPerTick))));
            }
        } else if (!asleep && drainPerSecond > 0) {
            out.add(tr("battery.drain", GaugeMath.rate(drainPerSecond), mode));
            // The drain is per second, so whole seconds are rounded up and then converted to
            // ticks: 250 stored at 100 per second gives 3 s, which is 60 ticks and reads "3s".
            out.add(tr("battery.left", GaugeMath.duration((long) Math.ceil((double) stored / drainPerSecond) * 20L)));
        } else {
            out.add(tr("battery.no_drain"));
        }
        if (stored >= capacity) out.add(tr("energy.full"));
    }

    /**
     * A parked charge as percent, with rate per minute and time to full while it is charging,
     * otherwise the given state line.
     */
    public static void parkedCharge(List<Component> out, Component name, int percent, double percentPerTick,
                                    Component stateLine) {
        out.add(name);
        out.add(tr("parked.amount", Math.max(0, Math.min(100, percent))));
        // Per tick times 20 times 60: 0.01 percent per tick is 12 per minute.
        double perMinute = percentPerTick * GaugeMath.TICKS_PER_SECOND * 60.0;
        // The early return also keeps the division below away from zero and negative rates.
        if (percent >= 100 || perMinute <= PERCENT_DEADBAND_PER_MINUTE) {
            out.add(stateLine);
            return;
        }
        out.add(tr("parked.rate", GaugeMath.rate(perMinute)));
        // Example: at 40 percent and 0.01 per tick, 60 / 0.01 gives 6,000 ticks, which reads "5m
        // 00s".
        long ticksLeft = (long) Math.ceil((100 - percent) / percentPerTick);
        out.add(tr("parked.full_in", GaugeMath.duration(ticksLeft)));
    }

    /** Points needed for the next bond level, below level 4. */
    public static void bondPoints(List<Component> out, int points, int untilNextLevel) {
        if (points < 4 && untilNextLevel > 0) {
            out.add(tr("bond.next", GaugeMath.grouped(untilNextLevel)));
        }
    }
}
