package za.co.weldedor.nerocompanion.compat.nerologistics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.compat.SiblingCompat;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * NeroLogistics compatibility — optional and hard-dependency-free.
 *
 * <p>Lets carry and mining bots deposit into NeroLogistics storage. The
 * mod's API classes are loaded only once {@link #isActive()} is true
 * (guard-before-load, plus a linkage fuse for API drift).
 */
public final class NeroLogisticsCompat {

    public static final String MOD_ID = "nerologistics";

    /**
     * Volatile because driveBayInlet clears it without the lock; readers on other threads see a
     * disarm at once.
     */
    private static volatile boolean active;

    private NeroLogisticsCompat() {}

    /** Activates the bridge when NeroLogistics is present and its API still links. */
    public static void init() {
        init(SiblingCompat.isLoaded(MOD_ID));
    }

    /**
     * Repeated calls are harmless: once active, this returns early. After a failed probe, a later
     * call with the mod present probes again.
     */
    static synchronized void init(boolean present) {
        if (!present || active) {
            return;
        }
        try {
            NeroLogisticsBridge.probe();
            // Set only after the probe has linked, so a failed probe leaves the bridge inactive.
            active = true;
            SiblingCompat.enabled(MOD_ID, "carry and mining bots can deposit into drive bays");
        } catch (RuntimeException | LinkageError e) {
            SiblingCompat.failed(MOD_ID, e);
        }
    }

    public static boolean isActive() {
        return active;
    }

    /** Disarms the bridge, for tests that cycle presence. */
    static synchronized void reset() {
        active = false;
    }

    /**
     * The inlet a bot delivers cargo into when its task block is a NeroLogistics
     * device — a storage node, or any block of a network. Null when the block
     * offers nothing to deliver into or the bridge is inactive.
     */
    @Nullable
    public static Container driveBayInlet(ServerLevel level, BlockPos pos, @Nullable BlockEntity entity) {
        // Checking this first means the bridge class, and with it the mod's types, is never loaded
        // while inactive.
        if (!active) {
            return null;
        }
        try {
            return NeroLogisticsBridge.inlet(level, pos, entity);
        } catch (RuntimeException | LinkageError e) {
            // A failing call disarms the bridge.
            active = false;
            // From here on every call returns null until init succeeds again.
            SiblingCompat.failed(MOD_ID, e);
            return null;
        }
    }

    /** Registering a companion as a network endpoint is not supported. */
    public static boolean registerEndpoint(CompanionEntity bot) {
        return false;
    }

}
