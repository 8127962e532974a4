package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.data.PlayerDataExport;

/**
 * D1's retention sweep, on Forge, over a world saved long ago: its recovery ledger and privacy table are written
 * before the boot, with wall-clock stamps up to 400 days old (the retention is the default 180 days).
 */
class ServiceRetentionTest {

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000. The 24L keeps the product long,
     * because 400 * DAY = 34,560,000,000 would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * These are version 3 UUIDs of "OfflinePlayer:" + name, the derivation offline-mode servers
     * use. They match the players the world knows by those names.
     */
    private static final UUID DEV = player("Dev");
    private static final UUID GONE = player("Gone");
    private static final UUID PAT = player("Pat");

    @TempDir
    static Path dir;
    static ServiceWorld w;

    @BeforeAll
    static void boot() throws IOException {
        // Stamps are relative to the wall clock read before the boot. One-day-old entries stay far
        // inside the 180-day retention however long the boot takes.
        long now = System.currentTimeMillis();
        JsonArray entries = new JsonArray();
        entries.add(entry(DEV, "lost", "Old", now - 400 * DAY));
        entries.add(entry(DEV, "lost", "Fresh", now - DAY));
        entries.add(entry(GONE, "capsule", "Pal", now - DAY));
        entries.add(entry(PAT, "capsule", "Bit", now - DAY));
        JsonObject ledger = new JsonObject();
        ledger.add("entries", entries);
        // Gone was last seen 400 days ago; Pat was never measured.
        JsonObject privacy = new JsonObject();
        JsonObject gone = new JsonObject();
        gone.addProperty("seen", now - 400 * DAY);
        privacy.add(GONE.toString(), gone);
        // Both files are written before the boot, so the mod finds them as saved state when the
        // world loads.
        Path data = Files.createDirectories(dir.resolve("world/data/nerocompanion"));
        Files.writeString(data.resolve("recovery_ledger.json"), ledger.toString());
        Files.writeString(data.resolve("privacy.json"), privacy.toString());
        // No client, no sibling mods and an empty config, so the retention is the default.
        w = ServiceWorld.boot(dir, Host.Loader.FORGE, false, List.of(), "");
    }

    @AfterAll
    static void stop() {
        w.host.stop();
    }

    @Test
    void d1_theRetentionSweepDropsOldEntriesAndPlayersAwayTooLong() {
        // The test expects the sweep to have run after a single tick.
        w.host.command("/tick step 1");
        // Only the companion lost a day ago is left to reclaim.
        assertEquals(List.of("Fresh is back in a capsule."), w.host.command("/nscomp recover"));
        // A player away longer than the retention is forgotten everywhere.
        JsonObject gone = export(GONE);
        assertEquals(0, gone.getAsJsonArray("companions").size());
        assertTrue(gone.getAsJsonObject("privacy").get("last_seen").isJsonNull());
        // One whose absence was never measured keeps everything, and the clock starts now.
        JsonObject pat = export(PAT);
        assertEquals(1, pat.getAsJsonArray("companions").size());
        assertTrue(pat.getAsJsonObject("privacy").get("last_seen").isJsonPrimitive());
    }

    private static JsonObject export(UUID who) {
        return PlayerDataExport.export(w.host.server(), who).getAsJsonObject("nerocompanion");
    }

    private static UUID player(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A ledger entry as the world saved it: ids as four ints, the companion's record inside. */
    private static JsonObject entry(UUID owner, String state, String name, long touched) {
        // Each entry gets a fresh companion id, so no two entries share one.
        UUID id = UUID.randomUUID();
        JsonObject record = new JsonObject();
        record.addProperty("schema", 2);
        record.add("companion_id", ints(id));
        record.add("owner", ints(owner));
        record.addProperty("type", "nerocompanion:personal_drone");
        record.addProperty("mode", "follow");
        record.addProperty("energy", 24000);
        record.addProperty("name", name);
        JsonObject entry = new JsonObject();
        entry.add("id", ints(id));
        entry.add("owner", ints(owner));
        entry.addProperty("state", state);
        entry.addProperty("ticket", 7);
        entry.addProperty("touched", touched);
        entry.add("record", record);
        return entry;
    }

    /**
     * Writes the UUID as four ints, most significant half first, each half as high then low 32
     * bits. For example, bits 0x0000000100000002 give [1, 2].
     */
    private static JsonArray ints(UUID id) {
        JsonArray out = new JsonArray();
        for (long half : new long[]{id.getMostSignificantBits(), id.getLeastSignificantBits()}) {
            out.add((int) (half >> 32));
            out.add((int) half);
        }
        return out;
    }
}
