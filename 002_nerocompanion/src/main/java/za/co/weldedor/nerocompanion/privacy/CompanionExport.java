package za.co.weldedor.nerocompanion.privacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.compat.creatures.CreaturePets;
import za.co.weldedor.nerocompanion.data.CapsuleVault;
import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.incubation.Incubation;
import za.co.weldedor.nerocompanion.incubation.IncubatorStore;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook;
import za.co.weldedor.nerocompanion.salvage.HoldBook;

/**
 * Builds and stores the JSON export of everything this module holds about one player.
 *
 * <p>{@link #build} is a pure function of (subject, sources, settings, clock). It cannot render
 * items itself, so the caller passes that rendering in as a {@link Function}.
 *
 * <p>The {@code notes} block describes the data that is kept elsewhere and therefore not listed
 * in the file.
 */
public final class CompanionExport {

    /** Schema version, written as {@code format}. */
    public static final int FORMAT_VERSION = 1;

    /**
     * This value drives both the purge cutoff and the retention sentence in the notes, so changing
     * it updates both.
     */
    public static final int RETENTION_DAYS = 7;

    /**
     * This must name the same path that directory() builds from "nerocompanion" and "exports". It
     * does not follow an override, so with an override set, the path shown to the player differs
     * from where the file is actually written.
     */
    public static final String RELATIVE_DIR = "nerocompanion/exports";

    /**
     * The 24L makes the product a long. RETENTION_DAYS * DAY_MS is therefore computed in long
     * arithmetic without int overflow.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Everything the export reads, gathered beforehand.
     *
     * <p>Each store is nullable; an absent store contributes nothing to its section.
     */
    public record Sources(@Nullable RecoveryBook ledger,
                          @Nullable CapsuleVault vault,
                          @Nullable HoldBook<?> hold,
                          @Nullable IncubatorStore incubators,
                          List<CreaturePets.Pet> pets,
                          @Nullable PrivacyPrefs prefs) {

        /** The ledger, or {@code null}. */
        public @Nullable RecoveryBook ledger() {
            return ledger;
        }

        /** The vault, or {@code null}. */
        public @Nullable CapsuleVault vault() {
            return vault;
        }

        /** The salvage hold, or {@code null}. */
        public @Nullable HoldBook<?> hold() {
            return hold;
        }

        /** The incubator registry, or {@code null}. */
        public @Nullable IncubatorStore incubators() {
            return incubators;
        }

        /** The privacy table, or {@code null}. */
        public @Nullable PrivacyPrefs prefs() {
            return prefs;
        }
    }

    /** The server configuration reported in the {@code privacy} section. */
    public record Settings(boolean serverAllowsNames,
                           int retentionDays,
                           int lostAfterOfflineDays) {
    }

    private CompanionExport() {
    }

