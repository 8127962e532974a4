package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.weldedor.nerocompanion.example.ServiceWorld.id;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * D8 looks' unlock rules, on NeoForge with the client and no sibling mods (so no shop), as the companion screen and
 * the Skin Studio receive them. The config names the season as {@code " Festive "}.
 */
class ServiceLooksTest {

    @TempDir
    static Path dir;
    static ServiceWorld w;
    static ServerPlayer player;

    @BeforeAll
    static void boot() throws IOException {
        // The season value keeps the spaces around it, as the class comment gives it. Party Cone
        // being the only hat unlocked before anything is held depends on this config.
        w = ServiceWorld.boot(dir, Host.Loader.NEOFORGE, true, List.of(), "season= Festive \n");
        player = w.player;
        w.deploy(player, "personal_drone", new BlockPos(2, 63, 2));
        // Twenty ticks pass after the deploy before any screen is opened, so the first snapshot
        // sees a settled drone.
        w.host.command("/tick step 20");
    }

    @AfterAll
    static void stop() {
        w.host.stop();
    }

    @Test
    void d8_unlockRulesFollowItemsTheSeasonAndGates() {
        // Holding the decal item is enough to unlock its skin. Slot 8 is left free by the hat
        // placed in slot 7 later.
        player.getInventory().setItem(8, ServiceWorld.stack("nerocompanion:hazard_decal", 2));
        Payloads.CompanionSnapshot before = w.openCompanion();
        assertTrue(before.unlockedSkins().contains("nerocompanion:hazard_decal"));
        assertEquals(List.of("nerocompanion:party_cone"), before.unlockedHats());

        // A hard hat held, the recovery milestone's gate and Aurora's quest hook open the rest; bond and shop
        // looks stay locked.
        player.getInventory().setItem(7, ServiceWorld.stack("nerocompanion:hat_hard_hat", 1));
        ProgressionGates.open(player, id("first_recovery"));
        ProgressionGates.open(player, id("hook/skin/aurora"));
        Payloads.CompanionSnapshot after = w.openStudio();
        assertTrue(after.unlockedSkins().contains("nerocompanion:aurora"));
        // Sorted before comparing, so only the set of hats matters and not the order the snapshot
        // lists them in.
        assertEquals(List.of("nerocompanion:halo_ring", "nerocompanion:hard_hat", "nerocompanion:party_cone"),
                after.unlockedHats().stream().sorted().toList());
    }
}
