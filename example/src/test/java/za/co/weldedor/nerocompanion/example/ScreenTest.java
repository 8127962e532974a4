package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.client.ClientHooks;
import za.co.weldedor.nerocompanion.client.ClientKeys;
import za.co.weldedor.nerocompanion.client.CompanionRenderer;
import za.co.weldedor.nerocompanion.client.emote.EmoteBubbles;
import za.co.weldedor.nerocompanion.client.particle.CompanionParticle;
import za.co.weldedor.nerocompanion.client.screen.CompanionBayScreen;
import za.co.weldedor.nerocompanion.client.screen.CompanionScreen;
import za.co.weldedor.nerocompanion.client.screen.RemoteRadialScreen;
import za.co.weldedor.nerocompanion.client.screen.SkinStudioScreen;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerolandcore.platform.NeoForgeEnergyLookup;

/**
 * The screens, keys, HUD and rendering (U1-U6), driven as the player through the in-process client: keys, clicks at
 * the widgets' places (GUI 480x270), typed text; read back from the client's last frame and from the server.
 */
class ScreenTest {

    @TempDir
    static Path world;
    static Host host;
    static Minecraft mc;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        // With the client, whose frames the checks read; chat lines are dropped.
        host = Host.start(Host.Loader.NEOFORGE, true, world, List.of(), s -> { });
        mc = Minecraft.getInstance();
        player = host.player();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void freshHands() {
        // Every click below assumes a 480x270 GUI; some tests resize it, so it is set back here.
        mc.resizeGui(480, 270);
        // Some tests switch to creative; each starts in survival.
        host.command("/gamemode survival");
        player.getInventory().clearContent();
        player.teleportTo(0.5, 64, 0.5);
        player.setYRot(0F);
        player.setXRot(0F);
    }

