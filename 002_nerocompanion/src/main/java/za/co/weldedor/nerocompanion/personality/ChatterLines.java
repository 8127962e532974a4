package za.co.weldedor.nerocompanion.personality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * The data-driven line source: every chatter line is a lang key paired with an emote and a
 * {@link ChatterEvent}, grouped into per-{@link Trait} pools. Adding a line is one
 * {@code pool()} entry here + its prose in the lang file; adding a whole trait is one more
 * {@code pool()} call — there is no per-trait code path.
 *
 * <p>IDs are stable and readable: {@code chatter.nerocompanion.<trait>.<n>}.
 */
public final class ChatterLines {

    private ChatterLines() {}

    /**
     * One line: the lang key the prose resolves through, the trait and event pool it belongs to,
     * the emote the overlay draws, and an optional SECOND emote.
     */
    public record Line(String key, Trait trait, ChatterEvent event, Emote first, @Nullable Emote second) {
        /** {@code null} on every single-reaction line. */
        @Override
        public @Nullable Emote second() {
            return second;
        }
    }

    /**
     * Filled only by the static pool() calls below. pool(trait) returns null for a trait without
     * one, and allKeys and pick then throw NullPointerException, so every Trait constant needs a
     * pool.
     */
    private static final Map<Trait, List<Line>> BY_TRAIT = new EnumMap<>(Trait.class);
    /**
     * Holds every pool line plus the shared lines. put overwrites, so a repeated key keeps the
     * last line registered.
     */
    private static final Map<String, Line> BY_KEY = new HashMap<>();

