package za.co.weldedor.nerocompanion.compat.creatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Bridge-fed registry of nerocreatures' tamed creatures. The bridge reports ownership
 * and commands through {@link CompanionPetHooksImpl}; keys are pet UUIDs.
 */
public final class CreaturePets {

    public static final int MAX_PER_OWNER = 64;
    /**
     * Commands are matched exactly, so "Sit" is ignored.
     */
    public static final Set<String> COMMANDS = Set.of("sit", "guard", "follow");

    /** A tracked creature: which pet, which species, what it was last told. */
    public record Pet(UUID petId, String type, String command, int bondPoints) {}

    /**
     * Two maps kept in step: every pet under BY_OWNER has an OWNER_OF entry pointing back to that
     * owner. Plain HashMaps are enough only because every accessor is synchronized on the class.
     */
    private static final Map<UUID, LinkedHashMap<UUID, Pet>> BY_OWNER = new HashMap<>();
    private static final Map<UUID, UUID> OWNER_OF = new HashMap<>();

    private CreaturePets() {}

    /** Bridge contract: a creature was tamed by an owner. Re-taming just refreshes. */
    public static synchronized void tamed(UUID owner, UUID petId, String type) {
        if (owner == null || petId == null) return;
        // Releasing first moves a pet tamed by a new owner out of its old owner's list. A re-tame
        // also resets the command to follow and bond points to 0, and makes the pet the newest
        // entry.
        released(petId); // drop any previous ownership entry first
        LinkedHashMap<UUID, Pet> pets = BY_OWNER.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        pets.put(petId, new Pet(petId, type == null ? "" : type, "follow", 0));
        OWNER_OF.put(petId, owner);
        // Cap by FIFO eviction — insertion order, so the OLDEST pet leaves, never the newest.
        while (pets.size() > MAX_PER_OWNER) {
            UUID oldest = pets.keySet().iterator().next();
            pets.remove(oldest);
            OWNER_OF.remove(oldest);
        }
    }

    /**
     * Bridge contract: this pet's command changed (sit/guard/follow). Unknown
     * pets and unknown commands are ignored.
     */
    public static synchronized void command(UUID petId, String command) {
        UUID owner = OWNER_OF.get(petId);
        if (owner == null || command == null || !COMMANDS.contains(command)) return;
        LinkedHashMap<UUID, Pet> pets = BY_OWNER.get(owner);
        if (pets == null) return;
        Pet prev = pets.get(petId);
        // Putting to an existing key keeps its insertion position, so a command change does not
        // affect eviction order.
        if (prev != null) pets.put(petId, new Pet(petId, prev.type(), command, prev.bondPoints()));
    }

    /** Bridge contract: the pet died or was untamed. */
    public static synchronized void released(UUID petId) {
        UUID owner = OWNER_OF.remove(petId);
        if (owner == null) return;
        LinkedHashMap<UUID, Pet> pets = BY_OWNER.get(owner);
        if (pets != null) {
            pets.remove(petId);
            // Owners with no pets left are removed, so BY_OWNER holds only non-empty maps.
            if (pets.isEmpty()) BY_OWNER.remove(owner);
        }
    }

    /** The owner's tracked pets, oldest-tamed first; empty when none. */
    public static synchronized List<Pet> petsOf(UUID owner) {
        LinkedHashMap<UUID, Pet> pets = BY_OWNER.get(owner);
        // Returns an unmodifiable snapshot taken under the lock; later registry changes do not
        // show in it.
        return pets == null ? List.of() : List.copyOf(new ArrayList<>(pets.values()));
    }

    /** Who tamed this pet, when tracked. */
    public static synchronized Optional<UUID> ownerOf(UUID petId) {
        return Optional.ofNullable(OWNER_OF.get(petId));
    }

    /** Drops all of an owner's pets. Returns the count dropped. */
    public static synchronized int forgetOwner(UUID owner) {
        LinkedHashMap<UUID, Pet> pets = BY_OWNER.remove(owner);
        if (pets == null) return 0;
        // Every reverse entry is cleared so size() and ownerOf stay consistent with BY_OWNER.
        pets.keySet().forEach(OWNER_OF::remove);
        return pets.size();
    }

    /** Total tracked pets across owners. */
    public static synchronized int size() {
        return OWNER_OF.size();
    }

    /** Reset all state. */
    public static synchronized void clear() {
        BY_OWNER.clear();
        OWNER_OF.clear();
    }
}
