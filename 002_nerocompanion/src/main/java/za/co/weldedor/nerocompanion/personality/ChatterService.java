package za.co.weldedor.nerocompanion.personality;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;

/**
 * The one emit point: trigger call sites classify their moment into a {@link ChatterEvent} and
 * call {@link #say}. This class decides IF something speaks (cadence, volume, silence chips, the
 * privacy setting) and sends the {@link Payloads.Chatter} to the players who may hear it.
 */
public final class ChatterService {

    private ChatterService() {}
    /** Maximum chatter radius; an owner's view distance can only shrink it. */
    public static final double MAX_RANGE = 32.0D;

    /** The companion's effective chatter volume right now, from its fitted chips. */
    public static ChatterVolume volume(CompanionEntity companion) {
        // Precedence among these chips is resolved in ChatterVolume.of.
        List<ChipStack> chips = companion.activeChips();
        return ChatterVolume.of(
                ChipEffects.has(chips, ChipKinds.SILENT_RUNNING),
                ChipEffects.has(chips, ChipKinds.CHATTERBOX),
                ChipEffects.has(chips, ChipKinds.HUSH));
    }

    /**
     * Maybe say {@code event}. Returns whether a line actually fired. No-op on the client, for a
     * removed/sleeping companion, and whenever cadence, volume, silence, or the owner's privacy
     * setting says no.
     */
    public static boolean say(CompanionEntity companion, ChatterEvent event) {
        // Only a server level can emit; the pattern binding also supplies the level used below.
        if (!(companion.level() instanceof ServerLevel level) || companion.isRemoved()
                || companion.isSleepingCompanion()) {
            return false;
        }
        // Fetching the mood marks it touched even when no line fires.
        Mood mood = Mood.of(companion);
        ChatterVolume volume = volume(companion);
        long now = level.getGameTime();
        if (!ChatterCadence.ready(event, volume, now, mood.lastChatter, mood.lastFor(event))) {
            return false;
        }
        // Privacy checked before the clocks move, so a refused line leaves the cadence untouched.
        if (!CompanionPrivacy.chatterAllowed(level.getServer(), companion.ownerId())) {
            return false;
        }
        Trait trait = Trait.byIndex(companion.trait());
        // Any non-negative salt below 65536; pick reduces it with floorMod.
        ChatterLines.Line line = ChatterLines.pick(trait, event, companion.getRandom().nextInt(1 << 16));
        // Both clocks move to the same tick, and only once a line is committed.
        mood.lastChatter = now;
        mood.lastByEvent.put(event, now);

        // Only the lang key and trait ordinal travel; receivers map the key back to a line through
        // byKey.
        Payloads.Chatter payload = new Payloads.Chatter(companion.getId(), line.key(), trait.ordinal());
        send(level, companion, payload);
        return true;
    }

    /**
     * Sends the line to players in range: the owner always, others only with line of sight and
     * chatter allowed. A hidden name limits it to the owner.
     */
    private static void send(ServerLevel level, CompanionEntity companion, Payloads.Chatter chatter) {
        ServerPlayer owner = companion.owner();
        double range = MAX_RANGE;
        if (owner != null) {
            range = Math.min(range, Math.max(2, owner.clientInformation().viewDistance()) * 16.0D);
        }
        // Compared squared against distanceToSqr, so no square root is taken. 32 blocks gives
        // 1024.
        double rangeSq = range * range;
        // Bit 8 of the synced flags: name hidden.
        boolean nameHidden = (companion.syncedFlags() & 8) != 0;
        for (ServerPlayer player : level.players()) {
            boolean isOwner = companion.isOwnedBy(player);
            // With the name hidden, only the owner receives the line.
            if (nameHidden && !isOwner) {
                continue;
            }
            // The owner still has to be in range but skips line of sight and the privacy check.
            // Everyone else needs both.
            if (player.distanceToSqr(companion) <= rangeSq
                    && (isOwner || player.hasLineOfSight(companion))
                    && (isOwner || CompanionPrivacy.chatterAllowed(level.getServer(), player.getUUID()))) {
                Services.NETWORK.sendToPlayer(player, chatter);
            }
        }
    }
}
