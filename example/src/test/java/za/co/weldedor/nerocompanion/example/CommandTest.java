/*
 * Runs the companion commands against one game host that boot starts once and every test shares.
 * boot writes a properties file, points a system property at its folder, then starts the host with
 * its world under the same temporary folder. Each test first moves the player with at to
 * coordinates thousands of blocks from the others, so that companionsNear, which looks 32 blocks
 * around, sees only that test's companions. Most tests end with a debug clear, and creativeAgain
 * puts the player back in creative after every test. Server replies come back as lines from
 * host.command; c9 instead types on the client connection and reads the latest chat line.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.registry.ModBlocks;
import za.co.weldedor.nerocompanion.registry.ModItems;

/**
 * C1–C9: the {@code /nscomp} and {@code /nerocompanion} commands, typed by the operator player of a NeoForge game
 * with its client. Each test stands on ground of its own and leaves no companion behind.
 */
class CommandTest {

    /**
     * One folder for the whole class, since the field is static; it exists before boot runs and
     * holds both the config and the world.
     */
    @TempDir
    static Path dir;
    /**
     * Set once in boot and shared by every test, so game state such as the ledger of lost
     * companions carries over between tests.
     */
    static Host host;
    static ServerLevel level;
    static UUID me;

    @BeforeAll
    static void boot() throws IOException {
        // This server hides companion names and charges 50 credits for a reclaim, once an economy provides the currency.
        Path config = Files.createDirectories(dir.resolve("config"));
        // Written before the system property is set and before Host.start, so the host sees this
        // config from its first start.
        Files.writeString(config.resolve("nerocompanion.properties"), "reclaimCost=50\nprivacy.allowNames=false\n");
        System.setProperty("nerolandcore.configDir", config.toString());
        // The world lives under dir, which is why c4 can find the exports at
        // dir/world/nerocompanion/exports; the consumer throws away every line it is given.
        host = Host.start(Host.Loader.NEOFORGE, true, dir.resolve("world"), List.of(), line -> { });
        level = host.server().overworld();
        me = host.player().getUUID();
        // Debug spawns and the gallery need creative mode, as c2 and c8 show when they are refused
        // in survival.
        host.command("/gamemode creative");
    }

    @AfterEach
    void creativeAgain() {
        // c2 and c8 switch to survival for a while; resetting here means a test that fails midway
        // can't leave the next test in survival.
        host.command("/gamemode creative");
    }

    @Test
    void c1_typesListsTheCatalogueAndItsIssues() {
        List<String> out = host.command("/nscomp types");
        // The reply is one header line, then one line per type, then the issues: with 8 types at
        // indices 1 to 8, the two issues sit at indices 9 and 10, hence subList(9, 11).
        assertEquals("8 companion types loaded, 2 issues.", out.get(0));
        // The out::toString supplier builds the failure message only when the assertion fails.
        assertTrue(out.contains("nerocompanion:scout_drone: flying, 24000 FE, 4 modes, 2 chip slots"), out::toString);
        // The test data pack: a bad field falls back and the rest of the file holds; no companion entity, no type.
        assertTrue(out.contains("nscomptest:overclocked: ground, 24000 FE, 3 modes, 2 chip slots"), out::toString);
        assertEquals(List.of(
                "Issue: nscomptest:overclocked [max_health] out of range [1.0, 1024.0] (default used)",
                "Issue: nscomptest:pig [entity] minecraft:pig is not a registered companion entity (type skipped)"),
                out.subList(9, 11));
    }

