package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.NeoForgeEnergyLookup;

/** S1: the mod started by NeoForge on a dedicated server. */
class NeoForgeStartTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.start(Host.Loader.NEOFORGE, false, dir.resolve("world"), List.of(), line -> { });
    }

    @Test
    void s1_neoForgeStartRegistersAndWiresEverything() {
        StartChecks.assertContentRegistered();
        // Both machines expose their energy buffer as the NeoForge capability; the pad takes energy in.
        for (String machine : List.of("charging_pad", "companion_bay")) {
            BlockPos pos = new BlockPos(machine.length(), 64, 5);
            StartChecks.place(host, pos, machine);
            NeroEnergyStorage energy = NeoForgeEnergyLookup.ENERGY.getCapability(
                    host.server().overworld(), pos, null, null, Direction.UP);
            assertNotNull(energy, machine);
            assertTrue(energy.insert(1000, false) > 0, machine + " accepts energy");
        }
        StartChecks.assertServerEventsWired(host, dir.resolve("next"));
    }
}
