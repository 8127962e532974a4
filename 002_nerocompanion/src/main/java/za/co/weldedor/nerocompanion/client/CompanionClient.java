package za.co.weldedor.nerocompanion.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import za.co.weldedor.nerocompanion.ClientBridge;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.client.model.AnimTracks;
import za.co.weldedor.nerocompanion.client.screen.RemoteRadialScreen;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * Client bridge implementation: routes payloads into {@link ClientState} and {@link ClientHooks},
 * and runs the client-tick input handling (remote radial, key bindings).
 */
public final class CompanionClient implements ClientBridge {

    /** Ticks the remote's use must be held before the radial opens. */
    private static final int RADIAL_HOLD_TICKS = 4;

    /**
     * radialPending is set by remoteHeld and consumed on the next tick. radialOpenedThisUse stops
     * one held use from opening the radial twice.
     */
    private static boolean radialPending;
    private static boolean radialOpenedThisUse;

    private CompanionClient() {
    }

    /** Install as the client bridge and boot the companion client content. */
    public static void init() {
        ClientBridge.install(new CompanionClient());
        ClientCompanionContent.init();
    }

    public static void tick() {
        GalleryCaptureHarness.tick();
        Minecraft mc = Minecraft.getInstance();
        // With no player, a pending open is dropped and tick listeners are skipped.
        if (mc.player == null) {
            radialPending = false;
            return;
        }
        ClientHooks.tick();

        // Hold-to-open radial: holding the remote's use past the threshold opens the radial once
        // per use.
        if (!mc.player.isUsingItem()) {
            // Letting go of the use re-arms the radial for the next hold.
            radialOpenedThisUse = false;
        }
        // The flag clears even when a screen is already open, so the request is dropped, not
        // deferred.
        if (radialPending) {
            radialPending = false;
            if (Screens.current() == null) {
                // Stop using the item before the radial takes over.
                if (mc.gameMode != null) {
                    mc.gameMode.releaseUsingItem(mc.player);
                }
                RemoteRadialScreen.open(targetUnderCrosshair());
            }
        }

        // Every queued press is drained so none carries over. Two presses in one tick leave the
        // HUD as it was.
        while (ClientKeys.HUD_TOGGLE.consumeClick()) {
            ClientState.toggleHud();
        }
        while (ClientKeys.OPEN_COMPANION.consumeClick()) {
            // The crosshair target wins over the highlight. entry is only read when target is
            // null, and the check below proves it non-null then.
            UUID target = targetUnderCrosshair();
            Payloads.HudEntry entry = ClientState.highlightedEntry();
            if (target == null && entry == null) {
                Screens.actionBar(Component.translatable("gui.nerocompanion.remote.none"));
                continue;
            }
            Services.NETWORK.sendToServer(new Payloads.OpenCompanion(target != null ? target : entry.companionId()));
        }
    }

    /**
     * The HUD-synced companion under the crosshair (within 16 blocks), refreshing its highlight.
     * Null when not looking at such a companion.
     */
    private static UUID targetUnderCrosshair() {
        Minecraft mc = Minecraft.getInstance();
        // The squared distance is compared with 16 * 16 = 256, which avoids a square root. A
        // companion missing from the HUD list gives null.
        if (mc.crosshairPickEntity instanceof CompanionEntity && mc.player != null
                && mc.crosshairPickEntity.distanceToSqr(mc.player) <= 16 * 16) {
            Payloads.HudEntry entry = ClientState.byEntityId(mc.crosshairPickEntity.getId());
            if (entry != null) {
                ClientState.highlight(entry.companionId());
                return entry.companionId();
            }
        }
        return null;
    }

    // ---- Bridge: companion remote ------------------------------------------

    @Override
    public void remoteHeld(int ticksHeld) {
        // This fires once per use, on the first call with 4 or more ticks held. The actual open
        // waits for tick().
        if (ticksHeld >= RADIAL_HOLD_TICKS && !radialOpenedThisUse) {
            radialOpenedThisUse = true;
            radialPending = true;
        }
    }

    @Override
    public void remoteTap() {
        // A tap on an owned companion asks the server to open it.
        Minecraft mc = Minecraft.getInstance();
        // With no companion under the crosshair and a non-empty HUD list, a tap does nothing.
        if (mc.crosshairPickEntity instanceof CompanionEntity) {
            Payloads.HudEntry entry = ClientState.byEntityId(mc.crosshairPickEntity.getId());
            if (entry == null) {
                Screens.actionBar(Component.translatable("gui.nerocompanion.reason.not_owner"));
            } else {
                ClientState.highlight(entry.companionId());
                Services.NETWORK.sendToServer(new Payloads.OpenCompanion(entry.companionId()));
            }
        } else if (ClientState.hud().isEmpty()) {
            Screens.actionBar(Component.translatable("gui.nerocompanion.remote.none"));
        }
    }

    // ---- Bridge: sync handlers ---------------------------------------------

    @Override
    public void onHudSync(Payloads.HudSync payload) {
        ClientState.setHud(payload.entries());
    }

    @Override
    public void onCompanionSnapshot(Payloads.CompanionSnapshot payload) {
        ClientState.setCompanion(payload);
    }

    @Override
    public void onChatter(Payloads.Chatter payload) {
        ClientHooks.chatter(payload);
    }

    @Override
    public void onScoutMarks(Payloads.ScoutMarks payload) {
        ClientHooks.scoutMarks(payload);
    }

    @Override
    public void onBaySnapshot(Payloads.BaySnapshot payload) {
        ClientState.setBay(payload);
    }

    @Override
    public void onLookCatalogue(Payloads.LookCatalogue payload) {
        ClientLooks.accept(payload.looks());
    }

    @Override
    public void onImpulse(int entityId, int impulse) {
        AnimTracks.impulse(entityId, impulse);
    }

}
