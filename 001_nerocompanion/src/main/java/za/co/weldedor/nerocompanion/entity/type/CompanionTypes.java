package za.co.weldedor.nerocompanion.entity.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.registry.ModEntities;

/**
 * Server-side companion types: hardcoded defaults merged with
 * {@code data/<namespace>/companion_types/<path>.json}, keyed by resource location.
 *
 * <p>The file path is the type's id: {@code data/<ns>/companion_types/<path>.json} becomes
 * {@code <ns>:<path>}.</p>
 *
 * <h2>Lifecycle</h2>
 * {@link #forServer} is the only entry point; it re-reads when the server or its resource
 * manager changes. {@link #serverStopped} drops the cache.
 */
public final class CompanionTypes {
    /** Namespaced data folder: {@code data/<ns>/companion_types/**.json}. */
    public static final String DIRECTORY = "companion_types";
    private static final String EXTENSION = ".json";

    // Cache guarded by the synchronized accessors; the collections it holds are immutable.
    private static MinecraftServer loadedFor;
    private static ResourceManager loadedFrom;
    private static Map<ResourceLocation, CompanionType> types = Map.of();
    private static List<ValidationIssue> issues = List.of();
    private static int generation; // bumped whenever a fresh load replaces the cache

    private CompanionTypes() {}

    /** Types for this server, loading them on first touch. Immutable. */
    public static synchronized Map<ResourceLocation, CompanionType> forServer(MinecraftServer server) {
        // Reference comparison: a different server or resource manager instance triggers a full
        // re-read.
        if (server != loadedFor || server.getResourceManager() != loadedFrom) {
            loadedFor = server;
            loadedFrom = server.getResourceManager();
            List<ValidationIssue> collected = new ArrayList<>();
            types = load(loadedFrom, collected);
            issues = List.copyOf(collected);
            // Lets callers detect a reload with a cheap int comparison instead of comparing maps.
            generation++;
            for (ValidationIssue issue : issues) {
                // Logged once per load, not on every cache hit.
                NeroCompanionCommon.LOGGER.warn("[NeroCompanion] companion type: {}", issue.describe());
            }
        }
        return types;
    }

    /**
     * Not synchronized itself; forServer takes the lock.
     */
    public static Optional<CompanionType> get(MinecraftServer server, ResourceLocation id) {
        return Optional.ofNullable(forServer(server).get(id));
    }

    /** Problems from the last load. Immutable. */
    public static synchronized List<ValidationIssue> validationIssues() {
        return issues;
    }

    /** Bumped on every real (re)load of the type set, never on a cache hit. */
    public static synchronized int generation() {
        return generation;
    }

    /** Server stopping: drop the cache so a new world reloads from its own datapack. */
    public static synchronized void serverStopped() {
        // Clearing both keys forces the next forServer to reload, even for the same server object.
        loadedFor = null;
        loadedFrom = null;
        types = Map.of();
        issues = List.of();
    }

    /** Only called from forServer, which holds the lock. */
    private static Map<ResourceLocation, CompanionType> load(ResourceManager resources,
                                                             List<ValidationIssue> collected) {
        // TreeMap: iteration order is sorted by id, independent of pack listing order.
        Map<ResourceLocation, CompanionType> loaded = new TreeMap<>();
        Map<ResourceLocation, Resource> files = resources.listResources(DIRECTORY,
                file -> file.getPath().endsWith(EXTENSION));

        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            // Strip the directory and the extension, keep the namespace.
            String path = file.getKey().getPath();
            // Example: ns:companion_types/birds/owl.json becomes ns:birds/owl. The +1 skips the
            // slash after the directory.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    file.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - EXTENSION.length()));

            // try-with-resources closes the reader even when parsing throws.
            try (BufferedReader reader = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                // A type is stored only when parse returns it; drop reasons are already in
                // collected.
                CompanionTypeParser.parse(id, json, ModEntities::locomotionOf, WorkGoals.known(), collected)
                        .ifPresent(parsed -> loaded.put(id, parsed));
            } catch (Exception e) {
                // One broken file drops one type; the directory keeps loading.
                collected.add(new ValidationIssue(ValidationIssue.Severity.DROPPED, id, "(file)",
                        "could not be read (" + e.getClass().getSimpleName() + ")"));
            }
        }
        // Values are immutable records, so this read-only view fixes the whole sorted set.
        return Collections.unmodifiableMap(loaded);
    }
}
