package za.co.weldedor.nerocompanion.entity.type;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.registry.ModEntities;

/**
 * The loaded catalogue of companion types, reloaded when the server's resource
 * manager changes.
 *
 * <p>Types are {@code data/<namespace>/companion_types/<path>.json}, one type per file.</p>
 */
public final class CompanionTypes {

    /**
     * Also the prefix stripped from each file path when the type id is formed.
     */
    public static final String DIRECTORY = "companion_types";

    private static final String EXTENSION = ".json";

    /** The server the current snapshot was built for, to detect a reload. */
    private static MinecraftServer loadedFor;
    /**
     * Compared by identity with the server's current resource manager, so a new manager instance
     * forces a reload.
     */
    private static ResourceManager loadedFrom;
    private static Map<Identifier, CompanionType> types = Map.of();
    private static List<ValidationIssue> issues = List.of();
    private static int generation;

    private CompanionTypes() {}

    /** Every loaded type, reloading first if either side of the reload stamp moved. */
    public static synchronized Map<Identifier, CompanionType> forServer(MinecraftServer server) {
        // If either stamp changes, the whole catalogue is rebuilt; in between, every call returns
        // the same map.
        if (server != loadedFor || server.getResourceManager() != loadedFrom) {
            loadedFor = server;
            loadedFrom = server.getResourceManager();
            List<ValidationIssue> collected = new ArrayList<>();
            types = load(loadedFrom, collected);
            issues = List.copyOf(collected);
            // Lets callers holding data derived from the types tell that it is stale.
            generation++;
            for (ValidationIssue issue : issues) {
                // Issues are logged once per load, not on each lookup.
                NeroCompanionCommon.LOGGER.warn("[NeroCompanion] companion type: {}", issue.describe());
            }
        }
        return types;
    }

    public static Optional<CompanionType> get(MinecraftServer server, Identifier id) {
        return Optional.ofNullable(forServer(server).get(id));
    }

    /** The issues the last load produced. */
    public static synchronized List<ValidationIssue> validationIssues() {
        return issues;
    }

    /** Bumped on every reload. */
    public static synchronized int generation() {
        return generation;
    }

    /** The drop hook for a stopping server. */
    public static synchronized void serverStopped() {
        // Clearing both stamps makes the next forServer call load from scratch; generation keeps
        // counting.
        loadedFor = null;
        loadedFrom = null;
        types = Map.of();
        issues = List.of();
    }

    private static Map<Identifier, CompanionType> load(ResourceManager resources, List<ValidationIssue> collected) {
        // Sorted by id, so iteration order is the same across loads.
        Map<Identifier, CompanionType> loaded = new TreeMap<>();
        Map<Identifier, Resource> files = resources.listResources(DIRECTORY, path -> path.getPath().endsWith(EXTENSION));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            String path = file.getKey().getPath();
            // The path "companion_types/a/b.json" yields the id path "a/b".
            Identifier id = Identifier.fromNamespaceAndPath(
                    file.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - EXTENSION.length()));
            // Malformed JSON, an unreadable file, or anything the parse call throws lands in the
            // catch and drops only this file.
            try (BufferedReader reader = file.getValue().openAsReader()) {
                CompanionTypeParser.parse(
                        id, JsonParser.parseReader(reader),
                        ModEntities::locomotionOf, WorkGoals.known(), collected)
                        .ifPresent(type -> loaded.put(id, type));
            } catch (Exception e) {
                // a file the loader cannot even open is still only that file's problem
                collected.add(new ValidationIssue(ValidationIssue.Severity.DROPPED, id,
                        "(file)", "could not be read (" + e.getClass().getSimpleName() + ")"));
            }
        }
        return Collections.unmodifiableMap(loaded);
    }
}