    /**
     * Arguments come in groups of three (event, first emote, second emote or null). A length that
     * is not a multiple of 3 overruns the array, and a misplaced argument fails its cast.
     */
    private static void pool(Trait trait, Object... triples) {
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < triples.length; i += 3) {
            // Keys are numbered by position starting at 1, so the third triple becomes ".3".
            // Inserting a line mid-pool renumbers every later key and shifts its lang text;
            // appending keeps existing keys stable.
            String key = key(trait, lines.size() + 1);
            Line line = new Line(
                    key, trait, (ChatterEvent) triples[i], (Emote) triples[i + 1], (Emote) triples[i + 2]);
            lines.add(line);
            BY_KEY.put(key, line);
        }
        // Callers cannot modify a pool.
        BY_TRAIT.put(trait, Collections.unmodifiableList(lines));
    }

    /** The stable, readable id for the nth line of a trait pool. */
    public static String key(Trait trait, int n) {
        // For example, key(trait, 4) gives "chatter.nerocompanion." + trait.id() + ".4".
        return "chatter.nerocompanion." + trait.id() + "." + n;
    }

    /**
     * Null for a trait that has no pool() call.
     */
    public static List<Line> pool(Trait trait) {
        return BY_TRAIT.get(trait);
    }

    /** Resolve a synced lang key back to its line (emote + event). */
    public static Optional<Line> byKey(String key) {
        // An unknown key resolves to empty.
        return Optional.ofNullable(BY_KEY.get(key));
    }

    /** The line every trait shares for an event, if any. */
    public static Optional<Line> shared(ChatterEvent event) {
        // Only DANGER has a shared line.
        return Optional.ofNullable(SHARED.get(event));
    }

    /** Every key, pool order, followed by the shared lines. */
    public static List<String> allKeys() {
        // Traits in declaration order, then shared lines. The caller gets a fresh, mutable list.
        List<String> keys = new ArrayList<>();
        for (Trait trait : Trait.values()) {
            for (Line line : pool(trait)) {
                keys.add(line.key());
            }
        }
        for (Line line : SHARED.values()) {
            keys.add(line.key());
        }
        return keys;
    }

    // Triples: event, first emote, optional second (null = single-glyph line).
    static {
        // Static blocks run in textual order, so SHARED is still null while these pools are built.
        // Nothing here may call pick or shared. No pool holds DANGER lines because pick always
        // resolves DANGER to the shared line. Pools differ in how many lines they give each event;
        // SHOWOFF, for example, has two TRICK lines and three IDLE lines.
        pool(Trait.CURIOUS,
                ChatterEvent.DEPLOY, Emote.QUESTION, Emote.SPARKLE,
                ChatterEvent.LOW_BATTERY, Emote.BOLT, Emote.QUESTION,
                ChatterEvent.ORE_FOUND, Emote.ORE, Emote.QUESTION,
                ChatterEvent.ORE_FOUND, Emote.ORE, Emote.EXCLAIM,
                ChatterEvent.JOB_DONE, Emote.TICK, Emote.QUESTION,
                ChatterEvent.PETTED, Emote.HEART, Emote.QUESTION,
                ChatterEvent.PETTED, Emote.HEART, Emote.EYE,
                ChatterEvent.IDLE, Emote.EYE, Emote.DOTS,
                ChatterEvent.IDLE, Emote.DOTS, null,
                ChatterEvent.IDLE, Emote.EYE, Emote.SPARKLE,
                ChatterEvent.STRANGER, Emote.EYE, Emote.QUESTION,
                ChatterEvent.BOND_UP, Emote.HEART, Emote.SPARKLE,
                ChatterEvent.TRICK, Emote.SPIRAL, Emote.SPARKLE,
                ChatterEvent.IDLE, Emote.LEAF, Emote.QUESTION,
                ChatterEvent.THREAT_SPOTTED, Emote.EYE, Emote.DANGER,
                ChatterEvent.TARGET_DOWN, Emote.TICK, Emote.QUESTION
        );
        pool(Trait.LOYAL,
                ChatterEvent.DEPLOY, Emote.TICK, Emote.SHIELD,
                ChatterEvent.LOW_BATTERY, Emote.BOLT, Emote.HOME,
                ChatterEvent.ORE_FOUND, Emote.ORE, Emote.TICK,
                ChatterEvent.JOB_DONE, Emote.TICK, null,
                ChatterEvent.JOB_DONE, Emote.TICK, Emote.HEART,
                ChatterEvent.PETTED, Emote.HEART, null,
                ChatterEvent.PETTED, Emote.HEART, Emote.SHIELD,
                ChatterEvent.IDLE, Emote.SHIELD, Emote.EYE,
                ChatterEvent.IDLE, Emote.HOURGLASS, Emote.TICK,
                ChatterEvent.IDLE, Emote.HEART, Emote.HOME,
                ChatterEvent.STRANGER, Emote.SHIELD, Emote.EXCLAIM,
                ChatterEvent.BOND_UP, Emote.HEART, Emote.STAR,
                ChatterEvent.TRICK, Emote.TICK, Emote.STAR,
                ChatterEvent.IDLE, Emote.HOME, Emote.HEART,
                ChatterEvent.THREAT_SPOTTED, Emote.SHIELD, Emote.DANGER,
                ChatterEvent.TARGET_DOWN, Emote.SHIELD, Emote.TICK
        );
        pool(Trait.GRUMPY,
                ChatterEvent.DEPLOY, Emote.PUFF, null,
                ChatterEvent.LOW_BATTERY, Emote.BOLT, Emote.PUFF,
                ChatterEvent.ORE_FOUND, Emote.ORE, Emote.PUFF,
                ChatterEvent.JOB_DONE, Emote.TICK, Emote.PUFF,
                ChatterEvent.JOB_DONE, Emote.PUFF, null,
                ChatterEvent.PETTED, Emote.PUFF, Emote.HEART,
                ChatterEvent.PETTED, Emote.SWEAT, Emote.HEART,
                ChatterEvent.IDLE, Emote.PUFF, Emote.DOTS,
                ChatterEvent.IDLE, Emote.SUN, Emote.PUFF,
                ChatterEvent.IDLE, Emote.SWEAT, Emote.PUFF,
                ChatterEvent.STRANGER, Emote.PUFF, Emote.EXCLAIM,
                ChatterEvent.BOND_UP, Emote.PUFF, Emote.HEART,
                ChatterEvent.TRICK, Emote.PUFF, Emote.EXCLAIM,
                ChatterEvent.IDLE, Emote.CROSS, null,
                ChatterEvent.THREAT_SPOTTED, Emote.PUFF, Emote.TARGET,
                ChatterEvent.TARGET_DOWN, Emote.PUFF, Emote.TICK
        );
        pool(Trait.SLEEPY,
                ChatterEvent.DEPLOY, Emote.ZZ, null,
                ChatterEvent.LOW_BATTERY, Emote.BOLT, Emote.ZZ,
                ChatterEvent.ORE_FOUND, Emote.ORE, Emote.ZZ,
                ChatterEvent.JOB_DONE, Emote.TICK, Emote.MOON,
                ChatterEvent.JOB_DONE, Emote.ZZ, Emote.TICK,
                ChatterEvent.PETTED, Emote.HEART, Emote.ZZ,
                ChatterEvent.PETTED, Emote.HEART, Emote.MOON,
                ChatterEvent.IDLE, Emote.ZZ, null,
                ChatterEvent.IDLE, Emote.MOON, Emote.QUESTION,
                ChatterEvent.IDLE, Emote.DOTS, Emote.ZZ,
                ChatterEvent.STRANGER, Emote.ZZ, Emote.CROSS,
                ChatterEvent.BOND_UP, Emote.HEART, Emote.MOON,
                ChatterEvent.TRICK, Emote.SPIRAL, Emote.MOON,
                ChatterEvent.IDLE, Emote.HOURGLASS, Emote.DOTS,
                ChatterEvent.THREAT_SPOTTED, Emote.ZZ, Emote.EXCLAIM,
                ChatterEvent.TARGET_DOWN, Emote.TICK, Emote.ZZ
        );
        pool(Trait.SHOWOFF,
                ChatterEvent.DEPLOY, Emote.STAR, Emote.SUN,
                ChatterEvent.LOW_BATTERY, Emote.BOLT, Emote.STAR,
                ChatterEvent.ORE_FOUND, Emote.ORE, Emote.STAR,
                ChatterEvent.JOB_DONE, Emote.STAR, Emote.TICK,
                ChatterEvent.JOB_DONE, Emote.SPARKLE, Emote.STAR,
                ChatterEvent.PETTED, Emote.HEART, Emote.SUN,
                ChatterEvent.PETTED, Emote.HEART, Emote.NOTE,
                ChatterEvent.IDLE, Emote.SPARKLE, Emote.EXCLAIM,
                ChatterEvent.IDLE, Emote.NOTE, null,
                ChatterEvent.IDLE, Emote.SUN, Emote.SPARKLE,
                ChatterEvent.STRANGER, Emote.STAR, Emote.NOTE,
                ChatterEvent.BOND_UP, Emote.STAR, Emote.HEART,
                ChatterEvent.TRICK, Emote.STAR, Emote.SUN,
                ChatterEvent.TRICK, Emote.SPARKLE, Emote.NOTE,
                ChatterEvent.THREAT_SPOTTED, Emote.TARGET, Emote.STAR,
                ChatterEvent.TARGET_DOWN, Emote.STAR, Emote.SPARKLE
        );
        pool(Trait.SHY,
                ChatterEvent.DEPLOY, Emote.BLUSH, null,
                ChatterEvent.LOW_BATTERY, Emote.BOLT, Emote.SWEAT,
                ChatterEvent.ORE_FOUND, Emote.ORE, Emote.DOTS,
                ChatterEvent.JOB_DONE, Emote.TICK, Emote.BLUSH,
                ChatterEvent.JOB_DONE, Emote.DOTS, Emote.BLUSH,
                ChatterEvent.PETTED, Emote.BLUSH, null,
                ChatterEvent.PETTED, Emote.BLUSH, Emote.HEART,
                ChatterEvent.IDLE, Emote.DOTS, null,
                ChatterEvent.IDLE, Emote.SWEAT, Emote.DOTS,
                ChatterEvent.IDLE, Emote.EYE, Emote.BLUSH,
                ChatterEvent.STRANGER, Emote.SWEAT, Emote.BLUSH,
                ChatterEvent.BOND_UP, Emote.HEART, Emote.BLUSH,
                ChatterEvent.TRICK, Emote.BLUSH, Emote.EYE,
                ChatterEvent.IDLE, Emote.HEART, null,
                ChatterEvent.THREAT_SPOTTED, Emote.SWEAT, Emote.DANGER,
                ChatterEvent.TARGET_DOWN, Emote.TICK, Emote.BLUSH
        );
    }

    /** Lines every trait shares, by event. */
    private static final Map<ChatterEvent, Line> SHARED;

    static {
        // The danger key is a literal and is not built by key(), so it cannot collide with pool
        // numbering. It must match DANGER_KEY and the BY_KEY entry below.
        SHARED = new EnumMap<>(ChatterEvent.class);
        // The danger line — the same for every trait.
        Line danger = new Line(
                "chatter.nerocompanion.scout.danger", Trait.CURIOUS, ChatterEvent.DANGER, Emote.DANGER, null);
        SHARED.put(ChatterEvent.DANGER, danger);
        // Registered here too so a synced danger key resolves through byKey.
        BY_KEY.put("chatter.nerocompanion.scout.danger", danger);
    }

    /** Lang key of the shared danger line. */
    public static final String DANGER_KEY = "chatter.nerocompanion.scout.danger";

    /**
     * Pick the line to SHOW for a (trait, event). {@code roll} is any salt the caller supplies.
     * Events with a shared line always resolve to it; everything else picks from the trait's own
     * pool by event, falling back to idle when a trait has no line for it.
     */
    public static Line pick(Trait trait, ChatterEvent event, int roll) {
        // A shared line wins for every trait, without consulting the pool.
        Line shared = SHARED.get(event);
        if (shared != null) {
            return shared;
        }
        List<Line> candidates = new ArrayList<>();
        for (Line line : pool(trait)) {
            if (line.event() == event) {
                candidates.add(line);
            }
        }
        // Falls back to IDLE lines. A pool with neither the event nor IDLE would leave this empty,
        // and floorMod by zero would throw. Every pool above has IDLE lines.
        if (candidates.isEmpty()) {
            for (Line line : pool(trait)) {
                if (line.event() == ChatterEvent.IDLE) {
                    candidates.add(line);
                }
            }
        }
        // floorMod keeps the index non-negative for any roll: roll -1 over 3 candidates picks
        // index 2.
        return candidates.get(Math.floorMod(roll, candidates.size()));
    }
}
