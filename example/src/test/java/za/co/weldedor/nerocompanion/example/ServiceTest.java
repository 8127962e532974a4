package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.authority.AuthorityAction;
import za.co.weldedor.nerocompanion.authority.AuthorityQuery;
import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.map.CompanionMapLayers;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;

/**
 * The services for players, operators and other mods (D1–D7, D9 without siblings), on NeoForge with a config file
 * the run writes first: {@code lostAfterMinutes=1} and {@code debug.maxSpawn=2} change values,
 * {@code privacy.exportCooldownSeconds=1} is below its minimum of 10.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServiceTest {

    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer player;
    static ServerLevel level;
    static volatile Function<AuthorityQuery, Decision> rule = query -> Decision.ALLOW;

    @BeforeAll
    static void boot() throws IOException {
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("nerocompanion.properties"),
                "lostAfterMinutes=1\ndebug.maxSpawn=2\nprivacy.exportCooldownSeconds=1\n");
        System.setProperty("nerolandcore.configDir", config.toString());
        host = Host.start(Host.Loader.NEOFORGE, false, dir.resolve("world"), List.of(), text -> { });
        player = host.player();
        level = player.level();
        // Another mod's authority provider; each test sets its rule.
        OwnerAuthority.registerProvider(query -> rule.apply(query));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void d1_anUnseenCompanionIsSweptLostAndRecoverReclaimsIt() {
        CompanionEntity drone = deploy(player, "personal_drone", new BlockPos(4, 63, 4));
        host.command("/tick step 20");
        // Its chunk unloads while the owner stays online; one minute later the sweep counts it lost.
        drone.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        host.command("/tick step 1000");
        assertEquals(List.of("You have no lost companions."), host.command("/nscomp recover"));
        host.command("/tick step 600");
        assertTrue(alerts(player).contains(
                "Your Personal Drone is lost. Reclaim it from a Companion Bay or with /nscomp recover."));

        assertEquals(List.of("Personal Drone is back in a capsule."), host.command("/nscomp recover"));
        ItemStack capsule = player.getMainHandItem();
        assertEquals("nerocompanion:capsule", BuiltInRegistries.ITEM.getKey(capsule.getItem()).toString());
        // The reclaimed capsule deploys the same companion again.
        assertEquals(InteractionResult.SUCCESS_SERVER, use(player, new BlockPos(4, 63, 4)));
        CompanionEntity back = newest(player);
        assertEquals(drone.companionId(), back.companionId());
        assertEquals(List.of("You have no lost companions."), host.command("/nscomp recover"));
    }


    @Test
    void d2_coreErasureForgetsAPlayerAndScrubsTheNameOffTheirCapsule() {
        ServerPlayer alex = join("Alex");
        CompanionEntity drone = deploy(alex, "scout_drone", new BlockPos(-8, 63, -8));
        host.command("/tick step 20");
        assertTrue(act(alex, drone, "rename", "name", "Pip").isOk());
        // Sneak with an empty hand on it: the companion goes into a capsule in Alex's inventory.
        alex.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        alex.setShiftKeyDown(true);
        alex.interactOn(drone, InteractionHand.MAIN_HAND);
        alex.setShiftKeyDown(false);
        ItemStack capsule = alex.getMainHandItem();
        assertEquals(Optional.of("Pip"), ModDataComponents.COMPANION.get(capsule).name());

        // The core's export asks every mod; ours lists the capsuled companion with its name.
        JsonObject export = PlayerDataExport.export(host.server(), alex.getUUID()).getAsJsonObject("nerocompanion");
        JsonObject listed = export.getAsJsonArray("companions").get(0).getAsJsonObject();
        assertEquals("capsule", listed.get("state").getAsString());
        assertTrue(listed.get("record").toString().contains("Pip"));

        assertEquals(0, PlayerDataErasure.erase(host.server(), alex.getUUID()).failed());
        export = PlayerDataExport.export(host.server(), alex.getUUID()).getAsJsonObject("nerocompanion");
        assertEquals(0, export.getAsJsonArray("companions").size());
        // The next capsule sweep takes the name and owner off the capsule Alex still holds.
        host.command("/tick step 200");
        CompanionRecord scrubbed = ModDataComponents.COMPANION.get(alex.getMainHandItem());
        assertEquals(Optional.empty(), scrubbed.name());
        assertEquals(CompanionRecord.NO_OWNER, scrubbed.ownerId());
    }

    @Test
    void d5_milestonesOpenCoreGatesAndAnUnlockedSkinIsAnnounced() {
        ServerPlayer sam = join("Sam");
        List<String> told = listen(sam);
        Identifier firstDeploy = id("first_deploy");
        assertFalse(ProgressionGates.isOpen(sam, firstDeploy));
        deploy(sam, "personal_drone", new BlockPos(8, 63, -8));
        assertTrue(ProgressionGates.isOpen(sam, firstDeploy));
        // Earlier tests hatched an egg and reclaimed a lost companion for the operator.
        assertTrue(ProgressionGates.openGates(host.server(), player.getUUID()).containsAll(
                List.of(id("first_hatch"), id("pet_adopted"), id("first_recovery"))));

        // A quest mod opens the Aurora skin's hook gate: the player is told.
        ProgressionGates.open(host.server(), sam.getUUID(), id("hook/skin/aurora"));
        assertEquals(List.of("New companion skin unlocked: aurora"), told);
    }

    @Test
    void d6_aModsAuthorityProviderNarrowsWhatCompanionsMayDo() {
        BlockPos chest = new BlockPos(-12, 64, 12);
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        deploy(player, "carry_bot", chest.below().east().east());
        rule = query -> query.action() == AuthorityAction.OPEN && chest.equals(query.pos())
                ? Decision.deny("provider") : Decision.ALLOW;
        try {
            assertEquals(List.of("[action bar] Carry Bot can't use this container: another mod refused it"),
                    remoteOn(player, chest));
            rule = query -> Decision.ALLOW;
            assertEquals(List.of("[action bar] Carry Bot will deliver to this container."), remoteOn(player, chest));
        } finally {
            rule = query -> Decision.ALLOW;
        }
    }

    @Test
    void d7_theConfigFileSetsValuesAndOutOfRangeOnesAreClamped() {
        host.command("/gamemode creative");
        assertEquals(List.of("Spawned 2 companions."), host.command("/nscomp debug spawn 5"));
        host.command("/nscomp debug clear");
        host.command("/gamemode survival");
        host.command("/nscomp export");
        assertEquals(List.of("Please wait 10 seconds before exporting again."), host.command("/nscomp export"));
    }


    @Test
    void d3_theLinkModuleAnswersSnapshotsRunsActionsAndRaisesAlerts() {
        CompanionEntity bot = deploy(player, "repair_bot", new BlockPos(-4, 63, 4));
        host.command("/tick step 20");
        JsonObject row = rosterRow(player, bot);
        assertEquals("follow", row.get("mode").getAsString());
        assertEquals("near_you", row.get("areaHint").getAsString());

        assertEquals("done", act(player, bot, "set_mode", "mode", "stay").body().orElseThrow().get("result").getAsString());
        assertEquals(CompanionMode.STAY, bot.mode());
        assertTrue(act(player, bot, "rename", "name", "Sparky").isOk());
        assertEquals("Sparky", rosterRow(player, bot).get("name").getAsString());

        // Killed, it is lost at once, and stays lost while its body lies there.
        bot.hurtServer(level, bot.damageSources().generic(), 1000F);
        host.command("/tick step 30");
        assertTrue(rosterRow(player, bot).get("lost").getAsBoolean());
        List<String> alerts = alerts(player);
        assertEquals("Your Repair Bot Sparky is lost. Reclaim it from a Companion Bay or with /nscomp recover.",
                alerts.get(alerts.size() - 1));
        List<LinkEvent> events = NeroLinkRegistry.eventBus().recentFor(player.getUUID());
        LinkEvent event = events.get(events.size() - 1);
        assertEquals("events", event.topic());
        assertEquals("Companion lost", event.payload().getAsJsonObject("_notify").get("title").getAsString());
    }

    @Test
    void d4_mapLayersShowTheOwnersCompanionsAndHomeBays() {
        BlockPos bay = placeBayWithEgg(player, new BlockPos(12, 63, 0));
        host.command("/tick step 6300");
        CompanionEntity pet = newest(player);
        assertEquals(Optional.of(bay), pet.home().map(h -> h.pos()));
        List<MapMarker> markers = map(player, 32);
        MapMarker companion = marker(markers, "companion/" + pet.companionId());
        assertEquals(CompanionMapLayers.COMPANIONS, companion.layer());
        assertEquals("entity.nerocompanion.scrapling", companion.label().orElseThrow().text());
        MapMarker home = marker(markers, "bay/12_64_0");
        assertEquals(CompanionMapLayers.HOME_BAYS, home.layer());
        assertEquals(List.of("0"), home.detail().orElseThrow().args());

        // Recalled over the link, it parks in its bay: the bay counts it, the companions layer drops it.
        assertTrue(act(player, pet, "recall", null, null).isOk());
        markers = map(player, 32);
        assertEquals(List.of("1"), marker(markers, "bay/12_64_0").detail().orElseThrow().args());
        assertTrue(markers.stream().noneMatch(m -> m.id().equals("companion/" + pet.companionId())));
    }

    // ---- helpers ----

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }

    /** Puts the item in the player's hand. */
    static void hold(ServerPlayer who, String item) {
        who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(id(item))));
    }

    /** Uses the held item on the top face of {@code on}. */
    static InteractionResult use(ServerPlayer who, BlockPos on) {
        return who.gameMode.useItemOn(who, who.level(), who.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false));
    }

    /** Deploys a companion of {@code type} from its spawn egg onto {@code on}. */
    static CompanionEntity deploy(ServerPlayer who, String type, BlockPos on) {
        hold(who, type + "_spawn_egg");
        assertEquals(InteractionResult.SUCCESS_SERVER, use(who, on));
        return newest(who);
    }

    /** The player's companion that joined the world last. */
    static CompanionEntity newest(ServerPlayer who) {
        List<? extends CompanionEntity> own = level.getEntities(EntityTypeTest.forClass(CompanionEntity.class),
                c -> c.isOwnedBy(who) && !c.isRemoved());
        return own.stream().max((a, b) -> Integer.compare(a.getId(), b.getId())).orElseThrow();
    }


    /** Places a companion bay on top of {@code ground} and sneak-places a scrap egg in it; returns the bay. */
    static BlockPos placeBayWithEgg(ServerPlayer who, BlockPos ground) {
        hold(who, "companion_bay");
        use(who, ground);
        hold(who, "scrap_egg");
        who.setShiftKeyDown(true);
        use(who, ground.above());
        who.setShiftKeyDown(false);
        return ground.above();
    }

    /** A NeroLink action on {@code companion}, as the core's link registry runs it for an online player. */
    static LinkActionResult act(ServerPlayer who, CompanionEntity companion, String op, String key, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("companionId", companion.companionId().toString());
        if (key != null) {
            body.addProperty(key, value);
        }
        return NeroLinkRegistry.execute(who.getUUID(), "nerocompanion", "companion", body, true);
    }

    static JsonObject snapshot(ServerPlayer who, String section) {
        return NeroLinkRegistry.snapshot(who.getUUID(), "nerocompanion", section, Map.of()).orElseThrow();
    }

    static JsonObject rosterRow(ServerPlayer who, CompanionEntity companion) {
        for (var row : snapshot(who, "roster").getAsJsonArray("companions")) {
            if (row.getAsJsonObject().get("id").getAsString().equals(companion.companionId().toString())) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError("not on the roster: " + companion);
    }

    /** The markers the core's map layer registry collects for {@code who} within {@code radius} of them. */
    static List<MapMarker> map(ServerPlayer who, int radius) {
        return MapLayerRegistry.query(new MapViewer(who.getUUID(), Optional.of(who.blockPosition()), host.server()),
                Level.OVERWORLD, MapBounds.around(who.getBlockX(), who.getBlockZ(), radius), 16);
    }

    static MapMarker marker(List<MapMarker> markers, String id) {
        return markers.stream().filter(m -> m.id().equals(id)).findFirst().orElseThrow(() -> new AssertionError(id + " in " + markers));
    }


    /** Another player joins. */
    static ServerPlayer join(String name) {
        ServerPlayer other = new ServerPlayer(host.server(), level,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        other.snapTo(player.getX(), player.getY(), player.getZ(), 0F, 0F);
        host.server().getPlayerList().placeNewPlayer(other);
        return other;
    }

    /** What {@code who} is sent from now on, as text. */
    static List<String> listen(ServerPlayer who) {
        List<String> told = new ArrayList<>();
        who.connection.addListener(packet -> {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                told.add((chat.overlay() ? "[action bar] " : "") + chat.content().getString());
            }
        });
        return told;
    }

    /** Sneak-uses a remote on {@code block}; returns what the player was told meanwhile. */
    static List<String> remoteOn(ServerPlayer who, BlockPos block) {
        int from = host.sent().size();
        hold(who, "remote");
        who.setShiftKeyDown(true);
        who.gameMode.useItemOn(who, level, who.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(block), Direction.UP, block, false));
        who.setShiftKeyDown(false);
        return host.sent().subList(from, host.sent().size());
    }

    static List<String> alerts(ServerPlayer who) {
        List<String> out = new ArrayList<>();
        for (LinkAlert alert : LinkAlerts.get(host.server()).alertsFor(who.getUUID())) {
            out.add(alert.text());
        }
        return out;
    }
}