    /**
     * Renders every row this module holds for {@code subject}.
     *
     * <p>{@code describeItem} renders each item of the Salvage Hold, whose item type is erased here.
     *
     * @param subject     whose file this is; data about anyone else is never written to it.
     * @param sources     every read, gathered beforehand. Each store is nullable.
     */
    public static JsonObject build(UUID subject, Sources sources,
                                   Settings settings,
                                   Function<Object, JsonElement> describeItem,
                                   long nowMillis) {
        JsonObject root = new JsonObject();
        root.addProperty("mod", "nerocompanion");
        root.addProperty("format", FORMAT_VERSION);
        // An Instant, so the timestamp is in UTC.
        root.addProperty("exported_at", Instant.ofEpochMilli(nowMillis).toString());
        root.addProperty("subject", subject.toString());

        // The player's privacy switches and the server settings that apply to them.
        JsonObject privacy = new JsonObject();
        // Without a privacy table, the subject is reported with the default row rather than the
        // section being omitted.
        PrivacyPrefs.Row row = sources.prefs() == null ? PrivacyPrefs.Row.DEFAULT
                : sources.prefs().row(subject);
        privacy.addProperty("names_hidden_from_others", row.namesOff());
        privacy.addProperty("chatter_off", row.chatterOff());
        privacy.addProperty("push_off", row.pushOff());
        // A lastSeen of 0 or less is written as JSON null instead of a 1970 timestamp.
        privacy.add("last_seen", row.lastSeen() > 0
                ? new JsonPrimitive(Instant.ofEpochMilli(row.lastSeen()).toString())
                : JsonNull.INSTANCE);
        privacy.addProperty("server_allows_names", settings.serverAllowsNames());
        privacy.addProperty("retention_days", settings.retentionDays());
        privacy.addProperty("lost_after_offline_days", settings.lostAfterOfflineDays());
        root.add("privacy", privacy);

        // Live companions from the recovery ledger.
        JsonArray companions = new JsonArray();
        if (sources.ledger() != null) {
            for (LedgerEntry entry : sources.ledger().entriesOf(subject)) {
                JsonObject out = new JsonObject();
                out.addProperty("companion", entry.companionId().toString());
                out.addProperty("state", entry.state().id());
                out.add("last_known_position", pos(entry.lastKnown()));
                out.add("bay", pos(entry.bay()));
                // Timestamps are clamped to the epoch.
                out.addProperty("last_used", Instant.ofEpochMilli(Math.max(0, entry.touchedAt())).toString());
                out.add("record", record(entry.snapshot()));
                companions.add(out);
            }
        }
        root.add("companions", companions);

        // Companions parked in the capsule vault.
        JsonArray vault = new JsonArray();
        if (sources.vault() != null) {
            for (var e : sources.vault().entriesOf(subject).entrySet()) {
                JsonObject out = new JsonObject();
                out.addProperty("companion", e.getKey().toString());
                out.add("home", pos(e.getValue().home()));
                out.addProperty("job", e.getValue().job().toString());
                out.addProperty("stored_at", Instant.ofEpochMilli(Math.max(0, e.getValue().storedAt())).toString());
                vault.add(out);
            }
        }
        root.add("capsule_vault", vault);

        // At most one hold per player.
        JsonElement hold = JsonNull.INSTANCE;
        if (sources.hold() != null) {
            Optional<? extends HoldBook.Hold<?>> held = sources.hold().get(subject);
            if (held.isPresent()) {
                JsonObject out = new JsonObject();
                JsonArray items = new JsonArray();
                for (Object item : held.get().items()) {
                    // Items are written in the order items() returns them, each exactly as
                    // describeItem renders it.
                    items.add(describeItem.apply(item));
                }
                out.add("items", items);
                // A count, not a list of companion ids.
                out.addProperty("held_by_companions", held.get().holders().size());
                out.addProperty("last_used", Instant.ofEpochMilli(Math.max(0, held.get().touchedAt())).toString());
                hold = out;
            }
        }
        root.add("salvage_hold", hold);

        JsonArray eggs = new JsonArray();
        if (sources.incubators() != null) {
            // Every incubator placed by the subject gets an entry, even when no incubation is
            // found at it, in which case progress reads 0. A progress of 0.456 is written as 46.
            for (HomePos at : sources.incubators().placedBy(subject)) {
                JsonObject out = new JsonObject();
                out.add("incubator", pos(Optional.of(at)));
                // Progress as a percentage, not the egg's contents.
                out.addProperty("progress_percent",
                        Math.round(sources.incubators().at(at)
                                .map(Incubation::progress).orElse(0f) * 100f));
                eggs.add(out);
            }
        }
        root.add("incubating_eggs", eggs);

        // Mob companions from the creatures compat.
        JsonArray pets = new JsonArray();
        // Unlike the stores, pets is iterated without a null check, so callers must pass an empty
        // list when there are none.
        for (CreaturePets.Pet pet : sources.pets()) {
            JsonObject out = new JsonObject();
            out.addProperty("pet", pet.petId().toString());
            out.addProperty("type", pet.type());
            out.addProperty("command", pet.command());
            out.addProperty("bond_points", pet.bondPoints());
            pets.add(out);
        }
        root.add("creature_pets", pets);

        // What this module does not hold, and where it is kept instead.
        JsonObject notes = new JsonObject();
        notes.addProperty("others",
                "No other player appears in this file.");
        notes.addProperty("world",
                "Your deployed companions and the Companion Bays they park in keep your player id, "
                        + "their name and their home in the world save, like a tamed animal. They are "
                        + "listed above from the recovery ledger.");
        notes.addProperty("items",
                "Capsules are items. A Capsule carries the companion's type, name, chips and looks but "
                        + "never your player id or a position, wherever it is. The server cannot list items, "
                        + "so they are not in this file.");
        notes.addProperty("milestones",
                "Your companion milestones and skin unlocks are flags in Weldedor Core's progression store; "
                        + "Core exports and erases them.");
        notes.addProperty("link",
                "The NeroLink module stores nothing of its own. It reads the data above for your own "
                        + "app only. While it runs it remembers, for at most a minute and in memory only, "
                        + "which alert it last sent you about each companion (so it does not repeat "
                        + "itself); that is forgotten on erasure. The alerts themselves are kept by "
                        + "Weldedor Core and NeroLink, which export and erase them.");
        notes.addProperty("erasure",
                "'/weldedor data eraseme' removes everything above, turns your companions into "
                        + "ownerless Capsules and deletes this file.");
        // The day count is taken from RETENTION_DAYS when the text is built, so the note and the
        // purge cutoff stay in step.
        notes.addProperty("retention",
                "This file is deleted after " + RETENTION_DAYS + " days.");
        root.add("notes", notes);

        return root;
    }

