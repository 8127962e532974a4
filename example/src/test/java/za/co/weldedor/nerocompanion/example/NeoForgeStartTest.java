/*
 * Boots a NeoForge host with the flag set to false, then runs two shared checks on it: content
 * registration, and server event wiring against a second folder.
 */
package za.co.weldedor.nerocompanion.example;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S1: the mod started by NeoForge on a dedicated server. */
class NeoForgeStartTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void boot() {
        // The world goes in a subfolder so the temporary root can also hold the separate "next"
        // folder that the event check is given.
        host = Host.start(Host.Loader.NEOFORGE, false, dir.resolve("world"), List.of(), line -> { });
    }

    @Test
    void s1_neoForgeStartRegistersAndWiresEverything() {
        StartChecks.assertContentRegistered();
        StartChecks.assertServerEventsWired(host, dir.resolve("next"));
    }
}
