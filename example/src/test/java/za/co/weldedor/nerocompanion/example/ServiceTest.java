/*
 * Boots one NeoForge server with no sibling mods and a config that shortens the lost timer, caps
 * debug spawns, turns on `pvpBots`, sets the low-battery mark and gives an out-of-range export
 * cooldown. It also registers an authority provider that forwards every query to the mutable
 * `rule` field. The tests run in method-name order and share the world and player, and each one
 * deploys its own companions. Each advances time with `/tick step` and checks replies, alerts,
 * roster rows, link results, map markers or export data. Tests that swap `rule`, register claim
 * providers or mark space undo those changes in `finally` blocks.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.weldedor.nerocompanion.example.ServiceWorld.act;
import static za.co.weldedor.nerocompanion.example.ServiceWorld.id;
import static za.co.weldedor.nerocompanion.example.ServiceWorld.rosterRow;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocolonies.colony.ColonyApi;
import za.co.weldedor.nerocompanion.authority.AuthorityAction;
import za.co.weldedor.nerocompanion.authority.AuthorityQuery;
import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.map.CompanionMapLayers;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerofactions.api.NeroFactionsApi;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.nerolandcore.protection.ClaimChecks;
import za.co.weldedor.nerolandcore.worldgen.SpaceTags;
import za.co.weldedor.nerologistics.api.NeroLogisticsStorage;
import za.co.weldedor.nerosecurity.api.SecurityAccess;
import za.co.weldedor.nerospace.api.Hazard;
import za.co.weldedor.nerospace.api.NerospacePlanets;
import za.co.weldedor.nerospace.api.PlanetId;
import za.co.weldedor.nerospace.api.PlanetTraits;

/**
 * The services for players, operators and other mods (D1–D7, and D9 with no sibling installed), on NeoForge. The
 * config file written before the boot changes {@code lostAfterMinutes}, {@code debug.maxSpawn}, {@code pvpBots} and
 * {@code energy.lowBatteryPercent}, and puts {@code privacy.exportCooldownSeconds} below its minimum of 10.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServiceTest {

    @TempDir
    static Path dir;
    static ServiceWorld w;
    static ServerPlayer player;
    /** Another mod's authority provider answers with this; tests set it and put it back. */
    static volatile Function<AuthorityQuery, Decision> rule = query -> Decision.ALLOW;

    /**
     * `lostAfterMinutes=1` makes a companion that goes unseen for 1200 ticks (60 s × 20 ticks)
     * lost. `privacy.exportCooldownSeconds=1` is below its minimum of 10, and d7 expects the
     * clamped value of 10.
     */
    @BeforeAll
    static void boot() throws IOException {
        w = ServiceWorld.boot(dir, Host.Loader.NEOFORGE, false, List.of(),
                "lostAfterMinutes=1\ndebug.maxSpawn=2\npvpBots=true\nprivacy.exportCooldownSeconds=1\n"
                + "energy.lowBatteryPercent=30\n");
        player = w.player;
        // The provider reads `rule` on every query, so a test can change answers by reassigning
        // the field without registering again. `volatile` makes the new value visible to whichever
        // thread evaluates the query.
        OwnerAuthority.registerProvider(query -> rule.apply(query));
    }

    @AfterAll
    static void stop() {
        w.host.stop();
    }

    /**
     * Runs a command on the host and returns the lines it sent back.
     */
    private static List<String> command(String line) {
        return w.host.command(line);
    }

    @Test
    void d1_anUnseenCompanionIsSweptLostAndRecoverReclaimsIt() {
        CompanionEntity drone = w.deploy(player, "personal_drone", new BlockPos(4, 63, 4));
        command("/tick step 20");
        // Its chunk unloads while the owner stays online; a minute later the sweep counts it lost.
        ServiceWorld.unload(drone);
        // Only 1000 ticks have passed, below the 1200-tick limit, so nothing is lost yet.
        command("/tick step 1000");
        assertEquals(List.of("You have no lost companions."), command("/nscomp recover"));
        // Six hundred more ticks bring the total to 1600, past the limit, so the sweep counts the
        // drone lost and alerts the owner.
        command("/tick step 600");
        assertEquals("Your Personal Drone is lost. Reclaim it from a Companion Bay or with /nscomp recover.",
                w.lastAlert(player));

        // Reclaiming puts a capsule that carries the same companion id into the player's main
        // hand.
        assertEquals(List.of("Personal Drone is back in a capsule."), command("/nscomp recover"));
        assertEquals(drone.companionId(), ModDataComponents.COMPANION.get(player.getMainHandItem()).companionId());
        // The capsule deploys the same companion again, and nothing is left to recover.
        assertEquals(InteractionResult.SUCCESS_SERVER, w.use(player, new BlockPos(4, 63, 4)));
        // Using the capsule deploys a body with the original id, and after that the recover list
        // is empty.
        CompanionEntity back = w.newest(player).orElseThrow();
        assertEquals(drone.companionId(), back.companionId());
        assertEquals(List.of("You have no lost companions."), command("/nscomp recover"));
        // The drone is recalled so it does not stay in the shared world for later tests.
        w.recall(player, back);
    }

    @Test
    void d1_aLostBodyThatTurnsUpIsBackButOnceReclaimedItIsDropped() {
        CompanionEntity drone = w.deploy(player, "personal_drone", new BlockPos(-4, 63, -4));
        command("/tick step 20");
        // The saved tag is the body's state at unload, and reloading from it stands in for the
        // chunk loading again.
        CompoundTag saved = ServiceWorld.unload(drone);
        // 1700 ticks exceed the 1200-tick limit, so the drone is lost before its body returns and
        // then reports back.
        command("/tick step 1700");
        CompanionEntity found = w.reload(drone, saved);
        command("/tick step 20");
        assertEquals("Your Personal Drone is back.", w.lastAlert(player));
        assertFalse(rosterRow(player, found).get("lost").getAsBoolean());

        // Lost again and reclaimed into a capsule: the old body coming back now is a duplicate and leaves.
        saved = ServiceWorld.unload(found);
        command("/tick step 1700");
        // This time the companion is reclaimed into a capsule, so a body with the same id that
        // loads afterwards is a duplicate and is removed within 20 ticks.
        assertEquals(List.of("Personal Drone is back in a capsule."), command("/nscomp recover"));
        CompanionEntity stale = w.reload(found, saved);
        command("/tick step 20");
        assertTrue(stale.isRemoved());
    }

    @Test
    void d2_coreErasureForgetsAPlayerAndScrubsTheNameOffTheirCapsule() {
        ServerPlayer alex = w.join("Alex");
        CompanionEntity drone = w.deploy(alex, "scout_drone", new BlockPos(-8, 63, -8));
        command("/tick step 20");
        // The companion is named before it is capsuled, so both the export and the capsule carry a
        // name to erase.
        assertTrue(act(alex, drone, "rename", "name", "Pip").isOk());
        // `recall` returns the capsule, and its record still holds the name.
        assertEquals(Optional.of("Pip"), ModDataComponents.COMPANION.get(w.recall(alex, drone)).name());

        // The core's export asks every mod: ours lists the capsuled companion, name and all.
        JsonObject listed = export(alex).getAsJsonArray("companions").get(0).getAsJsonObject();
        // The export lists the capsuled companion with its state and a record that contains the
        // name.
        assertEquals("capsule", listed.get("state").getAsString());
        assertTrue(listed.get("record").toString().contains("Pip"));

        // `failed()` counts the mods whose erasure failed; zero means every mod succeeded, and
        // afterwards the export lists no companions.
        assertEquals(0, PlayerDataErasure.erase(w.host.server(), alex.getUUID()).failed());
        assertEquals(0, export(alex).getAsJsonArray("companions").size());
        // The next capsule sweep takes the name and the owner off the capsule Alex still holds.
        command("/tick step 200");
        // After the 200-tick capsule sweep, the capsule in Alex's hand has neither a name nor an
        // owner.
        CompanionRecord scrubbed = ModDataComponents.COMPANION.get(alex.getMainHandItem());
        assertEquals(Optional.empty(), scrubbed.name());
        assertEquals(CompanionRecord.NO_OWNER, scrubbed.ownerId());
    }

    @Test
    void d2_erasureUnbindsCompanionsInTheWorldLoadedOrNot() {
        ServerPlayer kim = w.join("Kim");
        BlockPos at = new BlockPos(-16, 63, -16);
        CompanionEntity out = w.deploy(kim, "mining_bot", at);
        CompanionEntity away = w.deploy(kim, "carry_bot", at);
        command("/tick step 20");
        assertTrue(act(kim, out, "rename", "name", "Digger").isOk());
        // The carry bot is unloaded before the erasure, so it is absent when erasure runs, while
        // the renamed mining bot is still in the world.
        CompoundTag saved = ServiceWorld.unload(away);

        PlayerDataErasure.erase(w.host.server(), kim.getUUID());
        // The loaded body is removed as soon as erasure runs.
        assertTrue(out.isRemoved());
        // The body whose chunk was unloaded is unbound when it loads again.
        CompanionEntity back = w.reload(away, saved);
        // The unloaded body is removed within 2 ticks of loading again.
        command("/tick step 2");
        assertTrue(back.isRemoved());
        // Each left an unbound capsule where it stood.
        List<ItemEntity> capsules = w.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(64),
                item -> ModDataComponents.COMPANION.get(item.getItem()) != null);
        // Capsule item entities within 64 blocks of the spot are found by their companion
        // component; there must be exactly two, and neither may have a name or owner.
        assertEquals(2, capsules.size());
        for (ItemEntity capsule : capsules) {
            CompanionRecord record = ModDataComponents.COMPANION.get(capsule.getItem());
            assertEquals(Optional.empty(), record.name());
            assertEquals(CompanionRecord.NO_OWNER, record.ownerId());
        }
    }

    @Test
    void d3_theLinkModuleAnswersSnapshotsRunsActionsAndRaisesAlerts() {
        CompanionEntity bot = w.deploy(player, "repair_bot", new BlockPos(-4, 63, 4));
        command("/tick step 20");
        // Reads the bot's row from the link roster; a freshly deployed bot follows and is reported
        // near its owner.
        JsonObject row = rosterRow(player, bot);
        assertEquals("follow", row.get("mode").getAsString());
        assertEquals("near_you", row.get("areaHint").getAsString());

        // A link `set_mode` reports `done` and changes the entity's mode directly.
        assertEquals("done", act(player, bot, "set_mode", "mode", "stay").body().orElseThrow()
                .get("result").getAsString());
        assertEquals(CompanionMode.STAY, bot.mode());
        assertTrue(act(player, bot, "rename", "name", "Sparky").isOk());
        assertEquals("Sparky", rosterRow(player, bot).get("name").getAsString());

        // Killed, it is lost at once, and stays lost while its body lies there.
        bot.hurtServer(w.level, bot.damageSources().generic(), 1000F);
        // A kill makes the companion lost within 30 ticks, even though its body is still lying
        // there.
        command("/tick step 30");
        assertTrue(rosterRow(player, bot).get("lost").getAsBoolean());
        assertEquals("Your Repair Bot Sparky is lost. Reclaim it from a Companion Bay or with /nscomp recover.",
                w.lastAlert(player));
        // The newest event for the player is the loss notice on topic `events`, and its `_notify`
        // object carries the title shown to the player.
        List<LinkEvent> events = NeroLinkRegistry.eventBus().recentFor(player.getUUID());
        LinkEvent event = events.get(events.size() - 1);
        assertEquals("events", event.topic());
        assertEquals("Companion lost", event.payload().getAsJsonObject("_notify").get("title").getAsString());
    }

    @Test
    void d3_linkActionsRefuseWhatTheyMayNotDoAndPushOffSilencesAlerts() {
        ServerPlayer lee = w.join("Lee");
        CompanionEntity leesBot = w.deploy(lee, "carry_bot", new BlockPos(0, 63, 12));
        CompanionEntity bot = w.deploy(player, "carry_bot", new BlockPos(2, 63, 12));
        // Twelve hundred ticks is one minute, so the rate limit starts this test with a fresh
        // budget.
        command("/tick step 1200"); // a fresh minute of link budget
        JsonObject body = new JsonObject();
        body.addProperty("op", "set_mode");
        body.addProperty("companionId", "not-a-companion");
        // A raw execute with a malformed companion id is refused as `bad_companion`.
        assertEquals("VALIDATION bad_companion", refusal(
                NeroLinkRegistry.execute(player.getUUID(), "nerocompanion", "companion", body, true)));
        // Each call below breaks one rule, and the refusal comes back as the error name plus a
        // reason, as `refusal` formats it.
        assertEquals("NOT_OWNER not_owner", refusal(act(player, leesBot, "set_mode", "mode", "stay")));
        assertEquals("VALIDATION unknown_mode", refusal(act(player, bot, "set_mode", "mode", "dance")));
        assertEquals("VALIDATION not_lost", refusal(act(player, bot, "reclaim", null, null)));
        assertEquals("VALIDATION no_bay", refusal(act(player, bot, "recall", null, null)));
        // A 129-character name is refused as `bad_name`, while a 2100-character one is reported as
        // `too_large` instead.
        assertEquals("VALIDATION bad_name", refusal(act(player, bot, "rename", "name", "x".repeat(129))));
        assertEquals("VALIDATION too_large", refusal(act(player, bot, "rename", "name", "x".repeat(2100))));
        assertEquals("VALIDATION unknown_op", refusal(act(player, bot, "explode", null, null)));
        // Once Lee is removed from the player list, actions sent on his behalf are refused with
        // `owner_offline`.
        w.host.server().getPlayerList().remove(lee);
        assertEquals("PLAYER_OFFLINE_REQUIRED owner_offline", refusal(act(lee, leesBot, "set_mode", "mode", "stay")));
        // Three accepted mode changes exhaust what is left of this minute's budget, and the fourth
        // is refused as `rate_limited`.
        for (String mode : List.of("stay", "follow", "stay")) {
            assertTrue(act(player, bot, "set_mode", "mode", mode).isOk());
        }
        assertEquals("VALIDATION rate_limited", refusal(act(player, bot, "set_mode", "mode", "stay")));

        // With push off, a lost companion raises no alert and publishes no event.
        command("/nscomp privacy push off");
        // The event and alert counts are taken before the kill; with push off, both must stay the
        // same after the companion is lost.
        int events = NeroLinkRegistry.eventBus().recentFor(player.getUUID()).size();
        int alerts = w.alerts(player).size();
        bot.hurtServer(w.level, bot.damageSources().generic(), 1000F);
        command("/tick step 30");
        assertTrue(rosterRow(player, bot).get("lost").getAsBoolean());
        assertEquals(events, NeroLinkRegistry.eventBus().recentFor(player.getUUID()).size());
        assertEquals(alerts, w.alerts(player).size());
        // Push is turned back on, and a further 1200 ticks refill the link budget for the test
        // that runs next.
        command("/nscomp privacy push on");
        command("/tick step 1200"); // a fresh link budget for the next test
    }

    @Test
    void d4_mapLayersShowTheOwnersCompanionsAndHomeBays() {
        BlockPos bay = w.bayWithEgg(player, new BlockPos(12, 63, 0));
        // 6300 ticks let the egg in the bay hatch, so the newest companion is the new pet, whose
        // home is that bay.
        command("/tick step 6300");
        CompanionEntity pet = w.newest(player).orElseThrow();
        assertEquals(Optional.of(bay), pet.home().map(home -> home.pos()));
        // The map is queried within 32 blocks of the player and returns the companion's marker and
        // the bay's marker, each on its own layer.
        List<MapMarker> markers = map(player, 32);
        MapMarker companion = marker(markers, "companion/" + pet.companionId());
        assertEquals(CompanionMapLayers.COMPANIONS, companion.layer());
        assertEquals("entity.nerocompanion.scrapling", companion.label().orElseThrow().text());
        MapMarker home = marker(markers, "bay/12_64_0");
        assertEquals(CompanionMapLayers.HOME_BAYS, home.layer());
        // The bay marker's detail argument counts the companions parked in it: zero now, and one
        // after the link recall.
        assertEquals(List.of("0"), home.detail().orElseThrow().args());

        // Recalled over the link, it parks in its bay: the bay counts it and the companions layer drops it.
        assertTrue(act(player, pet, "recall", null, null).isOk());
        markers = map(player, 32);
        assertEquals(List.of("1"), marker(markers, "bay/12_64_0").detail().orElseThrow().args());
        // Once the pet is parked, its companion marker disappears.
        assertTrue(markers.stream().noneMatch(m -> m.id().equals("companion/" + pet.companionId())));
    }

    @Test
    void d4_aLostCompanionIsMarkedWhereItFellAndOnlyForItsOwner() {
        CompanionEntity drone = w.deploy(player, "personal_drone", new BlockPos(-20, 63, 0));
        command("/tick step 20");
        drone.hurtServer(w.level, drone.damageSources().generic(), 1000F);
        command("/tick step 30");
        // A dead companion's marker keeps its id but switches to the lost icon and the lost detail
        // text.
        MapMarker lost = marker(map(player, 32), "companion/" + drone.companionId());
        assertEquals(Optional.of(id("companion_lost")), lost.icon());
        assertEquals("map.nerocompanion.companion.lost", lost.detail().orElseThrow().text());
        // Another viewer sees none of it, and neither does a window that does not hold the spot.
        ServerPlayer ann = w.join("Ann");
        // Ann does not own the companion, so her query within 64 blocks returns nothing.
        assertTrue(map(ann, 64).isEmpty());
        // A viewer with no position whose window around (500, 500) does not cover the spot also
        // gets nothing.
        assertTrue(MapLayerRegistry.query(new MapViewer(player.getUUID(), Optional.empty(), w.host.server()),
                Level.OVERWORLD, MapBounds.around(500, 500, 16), 16).isEmpty());
    }

    @Test
    void d5_milestonesOpenCoreGatesAndAnUnlockedSkinIsAnnounced() {
        ServerPlayer sam = w.join("Sam");
        // Collects the messages sent to Sam, so the test can count the unlock announcements.
        List<String> told = ServiceWorld.listen(sam);
        assertFalse(ProgressionGates.isOpen(sam, id("first_deploy")));
        w.deploy(sam, "personal_drone", new BlockPos(8, 63, -8));
        // The first deploy opens `first_deploy`, and three more deploys, four in all, open
        // `full_squad`.
        assertTrue(ProgressionGates.isOpen(sam, id("first_deploy")));
        assertFalse(ProgressionGates.isOpen(sam, id("full_squad")));
        for (int i = 0; i < 3; i++) {
            w.deploy(sam, "personal_drone", new BlockPos(8, 63, -8));
        }
        assertTrue(ProgressionGates.isOpen(sam, id("full_squad"))); // the cap of 4 reached

        // A quest mod opens the Aurora skin's hook gate: the player is told once.
        ProgressionGates.open(w.host.server(), sam.getUUID(), id("hook/skin/aurora"));
        // Opening the same hook gate twice still produces one announcement.
        ProgressionGates.open(w.host.server(), sam.getUUID(), id("hook/skin/aurora"));
        // Another mod's gate, an empty skin id and an offline player are not announced.
        ProgressionGates.open(w.host.server(), sam.getUUID(), ServiceWorld.id("hook/skin/"));
        // A gate in another namespace, an empty skin id and a gate opened while Sam is offline are
        // not announced, so `told` holds only the Aurora line.
        ProgressionGates.open(w.host.server(), sam.getUUID(),
                net.minecraft.resources.Identifier.fromNamespaceAndPath("othermod", "hook/skin/aurora"));
        // Removing Sam from the player list makes him offline for the `ember` gate.
        w.host.server().getPlayerList().remove(sam);
        ProgressionGates.open(w.host.server(), sam.getUUID(), id("hook/skin/ember"));
        assertEquals(List.of("New companion skin unlocked: aurora"), told);
    }

    @Test
    void d6_aModsAuthorityProviderNarrowsWhatCompanionsMayDo() {
        BlockPos chest = chest(-12, 12);
        // The carry bot stands two blocks east of the chest and one block lower.
        CompanionEntity bot = w.deploy(player, "carry_bot", chest.below().east().east());
        // The rule denies only opening this chest; its `no_interact` reason shows up as "you may
        // not use that".
        rule = query -> query.action() == AuthorityAction.OPEN && chest.equals(query.pos())
                ? Decision.deny("no_interact") : Decision.ALLOW;
        try {
            assertEquals(List.of("[action bar] Carry Bot can't use this container: you may not use that"),
                    w.remoteOn(player, chest));
            // Once the rule allows everything again, the same remote use binds.
            rule = query -> Decision.ALLOW;
            assertEquals(List.of("[action bar] Carry Bot will deliver to this container."), w.remoteOn(player, chest));
        } finally {
            // `finally` restores the allow-all rule and recalls the bot, even when an assertion
            // fails.
            rule = query -> Decision.ALLOW;
            w.recall(player, bot);
        }
    }

    @Test
    void d6_theCoreClaimsGateLeadsAndABrokenProviderFailsClosed() {
        BlockPos chest = chest(-12, -12);
        CompanionEntity bot = w.deploy(player, "carry_bot", chest.below().east().east());
        // The claim provider refuses only the chest's position, which appears to the player as
        // claimed land.
        ClaimChecks.ClaimProvider claims = (who, level, pos) -> !pos.equals(chest);
        ClaimChecks.register(claims);
        try {
            assertEquals(List.of("[action bar] Carry Bot can't use this container: that land is claimed"),
                    w.remoteOn(player, chest));
            ClaimChecks.unregister(claims);
            // A provider that throws is read as a failed permission check and refused, not
            // allowed.
            rule = query -> {
                throw new IllegalStateException("broken");
            };
            assertEquals(List.of("[action bar] Carry Bot can't use this container: a permission check failed"),
                    w.remoteOn(player, chest));
            // A provider that returns null is refused as another mod's refusal.
            rule = query -> null;
            assertEquals(List.of("[action bar] Carry Bot can't use this container: another mod refused it"),
                    w.remoteOn(player, chest));
            // The player's own use of an incubator asks the providers too.
            rule = query -> query.action() == AuthorityAction.PLACE ? Decision.deny("claim") : Decision.ALLOW;
            // The bay is placed two blocks west of the chest and one lower, and the egg is then
            // sneak-used on the block above it; PLACE is denied, so the incubator is refused.
            w.hold(player, "companion_bay");
            w.use(player, chest.west().west().below());
            w.hold(player, "scrap_egg");
            assertEquals(List.of("[action bar] You can't use this incubator."),
                    w.sneakUse(player, chest.west().west()));
        } finally {
            // Unregistering again here covers the case where an assertion fails before the
            // unregister inside `try`.
            ClaimChecks.unregister(claims);
            rule = query -> Decision.ALLOW;
            w.recall(player, bot);
        }
    }

    @Test
    void d7_theConfigFileSetsValuesAndOutOfRangeOnesAreClamped() {
        command("/gamemode creative");
        // Five companions are requested, but `debug.maxSpawn=2` caps the spawn at two.
        assertEquals(List.of("Spawned 2 companions."), command("/nscomp debug spawn 5"));
        command("/nscomp debug clear");
        command("/gamemode survival");
        command("/nscomp export");
        // The configured cooldown of 1 is clamped to the minimum of 10, so a second export is
        // asked to wait 10 seconds.
        assertEquals(List.of("Please wait 10 seconds before exporting again."), command("/nscomp export"));
        // A companion saved at 20 %, already under the 30 % low mark, does not warn again once loaded.
        CompanionEntity bot = w.deploy(player, "repair_bot", new BlockPos(-6, 63, 6));
        command("/tick step 20");
        // A fifth of capacity is 20 %, already below the 30 % mark when the bot is saved.
        bot.energy().setStored(bot.energy().capacity() / 5);
        CompanionEntity back = w.reload(bot, ServiceWorld.unload(bot));
        // In the 40 ticks after reload, no line warns about a low battery.
        assertTrue(command("/tick step 40").stream().noneMatch(line -> line.contains("low on battery")));
        w.recall(player, back);
    }

    @Test
    void d9_withoutSiblingsTheirStateChangesNothing() {
        // Rex joins this world here; he owns a lock and a colony that nothing here enforces
        // without the sibling mods.
        ServerPlayer rex = w.join("Rex");
        // nerosecurity: a chest Rex locked; nerocolonies: a chest in Rex's colony. Both are bound all the same.
        BlockPos locked = chest(10, 10);
        BlockPos colony = chest(14, 10);
        SecurityAccess.lock(w.level, locked, rex.getUUID());
        ColonyApi.createColony(w.level, colony, 1, rex.getUUID());
        // The carry bot stands two blocks south of the locked chest and one lower; with no
        // siblings installed, both chests bind.
        w.deploy(player, "carry_bot", locked.below().south().south());
        assertEquals(List.of("[action bar] Carry Bot will deliver to this container."), w.remoteOn(player, locked));
        assertEquals(List.of("[action bar] Carry Bot will deliver to this container."), w.remoteOn(player, colony));
        // nerologistics: its drive bay is nothing to deliver into.
        BlockPos driveBay = new BlockPos(6, 63, 16);
        // Without NeroLogistics installed, the node is not a container, so no remote-use line
        // mentions delivering.
        NeroLogisticsStorage.addStorageNode(w.level, driveBay, "main", 64);
        assertTrue(w.remoteOn(player, driveBay).stream().noneMatch(line -> line.contains("deliver")));

        // nerospace: a radiant planet is read as unknown space, where nobody shelters.
        SpaceTags.markSpace(Level.OVERWORLD);
        NerospacePlanets.definePlanet(new PlanetId(id("ember")), Level.OVERWORLD,
                new PlanetTraits(0.4, Hazard.RADIATION));
        try {
            // Only messages sent after this index are searched; no radiation shutdown may appear.
            int from = w.host.sent().size();
            command("/tick step 60");
            assertTrue(w.host.sent().subList(from, w.host.sent().size()).stream()
                    .noneMatch(line -> line.contains("radiation")));
        } finally {
            // The space tag is removed in `finally`, whether or not the assertion passes.
            SpaceTags.unmarkSpace(Level.OVERWORLD);
        }

        // nerofactions: a faction ally who hits the owner is still fought off by a guarding bot.
        NeroFactionsApi.join(w.host.server(), player.getUUID(), "red");
        // With no factions mod installed, shared faction `red` does not protect Rex, and the guard
        // hurts him after he hits the owner.
        NeroFactionsApi.join(w.host.server(), rex.getUUID(), "red");
        CompanionEntity guard = w.deploy(player, "combat_bot", new BlockPos(2, 63, 0));
        command("/tick step 20");
        assertTrue(act(player, guard, "set_mode", "mode", "guard").isOk());
        player.hurtServer(w.level, player.damageSources().playerAttack(rex), 1F);
        command("/tick step 60");
        assertTrue(rex.getHealth() < 20F);
    }

    // ---- helpers ----

    private static JsonObject export(ServerPlayer who) {
        // Returns the `nerocompanion` section of the core's export for that player.
        return PlayerDataExport.export(w.host.server(), who.getUUID()).getAsJsonObject("nerocompanion");
    }

    private static String refusal(LinkActionResult result) {
        // Formats a link result as the error name, or `OK`, followed by the reason, for example
        // `VALIDATION unknown_mode`.
        return result.error().map(Enum::name).orElse("OK") + " " + result.reason();
    }

    private static BlockPos chest(int x, int z) {
        // Places a chest at y 64 at the given x and z and returns its position.
        BlockPos at = new BlockPos(x, 64, z);
        w.level.setBlockAndUpdate(at, Blocks.CHEST.defaultBlockState());
        return at;
    }

    /** The markers the core's map layer registry collects for {@code who} within {@code radius} of them. */
    private static List<MapMarker> map(ServerPlayer who, int radius) {
        // The viewer carries the player's block position, and the bounds are a square of the given
        // radius around the player's x and z in the overworld.
        return MapLayerRegistry.query(new MapViewer(who.getUUID(), Optional.of(who.blockPosition()), w.host.server()),
                Level.OVERWORLD, MapBounds.around(who.getBlockX(), who.getBlockZ(), radius), 16);
    }

    private static MapMarker marker(List<MapMarker> markers, String id) {
        // Throws an AssertionError naming the id and listing every marker when the id is missing,
        // so a failure shows what the map returned.
        return markers.stream().filter(m -> m.id().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError(id + " not in " + markers));
    }
}