    private static JsonObject record(CompanionRecord record) {
        JsonObject out = new JsonObject();
        out.addProperty("type", record.type().toString());
        out.add("name", record.name().<JsonElement>map(JsonPrimitive::new).orElse(JsonNull.INSTANCE));
        out.addProperty("mode", record.mode().name().toLowerCase(java.util.Locale.ROOT));
        out.addProperty("energy_fe", record.energyFe());
        out.addProperty("bond_points", record.bondPoints());
        // Each chip as "<chip> tier <n>".
        JsonArray chips = new JsonArray();
        for (ChipStack chip : record.chips()) {
            chips.add(chip.chip() + " tier " + chip.tier());
        }
        out.add("chips", chips);
        out.add("skin", record.skin().<JsonElement>map(id -> new JsonPrimitive(id.toString())).orElse(JsonNull.INSTANCE));
        out.add("hat", record.hat().<JsonElement>map(id -> new JsonPrimitive(id.toString())).orElse(JsonNull.INSTANCE));
        out.add("home", pos(record.home()));
        out.addProperty("job", record.jobData().toString());
        return out;
    }

    private static JsonElement pos(Optional<HomePos> at) {
        // An absent position is written as JSON null, so every position field is either null or a
        // full object.
        if (at.isEmpty()) {
            return JsonNull.INSTANCE;
        }
        JsonObject out = new JsonObject();
        out.addProperty("dimension", at.get().dimension().toString());
        out.addProperty("x", at.get().pos().getX());
        out.addProperty("y", at.get().pos().getY());
        out.addProperty("z", at.get().pos().getZ());
        return out;
    }

    /** Pretty-printed, so a person can read the file. */
    public static String toJson(JsonObject document) {
        return GSON.toJson(document);
    }

    // ---- Files: one per player, under the world save -----

    /** When set, used instead of the world's export directory. */
    private static volatile @Nullable Path directoryOverride;

    /** Pins exports under {@code dir}; {@code null} un-pins. */
    public static void overrideDirectory(@Nullable Path dir) {
        directoryOverride = dir;
    }

    /**
     * The export directory: the override if set, otherwise {@code nerocompanion/exports} under the
     * world save, or {@code null} without a server.
     */
    public static @Nullable Path directory(@Nullable MinecraftServer server) {
        // The volatile field is read once into a local, so a concurrent un-pin between the null
        // check and the return cannot yield null.
        Path dir = directoryOverride;
        if (dir != null) {
            return dir;
        }
        // The override wins even when no server is present. Without either one, callers get null,
        // which delete, exists and purgeExpired all treat as no-op.
        return server == null ? null
                : server.getWorldPath(LevelResource.ROOT).resolve("nerocompanion").resolve("exports").normalize();
    }

    /** The export file for {@code subject}. */
    public static Path file(Path directory, UUID subject) {
        return file(directory, String.valueOf(subject));
    }

    /** Resolves {@code key.json} directly inside {@code directory}, refusing any path that leaves it. */
    static Path file(Path directory, String key) {
        Path root = directory.normalize();
        Path output = root.resolve(key + ".json").normalize();
        // A key with a separator or ".." would leave the directory or land in a subdirectory. For
        // example "../x" normalizes to a sibling of the directory, and "a/b" has a parent other
        // than the root, so both throw. Only a file directly inside the directory passes.
        if (!output.startsWith(root) || output.getParent() == null || !output.getParent().equals(root)) {
            throw new IllegalStateException("Unsafe export path");
        }
        return output;
    }