    @Test
    void c2_debugSpawnAndClear() {
        at(1000, 0);
        host.command("/gamemode survival");
        assertEquals(List.of("You must be in creative mode."), host.command("/nscomp debug spawn 2"));
        assertEquals(List.of("You must be in creative mode."), host.command("/nscomp debug clear"));
        host.command("/gamemode creative");
        assertEquals(List.of("Unknown companion type: robot"), host.command("/nscomp debug spawn 2 robot"));
        // The refused spawn of an unknown type leaves nothing behind.
        assertEquals(List.of(), companionsNear());

        assertEquals(List.of("Spawned 3 companions."), host.command("/nscomp debug spawn 3 mixed"));
        // A mixed spawn of 3 gives three different types; comparing sets ignores the order in
        // which they were found.
        assertEquals(Set.of("personal_drone", "scout_drone", "mining_bot"), companionsNear().stream()
                .map(companion -> BuiltInRegistries.ENTITY_TYPE.getKey(companion.getType()).getPath())
                .collect(Collectors.toSet()));
        assertTrue(companionsNear().stream().allMatch(companion -> companion.isOwnedBy(host.player())));
        // Typing the type word suggests "mixed" and the companion types.
        assertEquals(List.of("scout_drone", "scrapling"), host.server().getCommands().getDispatcher()
                .getCompletionSuggestions("nscomp debug spawn 3 sc", CommandSourceStack.of(host.player())).join().getList());
        // One command spawns at most debug.maxSpawn (64).
        assertEquals(List.of("Spawned 64 companions."), host.command("/nscomp debug spawn 100"));
        host.command("/tick step 10");
        // 67 is the 3 mixed companions plus the 64 from the capped spawn of 100; the refused
        // spawns added none.
        assertEquals(List.of("Removed 67 debug companions."), host.command("/nscomp debug clear"));
        assertEquals(List.of(), companionsNear());
        // Nothing the clear removed is left in the ledger as lost.
        assertEquals(List.of("You have no lost companions."), host.command("/nscomp recover"));
    }

    @Test
    void c3_privacyStatusAndSettings() {
        String hidden = "This server hides companion names for everyone.";
        // Each setting reads "on" for this player, while the server-wide privacy.allowNames=false
        // from boot adds the extra line.
        assertEquals(List.of("Companion names: on", "Chatter: on", "Alerts: on", hidden), host.command("/nscomp privacy"));
        assertEquals(List.of("Chatter is now off."), host.command("/nscomp privacy chatter off"));
        assertEquals(List.of("Alerts is now off."), host.command("/nscomp privacy push off"));
        // "privacy names" with no value prints the same four status lines as "privacy" alone.
        assertEquals(List.of("Companion names: on", "Chatter: off", "Alerts: off", hidden),
                host.command("/nscomp privacy names"));
        assertEquals(List.of("Chatter is now on."), host.command("/nscomp privacy chatter on"));
        assertEquals(List.of("Alerts is now on."), host.command("/nscomp privacy push on"));
        // Both toggles end back on, and "privacy push" with no value also just prints the status.
        assertEquals(List.of("Companion names: on", "Chatter: on", "Alerts: on", hidden), host.command("/nscomp privacy push"));
    }

    @Test
    void c4_exportWritesTheFileOnce() throws IOException {
        at(-1000, 0);
        // A file where the export folder belongs: the export fails cleanly and costs no cooldown.
        Path exports = dir.resolve("world/nerocompanion/exports");
        // Only the parent folder is created; the regular file written at the exports path then
        // blocks the folder.
        Files.createDirectories(exports.getParent());
        Files.writeString(exports, "in the way");
        assertEquals(List.of("The export could not be written."), host.command("/nscomp export"));
        // The blocker has to go before the real export, or that export would fail the same way.
        Files.delete(exports);

        host.command("/nscomp debug spawn 1 repair_bot");
        // The spot is this test's own, so the single companion near is the repair bot just
        // spawned.
        UUID bot = companionsNear().get(0).companionId();
        assertEquals(List.of("Your companion data was saved to nerocompanion/exports/" + me
                + ".json. The file is deleted after 7 days."), host.command("/nscomp export"));
        Path file = exports.resolve(me + ".json");
        JsonObject export = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(me.toString(), export.get("subject").getAsString());
        // Stays null if no entry has the bot's id, and then the first assertion below fails with a
        // NullPointerException.
        JsonObject entry = null;
        for (JsonElement companion : export.getAsJsonArray("companions")) {
            if (companion.getAsJsonObject().get("companion").getAsString().equals(bot.toString())) {
                entry = companion.getAsJsonObject();
            }
        }
        assertEquals("live", entry.get("state").getAsString());
        assertEquals("nerocompanion:repair_bot", entry.getAsJsonObject("record").get("type").getAsString());

        String written = Files.readString(file);
        List<String> again = host.command("/nscomp export");
        // Either 300 or 299 is accepted because a second boundary may pass between the two
        // exports; the backslash keeps the final dot literal.
        assertTrue(again.size() == 1 && again.get(0).matches("Please wait (300|299) seconds before exporting again\\."),
                again::toString);
        // The refused export left the file exactly as the first export wrote it.
        assertEquals(written, Files.readString(file));
        host.command("/nscomp debug clear");
    }

