package za.co.weldedor.nerocompanion.look;

import com.google.gson.JsonElement;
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

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.entity.type.ValidationIssue;
import za.co.weldedor.nerocompanion.registry.ModEntities;

/**
 * The loaded look catalogue: data only, re-read whenever the server's resources reload. Reading
 * is tolerant -- a bad file is skipped with a recorded issue.
 */
public final class Looks {

    private static final String EXTENSION = ".json";

    /** The model variants a skin may name as its override. */
    public static final Set<Identifier> MODEL_OVERRIDES = Set.of(
            Identifier.fromNamespaceAndPath("nerocompanion", "scrapling/mossback"));

    /** The last source the catalogue was read from, so we re-read on server/resource change only. */
    private static MinecraftServer loadedFor;

    private static ResourceManager loadedFrom;

    private static Map<Identifier, Look> skins = Map.of();
    private static Map<Identifier, Look> hats = Map.of();
    private static List<ValidationIssue> issues = List.of();

    /** Bumped on every re-read; the equip service rebroadcasts the catalogue when it moves. */
    private static int generation;

    private Looks() {}

    /** Re-read lazily when the server or its resources have changed since the last read. */
    private static synchronized void ensure(MinecraftServer server) {
        // Compared by identity: only a different server object or a new resource manager instance
        // triggers a re-read.
        if (server == loadedFor && server.getResourceManager() == loadedFrom) {
            return;
        }
        loadedFor = server;
        loadedFrom = server.getResourceManager();

        // Skins and hats share one issue list. It replaces the old list only after both loads
        // finish.
        List<ValidationIssue> collected = new ArrayList<>();
        // Only registered companion types are legal `types` entries.
        Set<Identifier> types = new HashSet<>(ModEntities.COMPANION_TYPES);
        skins = load(loadedFrom, LookKind.SKIN, types, collected);
        hats = load(loadedFrom, LookKind.HAT, types, collected);
        issues = List.copyOf(collected);
        // Never reset, not even by serverStopped.
        generation++;
        for (ValidationIssue issue : issues) {
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] look: {}", issue.describe());
        }
    }

    public static synchronized Map<Identifier, Look> skins(MinecraftServer server) {
        ensure(server);
        return skins;
    }

    public static synchronized Map<Identifier, Look> hats(MinecraftServer server) {
        ensure(server);
        return hats;
    }

    /** Skins first, then hats, each in id order. */
    public static synchronized List<Look> all(MinecraftServer server) {
        // A fresh list on every call. The maps behind it are unmodifiable.
        ensure(server);
        List<Look> out = new ArrayList<>(skins.values());
        out.addAll(hats.values());
        return out;
    }

    /**
     * Not synchronized itself; it reads through the synchronized accessors.
     */
    public static Optional<Look> get(MinecraftServer server, LookKind kind, Identifier id) {
        return Optional.ofNullable((kind == LookKind.HAT ? hats(server) : skins(server)).get(id));
    }

    public static synchronized int generation(MinecraftServer server) {
        ensure(server);
        return generation;
    }

    public static synchronized List<ValidationIssue> validationIssues() {
        return issues;
    }

    /** The id of a companion type's default skin. */
    public static Identifier defaultSkin(Identifier type) {
        // nerocompanion:scrapling gives nerocompanion:scrapling/default.
        return Identifier.fromNamespaceAndPath(type.getNamespace(), type.getPath() + "/default");
    }

    public static synchronized void serverStopped() {
        // Clearing these makes the next call re-read, even on the same server object.
        loadedFor = null;
        loadedFrom = null;
        skins = Map.of();
        hats = Map.of();
        issues = List.of();
    }

    /** An asset path under {@code namespace} is its id: strip the extension, keep the rest. */
    static Identifier idOf(String namespace, String relative) {
        // ("nerocompanion", "scrapling/mossback.json") gives nerocompanion:scrapling/mossback.
        // tryBuild returns null for illegal characters, and load() then skips the file without
        // recording an issue.
        String path = relative.endsWith(EXTENSION)
                ? relative.substring(0, relative.length() - EXTENSION.length())
                : relative;
        return Identifier.tryBuild(namespace, path);
    }

    private static Map<Identifier, Look> load(ResourceManager resources,
                                             LookKind kind,
                                             Set<Identifier> types,
                                             List<ValidationIssue> collected) {
        Map<Identifier, Look> loaded = new TreeMap<>(); // id order, so the catalogue is stable
        Map<Identifier, Resource> files = resources.listResources(kind.directory(),
                candidate -> candidate.getPath().endsWith(EXTENSION));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            Identifier id = idOf(file.getKey().getNamespace(),
                    file.getKey().getPath().substring(kind.directory().length() + 1));
            if (id == null) {
                continue;
            }
            if (kind == LookKind.HAT && id.getPath().contains("/")) {
                // a hat's file sits directly in the hats folder
                collected.add(new ValidationIssue(ValidationIssue.Severity.DROPPED, id,
                        "(file)", "hats live directly in hats/, not in a sub-folder"));
                continue;
            }
            // Any failure while reading or parsing, including malformed JSON, drops only this
            // file.
            try (BufferedReader reader = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                LookParser.parse(id, kind, json, types, MODEL_OVERRIDES, collected)
                        .ifPresent(look -> loaded.put(id, look));
            } catch (Exception e) {
                collected.add(new ValidationIssue(ValidationIssue.Severity.DROPPED, id,
                        "(file)", "could not be read (" + e.getClass().getSimpleName() + ")"));
            }
        }
        // Unmodifiable, so callers cannot edit the shared catalogue.
        return Collections.unmodifiableMap(loaded);
    }
}
