/*
 * Starts the Forge loader with its client switched on, in a world under a JUnit temporary
 * directory, once for the whole class. The single test then checks through the shared start checks
 * that this client came up.
 */
package za.co.weldedor.nerocompanion.example;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S3 on Forge: the client the Forge start sets up. */
class ForgeClientStartTest {

    @TempDir
    static Path world;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.start(Host.Loader.FORGE, true, world, List.of(), line -> { });
    }

    @Test
    void s3_forgeClientStarts() throws IOException {
        StartChecks.assertClientStarted(host);
    }
}