    @Test
    void c5_recoverLostCompanions() {
        at(0, 1000);
        assertEquals(List.of("You have no lost companions."), host.command("/nscomp recover"));
        host.command("/nscomp debug spawn 2 mixed");
        for (CompanionEntity companion : companionsNear()) {
            // 1000 damage is enough to kill either drone; the later ticks give the bodies time to
            // go, and companionsNear skips anything not alive.
            companion.hurtServer(level, companion.damageSources().generic(), 1000F);
        }
        host.command("/tick step 25");
        assertEquals(List.of(), companionsNear());

        // No name, or one that matches nothing: the command lists them and guesses nothing.
        List<String> both = List.of("- Personal Drone -", "- Scout Drone -");
        // Two companions are lost, so a recover without a name lists both in the form shown and
        // reclaims neither.
        assertEquals(concat("Several lost companions match. Which one?", both), host.command("/nscomp recover"));
        assertEquals(concat("No lost companion matches that name. Your lost companions:", both),
                host.command("/nscomp recover combat bot"));
        // Without an economy a reclaim is free.
        int capsules = capsules();
        assertEquals(List.of("Personal Drone is back in a capsule."), host.command("/nscomp recover personal drone"));
        assertEquals(capsules + 1, capsules());
        // (With NeroEconomy installed the configured cost is asked and paid: ServiceSiblingsTest.)
        assertEquals(List.of("Scout Drone is back in a capsule."), host.command("/nscomp recover"));
        assertEquals(List.of("You have no lost companions."), host.command("/nscomp recover"));
    }

    @Test
    void c6_adminReleaseLetsTheOwnerReclaim() {
        at(0, -1000);
        host.command("/nscomp debug spawn 2 combat_bot");
        host.command("/nscomp debug spawn 1 carry_bot");
        host.command("/tick step 5");
        // The owner name is checked before the companion is looked up.
        assertEquals(List.of("No player found: Nobody"), host.command("/nscomp admin release Nobody carry_bot"));
        // Two combat bots were spawned, so the type alone matches both.
        assertEquals(List.of("Several companions match. Be more specific or use its id."),
                host.command("/nscomp admin release Dev combat_bot"));
        // No scrapling was spawned here, so nothing matches.
        assertEquals(List.of("No matching companion."), host.command("/nscomp admin release Dev scrapling"));

        // One combat bot by its id, the carry bot by type, its owner given by id.
        CompanionEntity combat = companionsNear().stream()
                .filter(companion -> companion.getType() == BuiltInRegistries.ENTITY_TYPE.getValue(StartChecks.id("combat_bot")))
                .findFirst().orElseThrow();
        // Naming the companion by its id gets past the ambiguity of the two combat bots.
        assertEquals(List.of("Released - Combat Bot - (was live)."),
                host.command("/nscomp admin release Dev " + combat.companionId()));
        // The owner is given as a UUID string and the type written with a space.
        assertEquals(List.of("Released - Carry Bot - (was live)."), host.command("/nscomp admin release " + me + " carry bot"));
        // Once released, the carry bot no longer matches a release for this owner.
        assertEquals(List.of("No matching companion."), host.command("/nscomp admin release Dev carry bot"));
        host.command("/tick step 25"); // the released bodies don't bring their bonds back

        // The owner reclaims both; the bodies still standing go, the other combat bot stays.
        assertEquals(List.of("Combat Bot is back in a capsule."), host.command("/nscomp recover combat bot"));
        assertEquals(List.of("Carry Bot is back in a capsule."), host.command("/nscomp recover"));
        // After both reclaims and 100 ticks only the unreleased combat bot is still near; its UUID
        // must differ from the one released by id.
        host.command("/tick step 100");
        List<CompanionEntity> left = companionsNear();
        assertEquals(1, left.size());
        assertFalse(left.get(0).getUUID().equals(combat.getUUID()));
        host.command("/nscomp debug clear");
    }

