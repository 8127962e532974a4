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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;

/**
 * DATAPACK — Which chips may not be fitted together.
 *
 * <p>Exclusion is declared in data so a server operator can change it without a
 * recompile. When no datapack supplies a rules file, the built-in
 * {@link #DEFAULT} pairs apply.</p>
 */
public final class ChipRules {

    /** A datapack folder under {@code data/<namespace>/chip_rules/}. */
    public static final String DIRECTORY = "chip_rules";

    /** The file name the exclusions are read from. */
    public static final String FILE = "exclusive.json";

    /** The exclusions used when no datapack supplies any. */
    public static final Exclusions DEFAULT = new Exclusions(Set.of(
            Exclusions.key(ChipKinds.LAMP.id(), ChipKinds.SILENT_RUNNING.id()),
            Exclusions.key(ChipKinds.CHATTERBOX.id(), ChipKinds.HUSH.id()),
            Exclusions.key(ChipKinds.SPEED.id(), ChipKinds.ARMOUR.id())));

    /** The resource manager the cached exclusions were loaded from. */
    private static ResourceManager loadedFrom;
    /**
     * Starts at the defaults so lookups made before any server load still get an answer.
     */
    private static Exclusions current = DEFAULT;

    private ChipRules() {
    }

    /**
     * Exclusiveness is symmetric, so a pair is stored in a canonical order.
     *
     * @param pairs Every exclusive pair, each stored {@code lowest-then-highest}.
     */
    public record Exclusions(Set<String> pairs) {

        public Exclusions {
            pairs = Set.copyOf(pairs);
        }

        static String key(ResourceLocation a, ResourceLocation b) {
            String x = a.toString();
            String y = b.toString();
            // Orders the pair so (a, b) and (b, a) give one key. Lamp with silent running is
            // "nerocompanion:lamp|nerocompanion:silent_running" either way round.
            return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
        }

        /** Whether the two distinct chips may not be fitted together. */
        public boolean excludes(ResourceLocation source, ResourceLocation target) {
            // A chip never excludes itself. A second chip of the same family is refused as a
            // duplicate instead.
            return !source.equals(target) && pairs.contains(key(source, target));
        }

        /** The first installed chip that clashes with the candidate, if any. */
        public Optional<ResourceLocation> clashWith(ResourceLocation candidate,
                                                    List<ResourceLocation> installed) {
            // Checks in installed order and reports only the first clash.
            for (ResourceLocation other : installed)
                if (excludes(candidate, other)) return Optional.of(other);
            return Optional.empty();
        }
    }

    /**
     * Reads one {@code exclusive.json}: {@code {"pairs": [[a, b], ...]}}.
     *
     * <p>Unknown ids and malformed pairs are skipped with a warning.</p>
     */
    public static void parse(JsonElement json, Set<String> into, Consumer<String> warn) {
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("pairs")
                || !json.getAsJsonObject().get("pairs").isJsonArray()) {
            warn.accept("expected {\"pairs\": [[a, b], ...]}");
            return;
        }
        for (JsonElement entry : json.getAsJsonObject().getAsJsonArray("pairs")) {
            if (!entry.isJsonArray() || entry.getAsJsonArray().size() != 2) {
                warn.accept("a pair must be a two-element array");
                continue;
            }
            // A non-string element throws out of parse. load() catches that per file and counts
            // the file as unread.
            ResourceLocation a = ResourceLocation.tryParse(entry.getAsJsonArray().get(0).getAsString());
            ResourceLocation b = ResourceLocation.tryParse(entry.getAsJsonArray().get(1).getAsString());
            if (a == null || b == null
                    || ChipKinds.byId(a).isEmpty() || ChipKinds.byId(b).isEmpty()) {
                warn.accept("unknown chip in pair " + entry);
                continue;
            }
            // Self-pairs are dropped without a warning, since excludes() could never match them.
            if (!a.equals(b)) into.add(Exclusions.key(a, b));
        }
    }

    /** The exclusions for the server's current resources, reloaded when those change. */
    public static synchronized Exclusions forServer(MinecraftServer server) {
        ResourceManager resources = server.getResourceManager();
        // Compares identity: any new manager instance triggers a reparse, and the same instance
        // reuses the cache.
        if (resources != loadedFrom) {
            loadedFrom = resources;
            current = load(resources);
        }
        return current;
    }

    /** Drop the cache and fall back to the defaults. */
    public static synchronized void serverStopped() {
        loadedFrom = null;
        current = DEFAULT;
    }

    private static Exclusions load(ResourceManager resources) {
        Set<String> pairs = new HashSet<>();
        // Set only by a file that parsed. If every file fails, the defaults stay. A readable file
        // with no pairs gives empty exclusions and switches the defaults off.
        boolean any = false;
        Map<ResourceLocation, Resource> files = resources.listResources(DIRECTORY,
                location -> location.getPath().endsWith(FILE));
        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            try (BufferedReader reader = file.getValue().openAsReader()) {
                ChipRules.parse(JsonParser.parseReader(reader), pairs,
                        problem -> NeroCompanionCommon.LOGGER.warn(
                                "[NeroCompanion] chip rules {}: {}", file.getKey(), problem));
                any = true;
            } catch (Exception e) {
                NeroCompanionCommon.LOGGER.warn("[NeroCompanion] chip rules {} could not be read ({})",
                        file.getKey(), e.getClass().getSimpleName());
            }
        }
        return any ? new Exclusions(pairs) : DEFAULT;
    }
}
