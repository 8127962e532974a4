// Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage): saved data kept in memory and
// written as <world>/data/<ns>/<path>.json through each type's codec. Written from the project's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    /** Storage for the world in {@code worldFolder}; files go to its data/ folder. */
    public DimensionDataStorage(Path worldFolder) {
        this.dataFolder = worldFolder.resolve("data");
    }

    public Path fileFor(SavedDataType<?> type) {
        Identifier id = type.id();
        // A .json path; Minecraft keeps saved data as compressed NBT .dat files.
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    /**
     * The loaded value of {@code type}: read from its file when there is one, else made by its constructor.
     * A file that cannot be read or decoded throws IllegalStateException (and nothing is cached).
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached != null) {
            return (T) cached;
        }
        T value = read(type);
        cache.put(type, value);
        return value;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileFor(type);
        if (!Files.isRegularFile(file)) {
            return type.constructor().get();
        }
        JsonElement json;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read saved data " + file + ": " + e.getMessage(), e);
        }
        DataResult<T> decoded = type.codec().parse(JsonOps.INSTANCE, json);
        if (decoded.isError()) {
            throw new IllegalStateException("Cannot decode saved data " + file + ": " + decoded.error().get().message());
        }
        return decoded.getOrThrow();
    }

    /** Installs {@code value} as the value of {@code type}, to be written by the next save. */
    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T value) {
        cache.put(type, value);
        value.setDirty();
    }

    /** Writes every dirty value to its file. */
    public synchronized void saveAll() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                write(entry.getKey(), entry.getValue());
                entry.getValue().setDirty(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData value) {
        DataResult<JsonElement> encoded = type.codec().encodeStart(JsonOps.INSTANCE, (T) value);
        if (encoded.isError()) {
            throw new IllegalStateException("Cannot encode saved data " + type.id() + ": " + encoded.error().get().message());
        }
        Path file = fileFor(type);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(encoded.getOrThrow(), writer);
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write saved data " + file, e);
        }
    }
}
