package za.co.weldedor.nerocompanion.scout.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import za.co.weldedor.nerocompanion.client.ClientHooks;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.registry.ModSounds;
import za.co.weldedor.nerocompanion.scout.ScoutMarkStore;

/**
 * Client state for friendly Scout Drones: the mark buffer fed by the scout marks
 * payload, the mark particle loop, and the danger flash. Timing runs on the
 * client's own tick counter.
 */
public final class ScoutClient {
    private ScoutClient() {}

    /** Render a mark's particle outline this often. */
    private static final int MARK_PARTICLE_TICKS = 5;
    /** How long a drone "flashes its display" on an alert. */
    private static final int FLASH_TICKS = 20;

    /**
     * Marks are stamped with clientTicks when they arrive, so their TTL counts client ticks from
     * receipt.
     */
    private static final ScoutMarkStore STORE = new ScoutMarkStore();
    /**
     * This maps a drone's entity id to the client tick at which its flash ends.
     */
    private static final Map<Integer, Long> FLASHES = new HashMap<>();

    /** Client tick counter — the particle cadence, flash clock and mark timestamps. */
    private static long clientTicks;
    private static ClientLevel lastLevel;

    public static void register() {
        ClientHooks.onScoutMarks(p -> STORE.receive(p.marks(), p.ttlTicks(), clientTicks));
        ClientHooks.onChatter(ScoutClient::onChatter);
        ClientHooks.onTick(ScoutClient::tick);
    }

    private static void onChatter(Payloads.Chatter p) {
        if (!"chatter.nerocompanion.scout.danger".equals(p.key())) return;
        // A repeated alert overwrites the old expiry and restarts the full flash.
        FLASHES.put(p.entityId(), clientTicks + FLASH_TICKS);
        // The alert sounds from the drone that raised it.
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return;
        Entity drone = lvl.getEntity(p.entityId());
        if (drone != null) {
            lvl.playLocalSound(drone.getX(), drone.getY(), drone.getZ(),
                    ModSounds.DANGER_ALERT.get(), SoundSource.NEUTRAL, 0.9f, 1.0f, false);
        }
    }

    private static void tick() {
        // The counter advances every tick, even with no level loaded.
        clientTicks++;
        ClientLevel level = Minecraft.getInstance().level;
        // Leaving a world (level becomes null) also clears marks and flashes.
        if (level != lastLevel) { // world change — old marks have no valid coordinates here
            lastLevel = level;
            STORE.clear();
            FLASHES.clear();
        }
        if (level == null) return;
        RandomSource rand = level.getRandom();

        if (clientTicks % MARK_PARTICLE_TICKS == 0) {
            // Kind 0 marks show as glow motes, all others as crimson spores.
            for (var m : STORE.active(clientTicks)) {
                outline(level, rand, m.pos(), m.kind() == 0
                        ? ParticleTypes.GLOW : ParticleTypes.CRIMSON_SPORE);
            }
        }

        Iterator<Map.Entry<Integer, Long>> it = FLASHES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Expired entries are removed by time, even when the drone is no longer loaded.
            if (clientTicks >= e.getValue()) { it.remove(); continue; }
            Entity drone = level.getEntity(e.getKey());
            // The tick increments before this check, so a 20-tick flash gets bursts at 15, 10 and
            // 5 ticks left. At 0 ticks left the entry is removed first.
            if (drone != null && (e.getValue() - clientTicks) % 5 == 0) {
                for (int i = 0; i < 6; i++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            drone.getX() + rand.nextGaussian() * 0.2,
                            drone.getY() + drone.getBbHeight() * 0.5 + rand.nextGaussian() * 0.2,
                            drone.getZ() + rand.nextGaussian() * 0.2, 0, 0, 0);
                }
            }
        }
    }

    /** A few particles on random edges of the block — a wireframe-ish outline. */
    private static void outline(ClientLevel level, RandomSource rand, BlockPos pos, ParticleOptions particle) {
        for (int i = 0; i < 3; i++) {
            double[] f = {rand.nextDouble(), rand.nextDouble(), rand.nextDouble()};
            int axis = rand.nextInt(3);
            for (int a = 0; a < 3; a++) {
                // Two of the three axes are pinned 0.02 outside the cube and the third runs free,
                // so each particle lands along one of the block's 12 edges.
                if (a != axis) f[a] = rand.nextBoolean() ? -0.02 : 1.02;
            }
            level.addParticle(particle, pos.getX() + f[0], pos.getY() + f[1], pos.getZ() + f[2], 0, 0, 0);
        }
    }

    /** True while an alert flash is live on this drone. */
    public static boolean flashing(int entityId) {
        // This turns false only once tick() has removed the entry, on the tick clientTicks reaches
        // the expiry.
        return FLASHES.containsKey(entityId);
    }

}