    /** The path shown to the player, relative to the world save. */
    public static String relativePath(UUID subject) {
        return RELATIVE_DIR + "/" + subject + ".json";
    }

    /**
     * Writes the file for {@code subject}, replacing any earlier export, and returns
     * {@link #relativePath}.
     */
    public static String write(Path directory, UUID subject, JsonObject document) throws IOException {
        // The path is resolved and checked before any directory is created, so a rejected key
        // creates nothing on disk.
        Path output = file(directory, subject);
        Files.createDirectories(directory);

        // Owner-only access for the directory and the file.
        try {
            // Both failure kinds are swallowed for the directory, so export still works where
            // POSIX modes are unavailable. In the file step below, only
            // UnsupportedOperationException is swallowed, so an IOException there reaches the
            // caller.
            Files.setPosixFilePermissions(directory, OWNER_DIRECTORY);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Not a POSIX file system.
        }
        try {
            // An existing file is tightened in place; a new one is created owner-only.
            if (Files.exists(output)) {
                Files.setPosixFilePermissions(output, OWNER_FILE);
            } else {
                // The new file gets its owner-only mode at creation, before any bytes are written,
                // so the contents never sit in a more open file. The write below then replaces the
                // contents and keeps that mode.
                Files.createFile(output, PosixFilePermissions.asFileAttribute(OWNER_FILE));
            }
        } catch (UnsupportedOperationException ignored) {
        }
        Files.writeString(output, toJson(document), StandardCharsets.UTF_8);
        return relativePath(subject);
    }

    private static final java.util.Set<PosixFilePermission> OWNER_FILE =
            PosixFilePermissions.fromString("rw-------");
    private static final java.util.Set<PosixFilePermission> OWNER_DIRECTORY =
            PosixFilePermissions.fromString("rwx------");

    /** Best-effort, and returns whether a file was removed. */
    public static boolean delete(@Nullable Path directory, UUID subject) {
        // The check on subject guards callers that pass null despite the parameter type. A null
        // directory means no server, and nothing is removed.
        if (directory == null || subject == null) {
            return false;
        }
        try {
            // An IllegalStateException from file() is a RuntimeException, so an unsafe path is
            // logged and reported as false rather than thrown.
            return Files.deleteIfExists(file(directory, subject));
        } catch (java.io.IOException | RuntimeException failure) {
            NeroCompanionCommon.LOGGER.warn(
                    "[NeroCompanion] an export file could not be deleted ({}).", failure.getClass().getName());
            return false;
        }
    }

    /** Whether an export is still on disk. */
    public static boolean exists(@Nullable Path directory, UUID subject) {
        try {
            // The && chain short-circuits, so file() is only called with non-null arguments. Any
            // RuntimeException it throws reads as "not on disk".
            return directory != null && subject != null && Files.exists(file(directory, subject));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Deletes {@code .json} files at least {@link #RETENTION_DAYS} old, by the file's own
     * modification time, and returns the number removed.
     */
    public static int purgeExpired(@Nullable Path directory, long nowMillis) {
        if (directory == null || !Files.isDirectory(directory)) {
            return 0;
        }
        // 7 days is 604,800,000 ms, so with nowMillis = 1,000,000,000,000 the cutoff is
        // 999,395,200,000.
        long cutoff = nowMillis - RETENTION_DAYS * DAY_MS;
        int removed = 0;
        // The listing is collected before anything is deleted.
        try (Stream<Path> listing = Files.list(directory)) {
            for (Path file : listing.toList()) {
                // Any regular .json file in the directory is subject to the sweep, not only files
                // named by a UUID.
                if (!Files.isRegularFile(file) || !file.getFileName().toString().endsWith(".json")) {
                    continue;
                }
                // The comparison uses <=, so a file exactly RETENTION_DAYS old is removed.
                // Rewriting an export updates its modification time, which restarts its age.
                if (Files.getLastModifiedTime(file).toMillis() <= cutoff && Files.deleteIfExists(file)) {
                    removed++;
                }
            }
        } catch (java.io.IOException | RuntimeException failure) {
            NeroCompanionCommon.LOGGER.warn(
                    "[NeroCompanion] export retention sweep failed ({}).", failure.getClass().getName());
        }
        return removed;
    }
}
