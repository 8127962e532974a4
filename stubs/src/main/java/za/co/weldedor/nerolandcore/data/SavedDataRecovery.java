// Stand-in for the NeroLand core library's SavedDataRecovery (za.co.weldedor.nerolandcore.data): loads saved data
// through the level's DimensionDataStorage and survives a corrupt file. A corrupt file is moved aside
// ("<file>.corrupt-<millis>") and the value is restored from the backup copy written by backupNow
// ("<file>.bak", next to the data file), or, without a usable backup, replaced by the fallback. Written from the
// project's calls.
package za.co.weldedor.nerolandcore.data;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SavedDataRecovery {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/SavedData");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private SavedDataRecovery() {
    }

    /**
     * The level's data of this type: loaded, or created fresh when there is no file. When the file cannot be read
     * the backup is restored, else {@code fallback} is used; the result is marked dirty so the next save replaces
     * the bad file. Never throws.
     */
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Supplier<T> fallback,
            String name) {
        DimensionDataStorage storage = level.getDataStorage();
        try {
            return storage.computeIfAbsent(type);
        } catch (RuntimeException corrupt) {
            LOGGER.warn("Saved data {} could not be loaded ({}); recovering", name, corrupt.getMessage());
        }
        Path file = null;
        try {
            file = storage.fileFor(type);
            moveAside(file);
        } catch (RuntimeException | IOException failure) {
            LOGGER.warn("Saved data {}: the unreadable file could not be moved aside ({})", name,
                    failure.getMessage());
        }
        T value = file == null ? null : readBackup(backupFile(file), type, name);
        if (value == null) {
            LOGGER.warn("Saved data {}: no usable backup, starting from empty data", name);
            try {
                value = fallback.get();
            } catch (RuntimeException failure) {
                LOGGER.warn("Saved data {}: fallback failed ({}), using a fresh value", name, failure.getMessage());
                value = type.constructor().get();
            }
        } else {
            LOGGER.warn("Saved data {} restored from its backup", name);
        }
        try {
            storage.set(type, value);
        } catch (RuntimeException failure) {
            LOGGER.warn("Saved data {}: the recovered value could not be installed ({})", name,
                    failure.getMessage());
        }
        value.setDirty();
        return value;
    }

    /**
     * Writes {@code value} as the backup copy now (replacing the previous one), so a later corrupt file restores to
     * this state. Throws IllegalStateException when the backup cannot be written.
     */
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type, T value,
            String name) {
        DataResult<JsonElement> encoded = type.codec().encodeStart(JsonOps.INSTANCE, value);
        JsonElement json = encoded.result().orElseThrow(() -> new IllegalStateException(
                "Saved data " + name + " could not be encoded for its backup: "
                        + encoded.error().map(DataResult.Error::message).orElse("unknown error")));
        Path target = backupFile(level.getDataStorage().fileFor(type));
        try {
            Files.createDirectories(target.getParent());
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(json, out);
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Saved data " + name + " backup could not be written", failure);
        }
    }

    /** Where the backup copy of a data file is kept. */
    public static Path backupFile(Path dataFile) {
        return dataFile.resolveSibling(dataFile.getFileName() + ".bak");
    }

    @Nullable
    private static <T extends SavedData> T readBackup(Path backup, SavedDataType<T> type, String name) {
        if (!Files.isRegularFile(backup)) {
            return null;
        }
        try (Reader in = Files.newBufferedReader(backup, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(in);
            return type.codec().parse(JsonOps.INSTANCE, json).result().orElse(null);
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Saved data {}: the backup could not be read ({})", name, failure.getMessage());
            return null;
        }
    }

    private static void moveAside(Path file) throws IOException {
        if (Files.exists(file)) {
            Files.move(file, file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis()),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
