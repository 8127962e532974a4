package za.co.weldedor.nerocompanion.client;

import za.co.weldedor.nerocompanion.client.emote.EmoteBubbles;
import za.co.weldedor.nerocompanion.client.fx.CompanionFx;
import za.co.weldedor.nerocompanion.client.item.CompanionItemProperties;
import za.co.weldedor.nerocompanion.client.perch.PerchPose;
import za.co.weldedor.nerocompanion.scout.client.ScoutClient;

/**
 * All companion client content behind one call. Groups the Scout Drone client plus the
 * companion presentation effects (emote bubble, perch pose, FX, item properties).
 */
public final class ClientCompanionContent {

    private static boolean done;

    private ClientCompanionContent() {
    }

    /** Boot the companion client content once; later calls do nothing. */
    public static synchronized void init() {
        if (done) {
            return;
        }
        // done is set before the register calls, so a repeat or re-entrant call returns at once,
        // and a register that throws is not retried.
        done = true;
        ScoutClient.register();
        EmoteBubbles.register();
        PerchPose.register();
        CompanionFx.register();
        CompanionItemProperties.register();
    }
}
