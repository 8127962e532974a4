package za.co.weldedor.nerocompanion.look;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.entity.type.ValidationIssue;
import za.co.weldedor.nerocompanion.registry.ModEntities;

/**
 * Loads and holds the skin and hat catalogue.
 *
 * <p>Look files are found through {@code listResources} under each kind's directory; a look's id is its path below
 * that directory, without the extension.
 */
public final class Looks {
    private static final String EXTENSION = ".json";

    /**
     * The variant ids {@code model_override} is allowed to name.
     */
    public static final Set<ResourceLocation> MODEL_OVERRIDES = Set.of(
            ResourceLocation.fromNamespaceAndPath("nerocompanion", "scrapling/mossback"));

    private static MinecraftServer loadedFor;
    private static ResourceManager loadedFrom;
    private static Map<ResourceLocation, Look> skins = Map.of();
    private static Map<ResourceLocation, Look> hats = Map.of();
    private static List<ValidationIssue> issues = List.of();
    private static int generation;

    private Looks() {
    }

    private static synchronized void ensure(MinecraftServer server) {
        // A data reload that swaps the resource manager rebuilds the catalogue on the next call,
        // even on the same server.
        if (server == loadedFor && server.getResourceManager() == loadedFrom) {
            return;
        }
        loadedFor = server;
        loadedFrom = server.getResourceManager();
        List<ValidationIssue> collected = new ArrayList<>();
        // The companion types are copied so the parser's lookups do not depend on later changes to
        // ModEntities.
        Set<ResourceLocation> types = new HashSet<>(ModEntities.COMPANION_TYPES);
        skins = load(loadedFrom, LookKind.SKIN, types, collected);
        hats = load(loadedFrom, LookKind.HAT, types, collected);
        issues = List.copyOf(collected);
        // The generation is never reset, not even by serverStopped(), so each rebuild yields a new
        // value that LookService can tell apart.
        generation++;
        // Warnings on the log, once per load.
        for (ValidationIssue issue : issues) {
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] look: {}", issue.describe());
        }
    }

    /** Every loaded skin, by id, ordered for stable presentation. */
    public static synchronized Map<ResourceLocation, Look> skins(MinecraftServer server) {
        ensure(server);
        return skins;
    }

    /** Every loaded hat, by id, ordered for stable presentation. */
    public static synchronized Map<ResourceLocation, Look> hats(MinecraftServer server) {
        ensure(server);
        return hats;
    }

    /** Every loaded look, skins first. */
    public static synchronized List<Look> all(MinecraftServer server) {
        ensure(server);
        List<Look> out = new ArrayList<>(skins.values());
        out.addAll(hats.values());
        return out;
    }

    public static Optional<Look> get(MinecraftServer server, LookKind kind, ResourceLocation id) {
        // The map is read through the synchronized accessors, and load() makes it unmodifiable.
        return Optional.ofNullable((kind == LookKind.HAT ? hats(server) : skins(server)).get(id));
    }

    /** The catalogue generation, for telling a reload from a resend. */
    public static synchronized int generation(MinecraftServer server) {
        ensure(server);
        return generation;
    }

    /** The last load's warnings. */
    public static synchronized List<ValidationIssue> validationIssues() {
        return issues;
    }

    /**
     * The default skin id of a companion type: {@code <type path>/default} in the type's namespace.
     */
    public static ResourceLocation defaultSkin(ResourceLocation type) {
        // For example, "nerocompanion:scrapling" gives "nerocompanion:scrapling/default".
        return ResourceLocation.fromNamespaceAndPath(type.getNamespace(), type.getPath() + "/default");
    }

    /** Drop loaded state so the next ensure rebuilds it. */
    public static synchronized void serverStopped() {
        // generation is left as it is so the next load still counts as a change.
        loadedFor = null;
        loadedFrom = null;
        skins = Map.of();
        hats = Map.of();
        issues = List.of();
    }

    /**
     * The id a resource at {@code relative} names: the relative path without the extension, or {@code null} when
     * that is not a valid id.
     */
    static ResourceLocation idOf(String namespace, String relative) {
        // "crown.json" becomes "crown" and "foo/bar.json" becomes "foo/bar". An invalid path gives
        // null, and load() skips the file without a warning.
        String path = relative.endsWith(EXTENSION)
                ? relative.substring(0, relative.length() - EXTENSION.length())
                : relative;
        return ResourceLocation.tryBuild(namespace, path);
    }

    private static Map<ResourceLocation, Look> load(ResourceManager resources, LookKind kind,
            Set<ResourceLocation> types, List<ValidationIssue> collected) {
        // A TreeMap keeps looks sorted by id, which gives the stable order the accessors promise.
        Map<ResourceLocation, Look> loaded = new TreeMap<>();
        Map<ResourceLocation, Resource> files = resources.listResources(
                kind.directory(), candidate -> candidate.getPath().endsWith(EXTENSION));
        // Each key is the full path, e.g. "<directory>/crown.json". Cutting off the directory and
        // its slash leaves "crown.json".
        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            // Hats must sit directly in the hats directory, not in a sub-folder.
            ResourceLocation id = idOf(file.getKey().getNamespace(),
                    file.getKey().getPath().substring(kind.directory().length() + 1));
            if (id == null) {
                continue;
            }
            if (kind == LookKind.HAT && id.getPath().contains("/")) {
                collected.add(new ValidationIssue(ValidationIssue.Severity.DROPPED, id, "(file)",
                        "hats live directly in hats/, not in a sub-folder"));
                continue;
            }
            // Any exception while reading or parsing drops only this file. The other looks still
            // load.
            try (BufferedReader reader = file.getValue().openAsReader()) {
                // The parser records its own warnings, and only a usable look is put in the map.
                LookParser.parse(id, kind, JsonParser.parseReader(reader), types, MODEL_OVERRIDES, collected)
                        .ifPresent(look -> loaded.put(id, look));
            } catch (Exception e) {
                collected.add(new ValidationIssue(ValidationIssue.Severity.DROPPED, id, "(file)",
                        "could not be read (" + e.getClass().getSimpleName() + ")"));
            }
        }
        return Collections.unmodifiableMap(loaded);
    }
}
