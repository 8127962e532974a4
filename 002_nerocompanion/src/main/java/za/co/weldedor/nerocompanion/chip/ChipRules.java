package za.co.weldedor.nerocompanion.chip;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;

/**
 * Datapack-defined chip exclusivity (used by {@link ChipValidation}), read
 * from {@code data/<ns>/chip_rules/exclusive.json}.
 *
 * <p>The default table:
 * <ul>
 *   <li>{@code lamp + silent_running};</li>
 *   <li>{@code chatterbox + hush};</li>
 *   <li>{@code speed + armour}.</li>
 * </ul>
 *
 * <p>Format:
 * <pre>{ "pairs": [["namespace:chip_a", "namespace:chip_b"], ...] }</pre>
 *
 * <p>Exclusivity is symmetric and order-insensitive; a pair naming an unknown
 * chip is skipped with a logged warning naming it.
 */
public final class ChipRules {

    /// Where the file lives in every datapack / mod jar.
    public static final String DIRECTORY = "chip_rules";
    /**
     * Every resource under chip_rules whose path ends with this name is read, from every
     * namespace, and all of them merge into one table.
     */
    public static final String FILE = "exclusive.json";

    /// The table used when no rules file is read.
    public static final Exclusions DEFAULT = new Exclusions(Set.of(
            Exclusions.key(ChipKinds.LAMP.id(), ChipKinds.SILENT_RUNNING.id()),
            Exclusions.key(ChipKinds.CHATTERBOX.id(), ChipKinds.HUSH.id()),
            Exclusions.key(ChipKinds.SPEED.id(), ChipKinds.ARMOUR.id())));

    /**
     * Compared by reference in forServer, so a new manager after a reload triggers a re-read.
     */
    private static ResourceManager loadedFrom;
    private static Exclusions current = DEFAULT;

    private ChipRules() {
    }

    /// A symmetric exclusion table.
    public record Exclusions(Set<String> pairs) {

        public Exclusions {
            // Copied so the table cannot change after construction; Set.copyOf also rejects null
            // elements.
            pairs = Set.copyOf(pairs);
        }

        /// Sorted, order-insensitive key.
        static String key(Identifier a, Identifier b) {
            String x = a.toString();
            String y = b.toString();
            // Sorting the two ids makes (a, b) and (b, a) one key, e.g.
            // "nerocompanion:lamp|nerocompanion:silent_running" either way round.
            return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
        }

        /// True when {@code a} and {@code b} may never be installed together.
        /// A chip never excludes itself.
        public boolean excludes(Identifier a, Identifier b) {
            return !a.equals(b) && pairs.contains(key(a, b));
        }

        /// First installed chip {@code candidate} clashes with, if any.
        public Optional<Identifier> clashWith(Identifier candidate, List<Identifier> installed) {
            // Returns the first clash in installed order, so the reported chip depends on list
            // order.
            for (Identifier other : installed) {
                if (excludes(candidate, other)) {
                    return Optional.of(other);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Merge one JSON document into {@code into}.
     * Pure — no resource manager or static state involved.
     *
     * @param json a document without a {@code pairs} array adds nothing
     * @param warn receives one line per rejected document or pair
     */
    public static void parse(JsonElement json, Set<String> into, Consumer<String> warn) {
        // A non-object document, or a missing or non-array "pairs", rejects the whole document
        // with one warning.
        if (json == null || !json.isJsonObject()
                || !json.getAsJsonObject().has("pairs")
                || !json.getAsJsonObject().get("pairs").isJsonArray()) {
            warn.accept("expected {\"pairs\": [[a, b], ...]}");
            return;
        }
        for (JsonElement pair : json.getAsJsonObject().getAsJsonArray("pairs")) {
            if (!pair.isJsonArray() || pair.getAsJsonArray().size() != 2) {
                warn.accept("a pair must be a two-element array");
                continue;
            }
            Identifier a = Identifier.tryParse(pair.getAsJsonArray().get(0).getAsString());
            Identifier b = Identifier.tryParse(pair.getAsJsonArray().get(1).getAsString());
            // Both ids must parse and be known to ChipKinds; otherwise only this pair is skipped
            // and the rest still load.
            if (a == null || b == null
                    || ChipKinds.byId(a).isEmpty() || ChipKinds.byId(b).isEmpty()) {
                warn.accept("unknown chip in pair " + pair);
                continue;
            }
            // A chip paired with itself is dropped silently, since excludes never applies a chip
            // to itself.
            if (!a.equals(b)) {
                into.add(Exclusions.key(a, b));
            }
        }
    }

    /**
     * The table for {@code server}'s current resources.
     *
     * <p>Reloaded whenever the server's resource manager changes; the default
     * table applies when no rules file could be read.
     */
    public static synchronized Exclusions forServer(MinecraftServer server) {
        ResourceManager resources = server.getResourceManager();
        // The lock is held through the whole load, so concurrent callers wait instead of reading
        // the files twice.
        if (resources != loadedFrom) {
            loadedFrom = resources;
            current = load(resources);
        }
        return current;
    }

    /// Forget the loaded table; the next {@link #forServer} call re-reads it.
    public static synchronized void serverStopped() {
        // Clearing the reference makes the next server start from the defaults and re-read its own
        // files.
        loadedFrom = null;
        current = DEFAULT;
    }

    private static Exclusions load(ResourceManager resources) {
        Set<String> pairs = new HashSet<>();
        boolean any = false;
        Map<Identifier, Resource> files = resources.listResources(
                DIRECTORY, location -> location.getPath().endsWith(FILE));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            // Each file is handled alone; a read failure or JSON syntax error skips that file and
            // keeps the pairs from the others.
            try (BufferedReader reader = file.getValue().openAsReader()) {
                parse(JsonParser.parseReader(reader), pairs, problem ->
                        NeroCompanionCommon.LOGGER.warn(
                                "[NeroCompanion] chip rules {}: {}", file.getKey(), problem));
                // Set once a file parses, even if it contributed no pairs.
                any = true;
            } catch (Exception e) {
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] chip rules {} could not be read ({})",
                        file.getKey(), e.getClass().getSimpleName());
            }
        }
        // A readable file replaces DEFAULT entirely rather than adding to it; the defaults apply
        // only when no file could be read.
        return any ? new Exclusions(pairs) : DEFAULT;
    }
}