    @Test
    void c7_budgetReportsTheCompanionTicks() {
        at(-1000, -1000);
        host.command("/nscomp debug spawn 2 scrapling");
        // Any 200 ticks hold one whole published window of 100 server ticks.
        host.command("/tick step 200");
        List<String> out = host.command("/nscomp budget");
        assertTrue(out.size() == 1 && out.get(0).matches("Companions use \\d+\\.\\d{3} ms per tick \\(\\d+\\.\\d{4} ms per "
                + "companion tick; 200 companion ticks over 100 server ticks\\)\\."), out::toString);
        host.command("/nscomp debug clear");
    }

    @Test
    void operatorCommandsAreRefusedToOtherPlayers() {
        at(1000, 1000);
        // Permission level 0 for the loop only; finally puts 4 back even if an assertion fails, so
        // later tests keep operator commands.
        host.player().setPermissionLevel(0);
        try {
            for (String command : List.of("/nscomp types", "/nscomp budget", "/nscomp debug spawn 1", "/nscomp debug clear",
                    "/nscomp admin release Dev x", "/nerocompanion gallery", "/nerocompanion gallery clear")) {
                List<String> out = host.command(command);
                assertTrue(out.size() == 1 && out.get(0).startsWith("Permission refused"), command + ": " + out);
            }
            // The refused debug spawn created no companion.
            assertEquals(List.of(), companionsNear());
            // The player verbs stay open to everyone.
            assertEquals(4, host.command("/nscomp privacy").size());
        } finally {
            host.player().setPermissionLevel(4);
        }
    }

