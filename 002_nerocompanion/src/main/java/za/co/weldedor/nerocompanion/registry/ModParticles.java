/*
 * Registers five simple particle types with the shared registration provider under the
 * nerocompanion namespace, and also keeps a plain list of their names. Calling init loads the
 * class, which runs the registrations.
 */
package za.co.weldedor.nerocompanion.registry;

import java.util.List;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModParticles {

    /**
     * Static fields initialise in textual order, so this provider has to stay above the entries
     * that register through it.
     */
    public static final RegistrationProvider<ParticleType<?>> PARTICLES =
            Services.REGISTRATION.provider(Registries.PARTICLE_TYPE, "nerocompanion");

    public static final RegistrationProvider.RegistryEntry<SimpleParticleType>
            CHARGE_SPARK = register("charge_spark");

    public static final RegistrationProvider.RegistryEntry<SimpleParticleType>
            SLEEP_Z = register("sleep_z");

    public static final RegistrationProvider.RegistryEntry<SimpleParticleType>
            SCOUT_PING = register("scout_ping");

    public static final RegistrationProvider.RegistryEntry<SimpleParticleType>
            BOND_HEART = register("bond_heart");

    public static final RegistrationProvider.RegistryEntry<SimpleParticleType>
            SCRAP_PUFF = register("scrap_puff");

    /**
     * Written out separately from the register calls, so it matches them only while both are
     * edited together.
     */
    public static final List<String> IDS = List.of(
            "charge_spark", "sleep_z", "scout_ping", "bond_heart", "scrap_puff");

    private static RegistrationProvider.RegistryEntry<SimpleParticleType> register(String path) {
        // The empty braces make each entry its own anonymous subclass of SimpleParticleType.
        return PARTICLES.register(path, key -> new SimpleParticleType(false) {});
    }

    private ModParticles() {}

    public static void init() {}
}
