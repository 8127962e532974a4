/*
 * Registers the companion's sound events with the shared registration provider, records every key
 * in declaration order, and offers helpers that pick a trait's chirp and a randomised pitch. Each
 * field initialiser calls register, which appends to KEYS before registering, so keys() lists
 * sounds in the order they appear below. Calling init only loads the class, which runs all of
 * those initialisers.
 */
package za.co.weldedor.nerocompanion.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

import za.co.weldedor.nerocompanion.personality.Trait;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModSounds {

    public static final RegistrationProvider<SoundEvent> SOUNDS =
            Services.REGISTRATION.provider(Registries.SOUND_EVENT, "nerocompanion");

    /**
     * Must be declared above the entries, because static initialisers run top to bottom and
     * register would hit a null list if KEYS came later.
     */
    private static final List<String> KEYS = new ArrayList<>();

    // Personality chirps, one per trait
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHIRP_CURIOUS = register("chirp.curious");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHIRP_LOYAL   = register("chirp.loyal");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHIRP_GRUMPY  = register("chirp.grumpy");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHIRP_SLEEPY  = register("chirp.sleepy");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHIRP_SHOWOFF = register("chirp.showoff");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHIRP_SHY     = register("chirp.shy");

    // Engine / locomotion
    public static final RegistrationProvider.RegistryEntry<SoundEvent> DRONE_HOVER = register("drone.hover");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> BOT_STEP    = register("bot.step");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> BOT_SERVO   = register("bot.servo");

    // Deploy / recall / charging
    public static final RegistrationProvider.RegistryEntry<SoundEvent> DEPLOY       = register("deploy");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> RECALL       = register("recall");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHARGE_HUM   = register("charge.hum");
    /**
     * Sound key charge.spark lives in the sound registry, apart from the particle of a similar
     * name in the particle registry.
     */
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHARGE_SPARK = register("charge.spark");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CHARGE_FULL  = register("charge.full");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> CRANK_TURN   = register("crank.turn");

    // Alerts
    public static final RegistrationProvider.RegistryEntry<SoundEvent> LOW_BATTERY = register("low_battery");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> DANGER_ALERT = register("danger_alert");

    // Scout / salvage
    public static final RegistrationProvider.RegistryEntry<SoundEvent> SCOUT_PING      = register("scout.ping");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> SALVAGE_CHIME   = register("salvage.chime");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> SALVAGE_RETURN  = register("salvage.return");

    // Petting / sleep / wake
    public static final RegistrationProvider.RegistryEntry<SoundEvent> PET_PURR          = register("pet.purr");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> SLEEP_POWERDOWN  = register("sleep.powerdown");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> WAKE               = register("wake");

    // Polish beats
    public static final RegistrationProvider.RegistryEntry<SoundEvent> FETCH_CATCH        = register("fetch.catch");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> BOND_LEVELUP       = register("bond.levelup");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> SCRAPLING_HATCH   = register("scrapling.hatch");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> MINE_DRILL         = register("mine.drill");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> REPAIR_WELD        = register("repair.weld");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> COMBAT_LUNGE       = register("combat.lunge");
    public static final RegistrationProvider.RegistryEntry<SoundEvent> UI_CLICK           = register("ui.click");

    /**
     * Each call adds the key first, then asks the provider for an entry whose factory builds a
     * variable-range sound event from the identifier it is handed. Calling it twice with one key
     * adds the key to KEYS twice.
     */
    private static RegistrationProvider.RegistryEntry<SoundEvent> register(String key) {
        KEYS.add(key);
        return SOUNDS.register(key, id -> SoundEvent.createVariableRangeEvent(id.identifier()));
    }

    /**
     * A read-only view over KEYS rather than a copy, so callers cannot add keys but would see any
     * later additions.
     */
    public static List<String> keys() {
        return Collections.unmodifiableList(KEYS);
    }

    /**
     * The switch has no default branch, so each Trait constant needs its own case here for the
     * code to compile. Every case reads the entry's current value with get().
     */
    public static SoundEvent chirp(Trait trait) {
        return switch (trait) {
            case CURIOUS  -> CHIRP_CURIOUS.get();
            case LOYAL    -> CHIRP_LOYAL.get();
            case GRUMPY   -> CHIRP_GRUMPY.get();
            case SLEEPY   -> CHIRP_SLEEPY.get();
            case SHOWOFF  -> CHIRP_SHOWOFF.get();
            case SHY      -> CHIRP_SHY.get();
        };
    }

    /** Random pitch between 0.96 and 1.04 (±4%). */
    public static float pitch(RandomSource random) {
        // nextFloat falls in [0, 1) and is scaled by 0.08, so 1.04 itself is never reached. A draw
        // of 0.5 gives 0.96 + 0.04 = 1.0.
        return 0.96f + random.nextFloat() * 0.08f;
    }

    private ModSounds() {}

    /**
     * Invoking this static method triggers class initialisation, which is what performs the
     * registrations above.
     */
    public static void init() {}
}