    /** Each test recalls what it left out (sneak, empty hand), so the next starts under the cap. */
    @AfterEach
    void recallAll() {
        // Up to three Escapes, since a screen can be open over another, as the Skin Studio is over
        // the companion screen.
        for (int i = 0; i < 3 && mc.gui.screen() != null; i++) {
            mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE);
        }
        player.setShiftKeyDown(true);
        for (CompanionEntity c : companions()) {
            player.getInventory().clearContent(); // the capsule lands in hand
            player.interactOn(c, InteractionHand.MAIN_HAND);
        }
        player.setShiftKeyDown(false);
        // A few ticks so the recalls have taken effect before the next test counts companions.
        tick(20);
    }

    @Test
    void u1_i2_i5_companionScreenRenamesSetsModesEditsChipsAndRecalls() {
        CompanionEntity drone = deploy("personal_drone", 0, 3);
        tick(20);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_K); // the open-companion key: the HUD's highlighted companion
        tick(1);
        assertInstanceOf(CompanionScreen.class, mc.gui.screen());
        // The panel (248x150) sits at 116, 60.
        click(130, 98); // the name field
        mc.keyboardHandler.type("Sparky");
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ENTER); // Enter saves
        tick(1);
        assertEquals(Optional.of("Sparky"), drone.companionName());
        // Both the title and the status line show the new name.
        assertTrue(shows("Sparky (Personal Drone)") && shows("Renamed to Sparky."), frame().toString());

        click(312, 108); // Stay
        tick(1);
        assertEquals(CompanionMode.STAY, drone.mode());
        assertTrue(shows("Saved."));

        hold("speed_chip_1");
        tick(1);
        click(313, 181); // the first chip slot takes the chip in hand
        tick(1);
        assertEquals(1, drone.chips().size());
        assertTrue(player.getMainHandItem().isEmpty());
        // The drone has two chip slots and one is now filled.
        assertTrue(shows("Installed Speed Chip I.") && shows("1 / 2 chips"), frame().toString());
        click(313, 181); // and gives it back
        tick(1);
        assertTrue(drone.chips().isEmpty());
        assertEquals("nerocompanion:speed_chip_1", id(player.getMainHandItem()));
        assertTrue(shows("Chip removed."));

        click(160, 166); // Skin Studio
        tick(1);
        assertInstanceOf(SkinStudioScreen.class, mc.gui.screen());
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE); // back to the companion
        tick(1);
        assertInstanceOf(CompanionScreen.class, mc.gui.screen());
        click(224, 166); // Recall
        tick(1);
        assertTrue(drone.isRemoved());
        assertNull(mc.gui.screen());
        assertEquals("Companion recalled into a capsule.", mc.gui.overlayMessage().getString());
        assertTrue(carries("nerocompanion:capsule"));
    }

    @Test
    void u1_screenRefusesModesTheCompanionLacksAndLooksAndChipsFromAfar() {
        CompanionEntity drone = deploy("personal_drone", 0, 3);
        tick(20);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_K);
        tick(1);
        click(270, 126); // Guard: a drone needs the chip
        tick(1);
        assertTrue(shows("Needs a Guard Protocol Chip."), frame().toString());
        click(328, 126); // Mine: never on a drone
        tick(1);
        assertTrue(shows("Can't do that (Personal Drone)."), frame().toString());
        click(313, 181); // a chip slot with nothing in hand
        tick(1);
        assertTrue(shows("Hold a chip in your main hand."));
        assertEquals(CompanionMode.FOLLOW, drone.mode());
        assertTrue(drone.chips().isEmpty());

        for (int key : new int[]{GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_RIGHT,
                GLFW.GLFW_KEY_ENTER}) { // Tab to Follow, right to Stay, Enter
            mc.keyboardHandler.keyPress(key);
        }
        tick(1);
        assertEquals(CompanionMode.STAY, drone.mode());
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE); // and walk off beyond the screen's reach
        // 80 blocks away: too far to open the Skin Studio, while Recall still works.
        player.teleportTo(80.5, 64, 0.5);
        tick(2);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_K);
        tick(1);
        click(160, 166); // Skin Studio
        tick(1);
        // The screen stays on the companion because the studio refused to open.
        assertInstanceOf(CompanionScreen.class, mc.gui.screen());
        assertTrue(shows("Too far away."));
        click(224, 166); // Recall works from any distance
        tick(1);
        assertTrue(drone.isRemoved());
    }

    @Test
    void u2_b13_d8_skinStudioShowsTheServersCatalogueAndAppliesAHat() {
        CompanionEntity bot = deploy("repair_bot", 2, 3);
        // The hat in the inventory is what unlocks the Hard Hat card.
        hold("hat_hard_hat");
        tick(20);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_K);
        tick(1);
        // Centred too: (480 - 276) / 2 = 102 and (270 - 210) / 2 = 30.
        click(160, 166); // Skin Studio; the panel (276x210) sits at 102, 30
        tick(1);
        // The cards are the looks the server sent at login.
        assertTrue(shows("Aurora") && shows("Hazard") && shows("Wearing it now"), frame().toString());
        click(290, 67); // the Hats tab
        tick(1);
        assertTrue(shows("No hat") && shows("Antenna") && shows("Halo"), frame().toString());
        click(290, 100); // the second card: the Hard Hat, unlocked by the one in the inventory
        tick(1);
        assertTrue(shows("Use Hard"), frame().toString());
        click(338, 216); // Apply
        tick(1);
        assertEquals(Optional.of(Identifier.fromNamespaceAndPath("nerocompanion", "hard_hat")), bot.hat());
        assertTrue(shows("Now wearing Hard Hat."));
        // Applying the hat uses up the item.
        assertFalse(carries("nerocompanion:hat_hard_hat"));
    }

    @Test
    void u2_lockedLooksStayOff() {
        CompanionEntity bot = deploy("repair_bot", 2, 3);
        tick(20);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_K);
        tick(1);
        click(160, 166);
        tick(1);
        click(290, 100); // Aurora, after the standard skin: a quest reward
        // Hovering over Apply shows why it is locked.
        mc.mouseHandler.moveTo(338, 216);
        tick(1);
        assertEquals(List.of("A quest reward."), mc.lastFrame().tooltip());
        click(338, 216);
        tick(1);
        click(290, 67); // Hats: without a Hard Hat in the inventory it is locked
        click(290, 154); // the fifth card: Hard Hat
        mc.mouseHandler.moveTo(338, 216);
        tick(1);
        assertTrue(shows("Hard Hat"), frame().toString());
        assertEquals(List.of("You need a Hard Hat."), mc.lastFrame().tooltip());
        click(338, 216);
        tick(1);
        // Neither locked look was applied by the Apply clicks.
        assertEquals(Optional.empty(), bot.skin());
        assertEquals(Optional.empty(), bot.hat());
    }

    @Test
    void u3_i7_bayScreenParksUnparksAndReclaims() {
        hold("companion_bay");
        // The bay stands on top of the block used, one above.
        BlockPos bay = use(new BlockPos(-3, 63, 0)).above();
        CompanionEntity carry = deploy("carry_bot", -3, 2);
        CompanionEntity mining = deploy("mining_bot", -2, 2);
        tick(1);
        // Killed, so it shows up in the bay's lost list.
        mining.hurtServer(player.level(), mining.damageSources().generic(), 1000F);
        tick(20);
        use(bay); // an empty hand on the bay
        tick(1);
        assertInstanceOf(CompanionBayScreen.class, mc.gui.screen());
        // The panel (248x196) sits at 116, 37: the nearby list holds the carry bot, the lost list the mining bot.
        assertTrue(shows("Nearby") && shows("Carry Bot") && shows("Mining …"), frame().toString());
        assertTrue(shows("(no power)"));
        // A cable feeds the bay while the screen is open: the menu's live data shows it.
        NeoForgeEnergyLookup.ENERGY.getCapability(player.level(), bay, null, null, Direction.UP).insert(5000, false);
        tick(1);
        // The thousands are split by a thin space, U+2009.
        assertTrue(shows("10\u2009000 / 200\u2009000 FE, 0 charging") && !shows("(no power)"), frame().toString());
        click(210, 177); // Park
        tick(1);
        assertTrue(carry.isRemoved());
        assertTrue(shows("Carry Bot is parked.") && shows("Parked: 1 / 4"), frame().toString());
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_TAB); // Tab to the first slot, Enter unparks
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ENTER);
        tick(1);
        assertTrue(shows("Carry Bot is out, in Follow mode.") && shows("Parked: 0 / 4"), frame().toString());
        // Only the unparked carry bot is out; the mining bot was lost.
        assertEquals(1, companions().size());
        click(324, 177); // Reclaim
        tick(1);
        assertTrue(shows("Mining Bot is back in a capsule.") && shows("None lost"), frame().toString());
        assertTrue(carries("nerocompanion:capsule"));
    }

    @Test
    void u3_bayRefusesAnEmptySlotAFullBayAndUnparkingPastTheCap() {
        hold("companion_bay");
        BlockPos bay = use(new BlockPos(-3, 63, -6)).above();
        List<CompanionEntity> parked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four scraplings, parked later.
            parked.add(deploy("scrapling", -4 + i, -4));
        }
        tick(2);
        use(bay);
        tick(1);
        click(148, 117); // Unpark under an empty slot
        tick(1);
        assertTrue(shows("That slot is empty."), frame().toString());
        for (int i = 0; i < 4; i++) {
            click(210, 177); // Park the first nearby one
            tick(1);
        }
        assertTrue(shows("Parked: 4 / 4"), frame().toString());
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE);
        for (int i = 0; i < 4; i++) {
            // Four carry bots: the cap of companions out, so unparking a fifth is refused.
            deploy("carry_bot", -4 + i, -3);
        }
        tick(20);
        use(bay);
        tick(1);
        click(210, 177); // Park a fifth
        tick(1);
        assertTrue(shows("The bay is full."), frame().toString());
        click(148, 117); // Unpark a fifth one out
        tick(1);
        assertTrue(shows("You can have at most 4 companions out."), frame().toString());
        assertEquals(4, companions().size());
        // The parked scraplings left the world and didn't come back.
        assertTrue(parked.stream().allMatch(Entity::isRemoved));
        player.teleportTo(-3.5, 64, 6.5); // out of the bay's reach: its screen closes
        tick(2);
        assertNull(mc.gui.screen());
    }

    @Test
    void u4_remoteRadialSetsModesCallsOverAndRecalls() {
        CompanionEntity drone = deploy("personal_drone", 4, 3);
        hold("remote");
        tick(20);
        // Opens the radial by holding use on the remote.
        holdRemote();
        assertInstanceOf(RemoteRadialScreen.class, mc.gui.screen());
        assertFalse(mc.player.isUsingItem());
        mc.mouseHandler.moveTo(260, 110); // toward the second wedge, up and right of the centre (240, 130)
        tick(1);
        assertTrue(shows("Stay: "), frame().toString());
        mc.mouseHandler.release(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // letting go of use picks it
        tick(1);
        assertEquals(CompanionMode.STAY, drone.mode());
        assertNull(mc.gui.screen());

        player.teleportTo(40.5, 64, 0.5);
        tick(1);
        holdRemote();
        // More than 30 blocks apart before the hub is pressed.
        assertTrue(drone.distanceTo(player) > 30);
        click(240, 130); // the hub: come here
        // Checked with no tick after the click: the call-over shows at once.
        assertEquals(CompanionMode.FOLLOW, drone.mode());
        assertTrue(drone.distanceTo(player) < 4);
        tick(1);

        holdRemote();
        click(240, 200); // the recall pill
        tick(1);
        assertTrue(drone.isRemoved());
        assertEquals("Companion recalled into a capsule.", mc.gui.overlayMessage().getString());
    }

    @Test
    void u4_radialRefusesADeniedWedgeAndNeedsACompanion() {
        hold("remote");
        holdRemote(); // nobody out yet
        assertNull(mc.gui.screen());
        assertEquals("No companion selected. Look at one of yours.", mc.gui.overlayMessage().getString());

        CompanionEntity drone = deploy("personal_drone", 4, 3);
        hold("remote");
        tick(20);
        holdRemote();
        mc.mouseHandler.moveTo(265, 130); // the third wedge: Guard
        tick(1);
        assertTrue(shows("Needs a Guard Protocol Chip."), frame().toString());
        // Neither the click nor the number key takes a denied wedge; the radial stays open.
        click(265, 130);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_3); // the same wedge by its number key
        tick(1);
        assertInstanceOf(RemoteRadialScreen.class, mc.gui.screen());
        assertEquals(CompanionMode.FOLLOW, drone.mode());
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.gui.screen());
    }

    @Test
    void u5_hudShowsTheCompanionsAndTheKeysOpenAndHideThem() {
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_K); // nobody out yet
        tick(1);
        assertNull(mc.gui.screen());
        assertEquals("No companion selected. Look at one of yours.", mc.gui.overlayMessage().getString());

        deploy("scrapling", 0, 3);
        CompanionEntity bot = deploy("combat_bot", -1, -2);
        tick(20);
        assertTrue(frame().containsAll(List.of("Scrapling", "Combat Bot")), frame().toString());
        player.teleportTo(bot.getX(), 64, bot.getZ() - 1.5);
        lookAt(bot); // the key opens the companion under the crosshair before the highlighted one
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_K);
        tick(1);
        assertInstanceOf(CompanionScreen.class, mc.gui.screen());
        assertEquals(2, frame().stream().filter("Combat Bot"::equals).count(), frame().toString()); // HUD, title
        click(130, 98);
        mc.keyboardHandler.type("Rex");
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ENTER);
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE);
        tick(20); // the board's next flush carries the new name
        assertTrue(frame().containsAll(List.of("Scrapling", "Rex")), frame().toString());

        ClientKeys.HUD_TOGGLE.setKey(GLFW.GLFW_KEY_H); // unbound by default: bind it first
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_H);
        tick(1);
        assertFalse(shows("Scrapling"));
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_H);
        tick(1);
        assertTrue(shows("Scrapling"));
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_F1); // F1 hides the whole HUD
        tick(1);
        assertFalse(shows("Scrapling"));
        // F1 again brings the HUD back for the tests that follow.
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_F1);
    }

    @Test
    void u5_hudCollapsesPastFourAndDropsNamesOnSmallScreens() {
        host.command("/gamemode creative");
        // Five drones, one more than the HUD lists.
        host.command("/nscomp debug spawn 5 personal_drone");
        tick(20);
        // Four entries, then the rest counted as "+1 more".
        assertEquals(4, frame().stream().filter("Personal Drone"::equals).count(), frame().toString());
        assertTrue(shows("+1 more"));
        mc.resizeGui(360, 270); // compact entries: no names
        tick(1);
        assertEquals(List.of("+1 more"), frame());
        mc.resizeGui(300, 270); // one minimal row
        tick(1);
        assertEquals(List.of("+1 more"), frame());
    }

    @Test
    void u6_renderersDrawRealCompanionsAndGetTheirChatterMarksAndFx() {
        List<Payloads.ScoutMarks> marks = new ArrayList<>();
        // Registered before the spawn so the scout's marks are caught.
        ClientHooks.onScoutMarks(marks::add);
        hold("charging_pad");
        use(new BlockPos(2, 63, -2));
        hold("companion_bay");
        use(new BlockPos(-2, 63, -2));
        // Iron ore for the scout to mark; checked below as kind 0 at this spot.
        player.level().setBlockAndUpdate(new BlockPos(3, 60, 3), Blocks.IRON_ORE.defaultBlockState());
        host.command("/gamemode creative");
        // Seven companions of mixed types.
        host.command("/nscomp debug spawn 7 mixed");
        tick(2);
        List<CompanionEntity> all = companions();
        assertEquals(7, all.size());
        for (CompanionEntity c : all) {
            assertInstanceOf(CompanionRenderer.class, mc.getEntityRenderDispatcher().getRenderer(c));
            // Each greeted its owner on arrival: the bubble its layer draws.
            assertNotNull(EmoteBubbles.active(c.getId()), c.toString());
        }
        assertTrue(played("drone.hover") > 0);
        assertTrue(List.of("curious", "loyal", "grumpy", "sleepy", "showoff", "shy").stream()
                .mapToInt(trait -> played("chirp." + trait)).sum() > 0);

        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_F1); // F1: the HUD's names out of the way of the radial's
        hold("remote");
        tick(20);
        holdRemote();
        // At most eight Tabs through the seven companions before giving up.
        for (int i = 0; i < 8 && !shows("Scout Dro…"); i++) { // the plate names the target
            mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_TAB); // the next companion
            tick(1);
        }
        assertTrue(shows("Scout Dro…"));
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_7); // wedge 7: Scout
        holdRemote();
        for (int i = 0; i < 8 && !shows("Scrapling"); i++) {
            mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_TAB);
            tick(1);
        }
        assertTrue(shows("Scrapling"));
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_8); // wedge 8: Sleep
        // F1 again brings the HUD back.
        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_F1);
        boolean sparkled = false;
        // Particles last only a short time, so each tick is checked and any hit is kept.
        for (int i = 0; i < 80; i++) {
            tick(1);
            sparkled |= mc.particleEngine.particles().stream().anyMatch(p -> p instanceof CompanionParticle);
        }
        assertTrue(sparkled); // the scout's ping, the sleeper's z
        assertTrue(marks.stream().flatMap(m -> m.marks().stream())
                .anyMatch(m -> m.kind() == 0 && m.pos().equals(new BlockPos(3, 60, 3))), marks.toString());
        assertTrue(played("scout.ping") > 0);

        // Asleep on the powered pad, the scrapling charges: the spark and the hum.
        CompanionEntity sleeper = all.stream().filter(c -> c.mode() == CompanionMode.SLEEP).findFirst().orElseThrow();
        // On the pad at (2, 64, -2): z -1.5 lies in block -2.
        sleeper.snapTo(2.5, 64, -1.5, 0F, 0F);
        // Half full, so there is room to charge.
        sleeper.energy().setStored(sleeper.energy().capacity() / 2);
        NeoForgeEnergyLookup.ENERGY.getCapability(player.level(), new BlockPos(2, 64, -2), null, null, Direction.DOWN)
                .insert(20000, false);
        // Counted before the ticks, so only sparks from this charge count.
        int sparks = played("charge.spark");
        tick(40);
        assertTrue(played("charge.spark") > sparks && played("charge.hum") > 0);
    }

    // ---- helpers ----

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            host.server().tickServer();
        }
    }

    static void click(double x, double y) {
        mc.mouseHandler.click(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    static List<String> frame() {
        return mc.lastFrame().texts();
    }

    static boolean shows(String text) {
        // A substring match, so names cut short with "…" can be found.
        return frame().stream().anyMatch(t -> t.contains(text));
    }

    static int played(String sound) {
        return mc.getSoundManager().timesPlayed(Identifier.fromNamespaceAndPath("nerocompanion", sound));
    }

    static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    static boolean carries(String item) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty() && id(inventory.getItem(i)).equals(item)) {
                return true;
            }
        }
        return false;
    }

    /** Gives the player one {@code item} and takes it in hand. */
    static void hold(String item) {
        // Only the hotbar is searched; an item that lands elsewhere fails the test.
        host.command("/give @s nerocompanion:" + item);
        for (int i = 0; i < 9; i++) {
            if (id(player.getInventory().getItem(i)).equals("nerocompanion:" + item)) {
                player.getInventory().setSelectedSlot(i);
                return;
            }
        }
        fail("no " + item + " in the hotbar");
    }

    /** Turns the player to face the middle of {@code target}. */
    static void lookAt(Entity target) {
        Vec3 d = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        // Yaw from the horizontal offset: a target due +z gives 0°, one due +x gives -90°.
        player.setYRot((float) Math.toDegrees(-Math.atan2(d.x, d.z)));
        // Pitch is negative when the target is above the eyes.
        player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    /** Holds the remote's use until the radial opens. */
    static void holdRemote() {
        // One tick before the use and six while holding it, for the radial to open.
        tick(1);
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        tick(6);
    }

    /** Uses the main hand on the top of the block at {@code pos}; returns {@code pos}. */
    static BlockPos use(BlockPos pos) {
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return pos;
    }

    /** Uses a spawn egg of {@code type} on the ground at (x, z); returns the companion it deployed. */
    static CompanionEntity deploy(String type, int x, int z) {
        List<CompanionEntity> before = companions();
        hold(type + "_spawn_egg");
        // Used on the ground at y 63, so the companion stands at y 64.
        use(new BlockPos(x, 63, z));
        return companions().stream().filter(c -> !before.contains(c)).findFirst().orElseThrow();
    }

    static List<CompanionEntity> companions() {
        // Only living ones, so recalled or killed companions drop out of the list.
        return player.level().getEntitiesOfClass(CompanionEntity.class, player.getBoundingBox().inflate(128),
                e -> e.isAlive());
    }
}
