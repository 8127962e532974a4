/*
 * Drives companion behaviour end to end on one NeoForge server started with the client. The player
 * deploys companions with spawn eggs, hands them items, sends client payloads and ticks the
 * server, then checks the world, the inventory and the messages the player was sent. All tests
 * share the static host, player and level, so each works at its own x range, and after each test
 * every companion with an online owner is recalled and the inventory is emptied. Chatter that
 * reaches the client is gathered in heard for the personality tests.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.client.ClientHooks;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.personality.Trait;
import za.co.weldedor.nerocompanion.platform.Services;

/** Companion behaviour jobs B7–B11 and B13, acted out by the player on one NeoForge run with the client. */
class BehaviourLifeTest {
    /**
     * TempDir on a static field gives one world directory for the whole class, which boot uses
     * once.
     */
    @TempDir static Path world;
    static Host host;
    static ServerPlayer player;
    static ServerLevel level;
    /** Chatter lines the client received. */
    static final List<Payloads.Chatter> heard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        // No sibling mods are installed, and the listener drops messages; tests read them back
        // through host.sent().
        host = Host.start(Host.Loader.NEOFORGE, true, world, List.of(), s -> { });
        player = host.player();
        level = player.level();
        ClientHooks.onChatter(heard::add);
    }

    /** Each test leaves no companion behind: their owners recall them. */
    @AfterEach
    void recallAll() {
        // Only companions whose owner is still in the player list are recalled.
        for (CompanionEntity c : companions()) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(c.ownerId());
            if (owner != null) recall(owner, c);
        }
        player.getInventory().removeAllItems();
    }

    // ---- the player's hands ----

    static ItemStack stack(String item, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)), count);
    }

    /** Takes {@code item} in hand, switching to a free slot so what the hand held stays in the inventory. */
    static ItemStack hold(ServerPlayer who, String item) {
        // An empty item name means an empty hand, which recall and petting use.
        ItemStack stack = item.isEmpty() ? ItemStack.EMPTY : stack(item, 1);
        // Looks through the nine hotbar slots for a free one only while the main hand is busy, so
        // setItemInHand does not overwrite what was held. If no hotbar slot is free, the held item
        // is replaced.
        for (int slot = 0; slot < 9 && !who.getMainHandItem().isEmpty(); slot++) {
            if (who.getInventory().getItem(slot).isEmpty()) who.getInventory().setSelectedSlot(slot);
        }
        who.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    static void useOn(ServerPlayer who, String item, BlockPos pos) {
        ItemStack stack = hold(who, item);
        // The hit is on the up face of pos, so using an item on the ground block at y 63 acts on
        // the space above it.
        who.gameMode.useItemOn(who, who.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Uses a spawn egg on the ground at (x, z); the companion it deployed, or null. */
    static CompanionEntity deploy(ServerPlayer who, String type, int x, int z) {
        List<CompanionEntity> before = companions();
        useOn(who, "nerocompanion:" + type + "_spawn_egg", new BlockPos(x, 63, z));
        // The new companion is found by comparing against the list taken before the use; null
        // means the deploy was refused.
        return companions().stream().filter(c -> !before.contains(c)).findFirst().orElse(null);
    }

    static void interact(ServerPlayer who, CompanionEntity c, String item) {
        hold(who, item);
        who.interactOn(c, InteractionHand.MAIN_HAND);
    }

    /** Sneak-use with an empty hand: back into a capsule. */
    static void recall(ServerPlayer who, CompanionEntity c) {
        // Shift is released again so later interactions are plain uses.
        who.setShiftKeyDown(true);
        interact(who, c, "");
        who.setShiftKeyDown(false);
    }

    /** A payload the client sends, through the loader's delivery. */
    static void send(CustomPacketPayload payload) {
        Services.NETWORK.sendToServer(payload);
        // One tick lets the server handle the payload before the caller checks its effect.
        tick(1);
    }

    static void mode(CompanionEntity c, CompanionMode mode) {
        send(new Payloads.SetMode(c.companionId(), mode, false));
    }

    static ServerPlayer join(String name) {
        // The id is derived from the name, so the same name always gives the same player id.
        ServerPlayer other = new ServerPlayer(host.server(), level,
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        other.snapTo(player.getX(), 64, player.getZ(), 0F, 0F);
        host.server().getPlayerList().placeNewPlayer(other);
        return other;
    }

    // ---- what the world shows ----

    static List<CompanionEntity> companions() {
        // The box reaches 2,000 blocks each way from the origin, which covers every test's x
        // range.
        return level.getEntitiesOfClass(CompanionEntity.class, new AABB(-2000, -64, -2000, 2000, 320, 2000), e -> true);
    }

    /**
     * Adds up the counts of every inventory slot whose item id matches.
     */
    static int count(String item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item)) n += stack.getCount();
        }
        return n;
    }

    static List<BlockPos> lights() {
        return level.placedBlocks().entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.LIGHT)).map(e -> e.getKey()).toList();
    }

    /** Something falls to the ground just past the companion, out of the player's own reach. */
    static ItemEntity dropPast(CompanionEntity c, String item, int count) {
        // The direction from the player to the companion, flattened onto the ground plane.
        Vec3 away = c.position().subtract(player.position()).multiply(1, 0, 1);
        // The drop lands one block past the companion on that line, and at least 2 blocks from the
        // player. For example, a companion 2 blocks away puts it at max(2, 3) = 3 blocks. When the
        // companion stands on the player, it goes 2 blocks along +x.
        Vec3 at = player.position().add((away.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : away.normalize())
                .scale(Math.max(2, away.length() + 1)));
        ItemEntity entity = new ItemEntity(level, at.x, 64, at.z, stack(item, count));
        level.addFreshEntity(entity);
        return entity;
    }

    static List<String> sentDuring(Runnable action) {
        int from = host.sent().size();
        action.run();
        // sent() returns a copy, so the returned sublist does not change with later messages.
        return host.sent().subList(from, host.sent().size());
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) host.server().tickServer();
    }

    /** Ticks until {@code done} holds, at most {@code max} ticks; whether it holds. */
    static boolean tickUntil(int max, BooleanSupplier done) {
        // done is checked before each tick, so a condition that is already true costs no ticks.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) tick(1);
        return done.getAsBoolean();
    }

    static void at(double x, double z) {
        player.snapTo(x, 64, z, 0F, 0F);
    }

    // ---- B7 drone ----

    @Test
    void b7_droneLampLightsWhereItFliesAndLeavesNoStrayLight() {
        at(0.5, 0.5);
        CompanionEntity drone = deploy(player, "personal_drone", 2, 2);
        // Installing the lamp chip sends exactly one action bar line.
        assertEquals(List.of("[action bar] Installed Lamp Chip."),
                sentDuring(() -> interact(player, drone, "nerocompanion:lamp_chip")));
        assertTrue(tickUntil(100, () -> lights().size() == 1));
        assertTrue(lights().get(0).closerThan(player.blockPosition(), 8), "lit where the drone hovers by its owner");

        // After the player moves 24 blocks, 200 ticks let the drone follow; exactly one light
        // should remain, near the player.
        at(24.5, 0.5);
        tick(200);
        assertEquals(1, lights().size(), "none left behind");
        assertTrue(lights().get(0).closerThan(player.blockPosition(), 8), "the light went along with the drone");

        // Sleep mode puts the light out within 40 ticks, and follow mode lights it again.
        mode(drone, CompanionMode.SLEEP);
        tick(40);
        assertEquals(List.of(), lights(), "asleep, the lamp is out");
        mode(drone, CompanionMode.FOLLOW);
        assertTrue(tickUntil(100, () -> lights().size() == 1), "awake, it lights up again");

        recall(player, drone);
        // Recalling removes the light at once, and the drone comes back as one capsule item.
        assertEquals(List.of(), lights(), "recalled, it takes its light along");
        assertEquals(1, count("nerocompanion:capsule"));
    }

    @Test
    void b7_droneCarryLiteGrabsWhatAFullOwnerCannotHoldAndHandsItBack() {
        at(30.5, 0.5);
        CompanionEntity drone = deploy(player, "personal_drone", 31, 2);
        // Filling all 36 main slots with stone leaves the owner no room, so the drone should take
        // the dropped ore.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, stack("minecraft:stone", 64));
        tick(20);
        ItemEntity ore = dropPast(drone, "minecraft:coal_ore", 3);
        assertTrue(tickUntil(400, ore::isRemoved), "the drone took the drop its owner had no room for");
        assertEquals(0, count("minecraft:coal_ore"));

        // Emptying slot 0 makes room, and all 3 ore should come back within 400 ticks.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        assertTrue(tickUntil(400, () -> count("minecraft:coal_ore") == 3), "handed back once there was room");
    }

    @Test
    void b7_carryLiteLeavesDropsToAnOwnerWithRoomUnlessInCarryMode() {
        at(50.5, 0.5);
        CompanionEntity drone = deploy(player, "personal_drone", 51, 2);
        tick(20);
        ItemEntity coal = dropPast(drone, "minecraft:coal_ore", 2);
        // With room in the inventory and the drone following, the drop is still lying there after
        // 100 ticks.
        tick(100);
        assertFalse(coal.isRemoved(), "following, the drone leaves it to an owner with room");

        // In carry mode the drone picks up the drop and keeps it until an empty-hand use hands it
        // over.
        mode(drone, CompanionMode.CARRY);
        ItemEntity iron = dropPast(drone, "minecraft:iron_ore", 2);
        assertTrue(tickUntil(400, iron::isRemoved));
        assertEquals(0, count("minecraft:iron_ore"), "carry mode keeps the load");
        assertEquals(List.of("[action bar] Personal Drone handed you its cargo."),
                sentDuring(() -> interact(player, drone, "")));
        assertEquals(2, count("minecraft:iron_ore"));
    }

    // ---- B8 pet ----

    @Test
    void b8_stayingPetLeavesTheBallWhereItLies() {
        at(90.5, 0.5);
        CompanionEntity pet = deploy(player, "scrapling", 91, 2);
        mode(pet, CompanionMode.STAY);
        ItemStack ball = hold(player, "nerocompanion:fetch_ball");
        // Using the ball throws it. With the pet staying, the ball is the only item entity within
        // 32 blocks of the pet after 400 ticks, and it never comes back to the inventory.
        player.gameMode.useItem(player, level, ball, InteractionHand.MAIN_HAND);
        tick(400);
        assertEquals(0, count("nerocompanion:fetch_ball"));
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, pet.getBoundingBox().inflate(32), e -> true).size());
    }

    @Test
    void b8_petNapsOnItsPadAndBesideItsBay() {
        at(112.5, 1.5); // between the two, close enough that neither walks over to follow
        BlockPos pad = new BlockPos(110, 64, 0);
        BlockPos bay = new BlockPos(114, 64, 0);
        // Pad and bay are used on the blocks below their positions, so both stand at y 64; one egg
        // then goes on each.
        useOn(player, "nerocompanion:charging_pad", pad.below());
        useOn(player, "nerocompanion:companion_bay", bay.below());
        useOn(player, "nerocompanion:scrap_egg", pad);
        player.setShiftKeyDown(true); // a plain use would open the bay
        useOn(player, "nerocompanion:scrap_egg", bay);
        player.setShiftKeyDown(false);
        List<CompanionEntity> pets = new ArrayList<>();
        // Ticks one at a time, up to 7,000 ticks, so each hatchling is caught on the tick it
        // appears.
        for (int i = 0; i < 7000 && pets.size() < 2; i++) {
            tick(1);
            for (CompanionEntity hatched : companions()) {
                if (!pets.contains(hatched)) {
                    pets.add(hatched);
                    mode(hatched, CompanionMode.STAY); // stay right where it hatched
                }
            }
        }
        assertEquals(2, pets.size(), "both eggs hatched");
        // The two pets are told apart by the home each hatched with.
        CompanionEntity onPad = pets.stream().filter(p -> p.home().get().pos().equals(pad)).findFirst().orElseThrow();
        CompanionEntity byBay = pets.stream().filter(p -> p.home().get().pos().equals(bay)).findFirst().orElseThrow();
        assertTrue(tickUntil(600, () -> onPad.isNapping() && byBay.isNapping()), "both doze off at home");
        // The pad pet naps on the pad block or the one above it; the bay pet naps one block from
        // the bay by Manhattan distance.
        assertTrue(onPad.blockPosition().equals(pad) || onPad.blockPosition().equals(pad.above()));
        assertEquals(1, byBay.blockPosition().distManhattan(bay), "beside the bay, not on it");

        // Switching to follow wakes the pad pet within 60 ticks.
        mode(onPad, CompanionMode.FOLLOW);
        tick(60);
        assertFalse(onPad.isNapping(), "a following pet does not nap while its owner is awake");
    }

    @Test
    void b8_petPlaysASpinNowAndThen() {
        at(130.5, 0.5);
        CompanionEntity pet = deploy(player, "scrapling", 131, 2);
        mode(pet, CompanionMode.STAY);
        float before = pet.getYRot();
        // Counts ticks in a row on which the yaw, wrapped to plus or minus 180, turned by 24
        // degrees within 0.01. Thirty in a row, within 40,000 ticks, counts as a spin.
        int streak = 0;
        for (int i = 0; i < 40000 && streak < 30; i++) {
            tick(1);
            streak = Math.abs(Mth.wrapDegrees(pet.getYRot() - before) - 24F) < 0.01F ? streak + 1 : 0;
            before = pet.getYRot();
        }
        assertEquals(30, streak, "a spin: 24 degrees a tick, on the spot");
    }

    // ---- B9 energy and scheduler ----

    @Test
    void b9_energyDrainsSleepsFarFromTheOwnerAndWarnsOnceWhenLow() {
        at(150.5, 0.5);
        CompanionEntity bot = deploy(player, "repair_bot", 151, 2);
        mode(bot, CompanionMode.STAY);
        // The bot stays idle for 200 ticks, 10 seconds at 20 ticks a second, which should drain
        // 100 FE, give or take 10.
        long start = bot.energy().stored();
        tick(200);
        assertEquals(100, start - bot.energy().stored(), 10, "10 FE a second while idle");

        // Moving 100 blocks away passes the sleep distance; asleep, the bot's stored energy stays
        // the same for 200 ticks.
        at(250.5, 0.5);
        assertTrue(tickUntil(100, bot::isSleepingCompanion), "past the sleep distance it sleeps");
        long asleep = bot.energy().stored();
        tick(200);
        assertEquals(asleep, bot.energy().stored(), "asleep, it draws nothing");

        at(150.5, 0.5);
        tick(40);
        assertFalse(bot.isSleepingCompanion());
        // Another 46,000 ticks drain the battery low. The low-battery line must appear exactly
        // once, and with no home the bot ends up asleep.
        List<String> sent = sentDuring(() -> tick(46000));
        assertEquals(1, sent.stream().filter(s -> s.equals("[action bar] Repair Bot is low on battery.")).count());
        assertTrue(bot.isSleepingCompanion(), "low with no home to go to, it sleeps where it is");
    }

    @Test
    void b9_i1_deployCapsPerPlayerAndPerRegion() {
        at(300.5, 0.5);
        // Four deploys by the player succeed, and a fifth is refused with the per-player message.
        for (int i = 0; i < 4; i++) assertNotNull(deploy(player, "carry_bot", 300 + 2 * i, 2));
        List<String> refused = sentDuring(() -> assertNull(deploy(player, "carry_bot", 300, 6)));
        assertEquals(List.of("[action bar] Can't deploy: you have the most companions allowed"), refused);

        // Three more players deploy four each in the same 128-block region, which makes sixteen
        // together with the player's four.
        for (int p = 0; p < 3; p++) {
            ServerPlayer other = join("Crew" + p);
            for (int i = 0; i < 4; i++) assertNotNull(deploy(other, "carry_bot", 300 + 2 * i, 8 + 2 * p));
        }
        ServerPlayer late = join("Late");
        List<String> told = new ArrayList<>();
        // The late player's chat is captured through a listener on its own connection, because the
        // host records only the test player's messages.
        late.connection.addListener(packet -> {
            if (packet instanceof ClientboundSystemChatPacket chat) told.add(chat.content().getString());
        });
        assertNull(deploy(late, "carry_bot", 310, 20), "sixteen already work this region");
        assertEquals(List.of("Can't deploy: this area has too many companions"), told);
        // x 428 lies in the next 128-block region, which still has room.
        assertNotNull(deploy(late, "carry_bot", 300 + 128, 20), "the next region has room");
    }

    // ---- B10 personality and bond ----

    @Test
    void b10_chatterPettingAndBondLevels() {
        at(450.5, 0.5);
        CompanionEntity bot = deploy(player, "combat_bot", 451, 2);
        tick(40);
        Trait trait = Trait.byIndex(bot.trait());
        // The greeting is recognised by a chatter key that starts with the bot's trait id.
        assertTrue(heard.stream().anyMatch(line -> line.entityId() == bot.getId()
                && line.key().startsWith("chatter.nerocompanion." + trait.id() + ".")), "a greeting in its own voice");

        int before = bot.bondPoints();
        interact(player, bot, "");
        assertEquals(before + 5, bot.bondPoints(), "a pet is worth five points");
        interact(player, bot, "");
        assertEquals(before + 5, bot.bondPoints(), "petting again at once earns nothing");

        // Up to 20 rounds of 1,200 ticks and a pet each, stopping at 100 points, should reach bond
        // level 1.
        List<String> sent = sentDuring(() -> {
            for (int i = 0; i < 20 && bot.bondPoints() < 100; i++) {
                tick(1200);
                interact(player, bot, "");
            }
        });
        assertTrue(sent.contains("[action bar] Combat Bot trusts you more: bond level 1!"), sent.toString());
    }

    @Test
    void b10_chatterStaysQuietWhenTheOwnerTurnsItOff() {
        at(470.5, 0.5);
        // Chatter is turned off before the deploy, so neither the greeting nor the petting may
        // reach heard; it is turned back on for later tests.
        host.command("/nscomp privacy chatter off");
        CompanionEntity bot = deploy(player, "combat_bot", 471, 2);
        tick(200);
        interact(player, bot, "");
        tick(20);
        host.command("/nscomp privacy chatter on");
        assertTrue(heard.stream().noneMatch(line -> line.entityId() == bot.getId()));
    }

    @Test
    void b10_sleepyCompanionDozesWhileItsOwnerSitsStill() {
        at(490.5, 0.5);
        CompanionEntity bot = null;
        // Deploys up to 60 combat bots until one has the SLEEPY trait, recalling each that does
        // not.
        for (int i = 0; i < 60 && bot == null; i++) {
            CompanionEntity next = deploy(player, "combat_bot", 491, 2);
            if (Trait.byIndex(next.trait()) == Trait.SLEEPY) bot = next;
            else recall(player, next);
        }
        assertNotNull(bot);
        assertTrue(tickUntil(3000, bot::isNapping), "the owner sat still for a minute");
        at(496.5, 0.5);
        tick(60);
        assertFalse(bot.isNapping(), "up again when the owner moves off");
    }

    // ---- B11 salvage ----

    @Test
    void b11_salvageGathersTheOwnersDropsAndHandsThemBack() {
        at(600.5, 0.5);
        CompanionEntity bot = deploy(player, "carry_bot", 601, 3);
        tick(40);
        // Five coal ore in the inventory become the death drops the carry bot should gather.
        player.getInventory().add(stack("minecraft:coal_ore", 5));
        List<String> sent = sentDuring(() -> {
            // 1,000 damage kills the player. The bot then has up to 600 ticks to clear every item
            // entity within 30 blocks of it.
            player.hurtServer(level, player.damageSources().generic(), 1000F);
            tickUntil(600, () -> level.getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(30), e -> true).isEmpty());
        });
        assertTrue(sent.contains("[action bar] Carry Bot gathered your things. Find it to get them back."), sent.toString());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(30), e -> true).isEmpty());

        player.setHealth(player.getMaxHealth()); // respawned
        // An empty-hand use returns all five ore.
        assertEquals(List.of("[action bar] Carry Bot gave your things back."), sentDuring(() -> interact(player, bot, "")));
        assertEquals(5, count("minecraft:coal_ore"));
    }

    @Test
    void b11_anotherPlayersDeathDropsAreLeftAlone() {
        at(650.5, 0.5);
        deploy(player, "carry_bot", 651, 2);
        CompanionEntity drone = deploy(player, "personal_drone", 649, 2);
        mode(drone, CompanionMode.CARRY);
        ServerPlayer stranger = join("Stranger");
        // The stranger dies with four coal ore right beside both companions, one of them a drone
        // in carry mode.
        stranger.snapTo(652.5, 64, 2.5, 0F, 0F);
        tick(40);
        stranger.getInventory().add(stack("minecraft:coal_ore", 4));
        stranger.hurtServer(level, stranger.damageSources().generic(), 1000F);
        tick(200);
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, drone.getBoundingBox().inflate(8), e -> true).size(),
                "neither the salvager nor the drone took a stranger's things");
    }

    // ---- B13 rename and looks ----

    @Test
    void b13_renameThroughThePayloadAndTheChatFilter() {
        at(700.5, 0.5);
        CompanionEntity drone = deploy(player, "personal_drone", 701, 2);
        // The name carries a formatting code, which the rename drops.
        send(new Payloads.Rename(drone.companionId(), "\u00a7cBolt"));
        tick(1);
        assertEquals(Optional.of("Bolt"), drone.companionName(), "formatting codes are dropped");
        assertEquals("Bolt", drone.getCustomName().getString());

        assertEquals(List.of("[action bar] That is already its name."),
                sentDuring(() -> send(new Payloads.Rename(drone.companionId(), "Bolt"))));
        // A name of only spaces clears the name.
        send(new Payloads.Rename(drone.companionId(), "  "));
        tick(1);
        assertEquals(Optional.empty(), drone.companionName(), "a blank name clears it");
        // Jumping 80 blocks away leaves the drone out of range for a rename.
        at(780.5, 0.5);
        assertEquals(List.of("[action bar] Too far away."),
                sentDuring(() -> send(new Payloads.Rename(drone.companionId(), "Far"))));
    }

    @Test
    void b13_skinsAndHatsApplyByTheirUnlockRules() {
        at(720.5, 0.5);
        CompanionEntity drone = deploy(player, "personal_drone", 721, 2);
        Optional<Identifier> hardHat = Optional.of(Identifier.parse("nerocompanion:hard_hat"));
        // A hat is refused until its item is held, naming the item needed. A skin applies once its
        // decal item is in the inventory, and the crown look is refused as locked.
        assertEquals(List.of("[action bar] You need a Hard Hat."),
                sentDuring(() -> send(new Payloads.ApplySkin(drone.companionId(), true, hardHat))));

        player.getInventory().add(stack("nerocompanion:hazard_decal", 1));
        send(new Payloads.ApplySkin(drone.companionId(), false, Optional.of(Identifier.parse("nerocompanion:hazard_decal"))));
        assertEquals("nerocompanion:hazard_decal", drone.syncedSkin());

        assertEquals(List.of("[action bar] That look is locked."), sentDuring(() -> send(new Payloads.ApplySkin(
                drone.companionId(), true, Optional.of(Identifier.parse("nerocompanion:tiny_crown"))))));
    }
}
