package za.co.weldedor.nerocompanion.compat.nerotech;

import za.co.weldedor.nerocompanion.compat.SiblingCompat;

/**
 * NeroTech interop — optional and hard-dependency-free.
 *
 * <p>Only NeroTech's presence is checked; no wireless charging node is offered.
 */
public final class NerotechCompat {

    public static final String MOD_ID = "nerotech";

    private NerotechCompat() {}

    /** Whether NeroTech is present. */
    public static boolean isLoaded() {
        // Checked on every call, with no cached state and no NeroTech type touched.
        return SiblingCompat.isLoaded(MOD_ID);
    }

    /** Whether a companion may charge at a NeroTech node. Always false. */
    public static boolean wirelessChargingNode() {
        // A fixed answer, whatever mods are loaded.
        return false;
    }

}
