/*
 * Starts the mod on Forge without the client, then checks three things in one test. The content is
 * registered. Both machine blocks, once placed, hand out their energy buffer through the Forge
 * energy capability. The server events are wired. The world sits in a "world" subdirectory of the
 * temporary directory, which leaves a sibling directory free for the event checks. Those checks
 * run last, after the machines are placed.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.ForgeEnergyLookup;

/** S2: the mod started by Forge on a dedicated server: the same content, the same answers. */
class ForgeStartTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void boot() {
        // false starts no client, unlike the client test; every line of output is dropped by the
        // empty consumer.
        host = Host.start(Host.Loader.FORGE, false, dir.resolve("world"), List.of(), line -> { });
    }

    @Test
    void s2_i7_forgeStartRegistersAndWiresEverything() {
        StartChecks.assertContentRegistered();
        // Both machines expose their energy buffer as the Forge capability, sided and unsided.
        for (String machine : List.of("charging_pad", "companion_bay")) {
            // machine.length() gives each machine its own x: 12 for charging_pad and 13 for
            // companion_bay. The two placements never land on the same block.
            var machineEntity = StartChecks.place(host, new BlockPos(machine.length(), 64, 5), machine);
            for (Direction side : new Direction[] {Direction.UP, null}) {
                // orElseThrow fails the test at once if that side yields no capability, before any
                // insert is tried.
                NeroEnergyStorage energy = CapabilityDispatcher.of(machineEntity)
                        .getCapability(ForgeEnergyLookup.ENERGY, side).resolve().orElseThrow();
                // Only a positive accepted amount is required, so a buffer that takes just part of
                // the 1000 still passes, on each of the two sides.
                assertTrue(energy.insert(1000, false) > 0, machine + " accepts energy from " + side);
            }
        }
        // The event checks get their own path, dir/next, beside the world the host was started in.
        StartChecks.assertServerEventsWired(host, dir.resolve("next"));
    }
}
