package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.weldedor.nerocompanion.example.ServiceWorld.id;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * D8 looks, on NeoForge with the client and no sibling mods (so no shop), chosen in the Skin Studio. The config
 * names the season as {@code " Festive "}.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServiceLooksTest {

    private static final int RIGHT = 79;
    private static final int ENTER = 40;
    private static final int TAB = 43;

    @TempDir
    static Path dir;
    static ServiceWorld w;
    static ServerPlayer player;
    static CompanionEntity drone;

    @BeforeAll
    static void boot() throws IOException {
        w = ServiceWorld.boot(dir, Host.Loader.NEOFORGE, true, List.of(), "season= Festive \n");
        player = w.player;
        drone = w.deploy(player, "personal_drone", new BlockPos(2, 63, 2));
        w.host.command("/tick step 20");
    }

    @AfterAll
    static void stop() {
        w.host.stop();
    }

    @Test
    void d8_theSkinStudioShowsTheCatalogueAndAppliesAnUnlockedLook() {
        player.getInventory().setItem(8, ServiceWorld.stack("nerocompanion:hazard_decal", 2));
        w.openStudio();
        // The cards come from the catalogue the server read from data/*/skins.
        assertTrue(ServiceWorld.screenTexts().containsAll(List.of("Aurora", "Hazard", "Stripes")));
        // Standard (worn), then Hazard Stripes (unlocked by the decal held), then Aurora (locked).
        w.keys(RIGHT, ENTER);
        assertEquals(Optional.of(id("hazard_decal")), drone.skin());
        assertEquals(1, player.getInventory().getItem(8).getCount());
        assertTrue(ServiceWorld.screenTexts().contains("Now wearing Hazard Stripes."));
    }

    @Test
    void d8_unlockRulesFollowItemsTheSeasonAndGates() {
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
        assertEquals(List.of("nerocompanion:halo_ring", "nerocompanion:hard_hat", "nerocompanion:party_cone"),
                after.unlockedHats().stream().sorted().toList());

        // Hats tab: No hat (worn), Halo Ring, Hard Hat, Party Cone, then the locked ones. Wearing the hard hat
        // uses up the item.
        w.keys(TAB, RIGHT, RIGHT, ENTER);
        assertEquals(Optional.of(id("hard_hat")), drone.hat());
        assertTrue(player.getInventory().getItem(7).isEmpty());
    }
}
