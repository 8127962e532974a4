package za.co.weldedor.nerocompanion.compat.nerospace;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerocompanion.compat.SiblingCompat;
import za.co.weldedor.nerolandcore.worldgen.SpaceTags;

/**
 * NeroSpace interop — optional and soft-dependency-free.
 *
 * <p>{@link #environment} hands the rest of the mod an {@link OffWorld}
 * snapshot that the off-world rules read. Whether a level is space at all is
 * decided by {@code SpaceTags.isSpace}; gravity and radiation are read from
 * NeroSpace when it is active.
 */
public final class NerospaceCompat {

    public static final String MOD_ID = "nerospace";

    private static volatile boolean active;

    private NerospaceCompat() {}

    /** Activates the bridge when NeroSpace is present and its API still links. */
    public static void init() {
        init(SiblingCompat.isLoaded(MOD_ID));
    }

    static synchronized void init(boolean present) {
        if (!present || active) {
            return;
        }
        try {
            NerospaceBridge.probe();
            active = true;
            SiblingCompat.enabled(MOD_ID, "companions follow planet gravity and radiation");
        } catch (RuntimeException | LinkageError e) {
            SiblingCompat.failed(MOD_ID, e);
        }
    }

    /** True once {@link #init} has resolved NeroSpace's API. */
    public static boolean isActive() {
        return active;
    }

    /** Disarms the bridge, for tests that cycle presence. */
    static synchronized void reset() {
        active = false;
    }

    /**
     * The off-world snapshot for a position in {@code level}: Earth-normal
     * outside space, a live gravity and radiation read in space, and an
     * unknown-space snapshot when NeroSpace cannot be read.
     */
    public static OffWorld environment(ServerLevel level, BlockPos pos) {
        boolean space;
        try {
            // This check comes from the core library, so space is recognised even when NeroSpace
            // is absent or disarmed.
            space = SpaceTags.isSpace(level);
        } catch (RuntimeException failure) { // level cannot be classified: treat as not space
            // A level that cannot be classified gets the Earth snapshot.
            space = false;
        }
        return environment(space, level, pos);
    }

    /**
     * The core of {@link #environment}: reads NeroSpace for a body already known
     * to be an off-world one. Split out so the fuse and the not-active floor are
     * testable without a level. On a failure it disarms the bridge and returns
     * {@link OffWorld#SPACE_UNKNOWN}.
     */
    static OffWorld environment(boolean offWorld, ServerLevel level, BlockPos pos) {
        // Non-space levels return first, so they never touch the bridge or trip the fuse.
        if (!offWorld) {
            return OffWorld.EARTH;
        }
        // Space with an inactive bridge still reads as off world, but with Earth gravity and no
        // radiation.
        if (!active) {
            return OffWorld.SPACE_UNKNOWN;
        }
        try {
            return NerospaceBridge.environment(level, pos);
        } catch (RuntimeException | LinkageError fuse) {
            // One failure disarms the bridge. Later calls return SPACE_UNKNOWN without retrying
            // until init runs again.
            active = false;
            SiblingCompat.failed(MOD_ID, fuse);
            return OffWorld.SPACE_UNKNOWN;
        }
    }

}