    @Test
    void c8_galleryBuildsAndClearsBack() {
        BlockPos origin = at(3000, 0);
        // Stone and dirt placed inside the hall's footprint before the snapshot, so the clear has
        // to bring back blocks that aren't air.
        level.setBlock(origin.offset(5, 0, 6), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(origin.offset(2, -1, 2), Blocks.DIRT.defaultBlockState(), 3);
        // Taken after the extra blocks are placed and compared after the clear.
        Map<BlockPos, BlockState> before = blocks(origin);
        host.command("/gamemode survival");
        assertEquals(List.of("You must be in creative mode."), host.command("/nerocompanion gallery"));
        host.command("/gamemode creative");
        assertEquals(List.of("No gallery nearby."), host.command("/nerocompanion gallery clear"));
        // Refused over a block with contents, and with another player near.
        level.setBlock(origin.offset(10, 2, 10), ModBlocks.COMPANION_BAY.get().defaultBlockState(), 3);
        assertEquals(List.of("Can't build here: 1 blocks with contents are in the way."),
                host.command("/nerocompanion gallery"));
        // The bay is removed again so that only the other player blocks the next try.
        level.setBlock(origin.offset(10, 2, 10), Blocks.AIR.defaultBlockState(), 3);
        ServerPlayer other = new ServerPlayer(host.server(), level, UUID.randomUUID(), "Other");
        // 90 blocks east of origin, inside the 96-block limit the reply names.
        other.snapTo(origin.getX() + 90, 64, origin.getZ(), 0F, 0F);
        host.server().getPlayerList().placeNewPlayer(other);
        assertEquals(List.of("Another player is within 96 blocks."), host.command("/nerocompanion gallery"));
        host.server().getPlayerList().remove(other);

        List<String> built = List.of("Gallery built: 118 companions and 68 items in a 40x70 hall.",
                "Shoulder perches are not shown in the gallery.");
        assertEquals(built, host.command("/nerocompanion gallery"));
        // Again at the same spot: a reset, not a second hall.
        assertEquals(built, host.command("/nerocompanion gallery"));
        assertEquals(118, inHall(origin, CompanionEntity.class).size());
        assertEquals(68, inHall(origin, ItemFrame.class).size());
        assertEquals(ModBlocks.CHARGING_PAD.get(), level.getBlockState(origin.offset(1, 0, 3)).getBlock());
        // The displays are no debug companions; the hall stands while the world goes on.
        assertEquals(List.of("Removed 0 debug companions."), host.command("/nscomp debug clear"));
        host.command("/tick step 100");

        // Cleared from within 128 blocks only.
        at(3200, 0);
        // At x 3200 the player is 200 blocks from origin's x 3000, beyond the 128-block reach.
        assertEquals(List.of("No gallery nearby."), host.command("/nerocompanion gallery clear"));
        // At (3010, 20) the player is well inside 128 blocks of origin.
        at(3010, 20);
        assertEquals(List.of("Gallery cleared: 118 companions removed."), host.command("/nerocompanion gallery clear"));
        // Every block in and around the hall matches the snapshot, the placed stone and dirt
        // included.
        assertEquals(before, blocks(origin));
        assertEquals(List.of(), inHall(origin, CompanionEntity.class));
        assertEquals(List.of(), inHall(origin, ItemFrame.class));
        // The removed displays are not recorded as lost companions.
        assertEquals(List.of("You have no lost companions."), host.command("/nscomp recover"));
        // A second clear finds the gallery already gone.
        assertEquals(List.of("No gallery nearby."), host.command("/nerocompanion gallery clear"));
    }

    @Test
    void c9_galleryCaptureShootsEachDisplay() {
        at(-3000, 3000);
        StartChecks.tick(host, 1);
        Minecraft mc = Minecraft.getInstance();
        // Sent through the client connection, so the reply is read from chat with lastChat rather
        // than returned.
        type("/nerocompanion capture");
        assertEquals("No companions nearby to capture.", lastChat());
        host.command("/nscomp debug spawn 2 mixed");
        // The count of screenshot requests so far; later checks look only at requests added after
        // it.
        int shots = Screenshot.requested().size();

        // The camera stands in front of each display in turn with the HUD hidden, and shoots it.
        type("/nerocompanion capture");
        assertEquals("Capturing 2 gallery displays...", lastChat());
        assertTrue(mc.gui.hud.isHidden());
        // Exact comparison: the camera stands at a display's x and at its z minus 2.5.
        assertTrue(companionsNear().stream().anyMatch(companion -> companion.getX() == mc.player.getX()
                && companion.getZ() - 2.5 == mc.player.getZ()));
        // 23 ticks are enough for both shots of this run.
        StartChecks.tick(host, 23);
        List<String> taken = Screenshot.requested().subList(shots, Screenshot.requested().size());
        assertEquals(2, taken.size());
        // The numbers follow the shooting order; 01_ and 02_ prefixes have the same length, so one
        // substring strips either.
        assertTrue(taken.get(0).startsWith("gallery/01_") && taken.get(1).startsWith("gallery/02_"), taken::toString);
        assertEquals(Set.of("personal_drone.png", "scout_drone.png"),
                taken.stream().map(name -> name.substring("gallery/01_".length())).collect(Collectors.toSet()));
        assertEquals("Gallery capture done: 2 shots.", lastChat());
        assertFalse(mc.gui.hud.isHidden());

        // A run stopped early shoots no more.
        type("/nerocompanion capture");
        // After 12 ticks one shot has been taken, as the stop reply confirms.
        StartChecks.tick(host, 12);
        type("/nerocompanion capture stop");
        assertEquals("Gallery capture stopped after 1 shots.", lastChat());
        assertFalse(mc.gui.hud.isHidden());
        // 30 more ticks add nothing: shots + 3 is the 2 from the full run plus the 1 before the
        // stop.
        StartChecks.tick(host, 30);
        assertEquals(shots + 3, Screenshot.requested().size());
        // The player leaves mid-run: the HUD comes back.
        type("/nerocompanion capture");
        mc.disconnect();
        // A client tick after the disconnect, then the HUD must be visible again.
        mc.tick();
        assertFalse(mc.gui.hud.isHidden());
        // The player joins again so the remaining commands can be typed.
        mc.join(host.player());
        // The server's commands under the same root still reach the server.
        type("/nerocompanion gallery clear");
        assertEquals("No gallery nearby.", lastChat());
        host.command("/nscomp debug clear");
    }

    // ---- helpers ----

    /** Stands the player on ground of its own; returns where it stands. */
    private static BlockPos at(int x, int z) {
        // Stands at the block centre at height 64; the returned block position is the origin c8
        // builds on.
        host.player().snapTo(x + 0.5, 64, z + 0.5, 0F, 0F);
        return host.player().blockPosition();
    }

    /** The live companions within 32 blocks of the player. */
    private static List<CompanionEntity> companionsNear() {
        // The player's block box grown 32 blocks each way; the isAlive filter drops bodies that
        // died but are not yet removed.
        return level.getEntitiesOfClass(CompanionEntity.class, new AABB(host.player().blockPosition()).inflate(32),
                CompanionEntity::isAlive);
    }

    private static <T extends Entity> List<T> inHall(BlockPos origin, Class<T> type) {
        // From origin out to 40 by 8 by 70, then 2 blocks more on every side, so entities at the
        // hall's edges are counted.
        return level.getEntitiesOfClass(type, new AABB(origin).expandTowards(40, 8, 70).inflate(2), entity -> true);
    }

    /** Every block in and around the 40x70 hall a gallery at {@code origin} raises. */
    private static Map<BlockPos, BlockState> blocks(BlockPos origin) {
        Map<BlockPos, BlockState> states = new HashMap<>();
        // One block beyond the hall on x and z and two below it; betweenClosed hands back a reused
        // mutable position, so each key is made immutable before it is stored.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-1, -2, -1), origin.offset(41, 8, 71))) {
            states.put(pos.immutable(), level.getBlockState(pos));
        }
        return states;
    }

    private static int capsules() {
        int count = 0;
        // Adds up stack sizes over every slot, so several capsules in one stack count each.
        for (int slot = 0; slot < host.player().getInventory().getContainerSize(); slot++) {
            if (host.player().getInventory().getItem(slot).is(ModItems.CAPSULE.get())) {
                count += host.player().getInventory().getItem(slot).getCount();
            }
        }
        return count;
    }

    /** A line the player types into the client's chat. */
    private static void type(String line) {
        // Goes through the client's connection, so the line is handled as if the player had typed
        // it.
        Minecraft.getInstance().getConnection().sendCommand(line);
    }

    private static String lastChat() {
        var messages = Minecraft.getInstance().gui.getChat().messages();
        // Fails with an exception if chat holds no messages.
        return messages.get(messages.size() - 1).getString();
    }

    private static List<String> concat(String first, List<String> rest) {
        // The header comes first, followed by the given lines in their order.
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(first), rest.stream()).toList();
    }
}
