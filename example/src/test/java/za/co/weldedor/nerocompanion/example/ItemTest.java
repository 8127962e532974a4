/*
 * Drives each item and block interaction of the mod on a NeoForge dedicated server, started once
 * for the class. Every action goes through the server game mode as the host's logged-in player.
 * Each test works in its own x band (0, 100, 200, up to 1300), so blocks left by one test stay
 * clear of the next. tidy() runs after every test: it recalls each live companion, discards loose
 * items and empties the inventory. The helpers place the player, put items in hand, wall
 * companions in with stone and step time with the tick command. They also capture the text sent to
 * players, so that refusals are asserted word for word.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.charge.ChargingPadBlock;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.NeoForgeEnergyLookup;

/** The item and block jobs I1-I9 on the server, started on NeoForge, acting as the logged-in player. */
class ItemTest {
    @TempDir static Path world;
    static Host host;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        // false starts no client, so the tests act only through the server game mode; every output
        // line is dropped.
        host = Host.start(Host.Loader.NEOFORGE, false, world, List.of(), line -> { });
        player = host.player();
        level = player.level();
    }

    /** Every companion goes back into a capsule (sneak, empty hand) and the player's pockets are emptied. */
    @AfterEach
    void tidy() {
        // Sneaking with an empty hand is the recall gesture shown in i2, so each live companion
        // goes back into a capsule.
        player.setShiftKeyDown(true);
        for (CompanionEntity c : companions()) {
            // Emptying the inventory before each companion keeps the hand empty for that recall;
            // capsules made by earlier recalls are thrown away with it.
            player.getInventory().removeAllItems();
            player.interactOn(c, InteractionHand.MAIN_HAND);
        }
        player.setShiftKeyDown(false);
        // box(0, 0, 2000) covers every test's x band, so balls, shells or capsules dropped in one
        // test are never counted by another.
        level.getEntitiesOfClass(ItemEntity.class, box(0, 0, 2000), e -> true).forEach(Entity::discard);
        player.getInventory().removeAllItems();
    }

    // ---- I1 ----

    @Test
    void i1_spawnEggDeploysAnOwnedCompanion() {
        at(0);
        ItemStack egg = hold("nerocompanion:mining_bot_spawn_egg", 1);
        // ground(2, 2) is the block at y 63; the use hits its top face, which is why the companion
        // stands at y 64 below.
        assertEquals(InteractionResult.SUCCESS_SERVER, useOn(ground(2, 2)));
        CompanionEntity bot = companions().get(0);
        assertEquals(Identifier.parse("nerocompanion:mining_bot"), bot.typeId());
        assertEquals(new BlockPos(2, 64, 2), bot.blockPosition());
        assertTrue(bot.isOwnedBy(player));
        assertTrue(egg.isEmpty());
        tick(1);
        // 24000 is the capacity without chips; i5 builds on this number for the chipped capacity.
        assertEquals(24000, bot.energy().capacity());
        assertEquals(CompanionMode.FOLLOW, bot.mode());
    }

    @Test
    void i1_deployRefusals_fakePlayerAndUnknownType() {
        at(100);
        // A fake player with a random id, standing where the real one stands, uses the egg through
        // its own game mode. It must deploy nothing and keep the egg.
        FakePlayer quarry = new FakePlayer(level, UUID.randomUUID(), "[Quarry]");
        quarry.snapTo(100.5, 64, 0.5, 0F, 0F);
        ItemStack fakeEgg = new ItemStack(item("nerocompanion:scrapling_spawn_egg"));
        quarry.setItemInHand(InteractionHand.MAIN_HAND, fakeEgg);
        quarry.gameMode.useItemOn(quarry, level, fakeEgg, InteractionHand.MAIN_HAND, top(ground(101, 0)));
        assertTrue(companions().isEmpty());
        assertEquals(1, fakeEgg.getCount());

        // The capsule is given a blueprint naming a type the mod does not know; the refusal comes
        // on the action bar and the blueprint stays on the capsule.
        ItemStack blueprint = hold("nerocompanion:capsule", 1);
        ModDataComponents.BLUEPRINT.set(blueprint, Identifier.parse("nerocompanion:hover_tank"));
        assertEquals(List.of("[action bar] Unknown companion type: nerocompanion:hover_tank"),
                said(() -> useOn(ground(101, 0))));
        assertTrue(companions().isEmpty());
        assertNotNull(ModDataComponents.BLUEPRINT.get(blueprint));
    }

    // ---- I2 ----

    @Test
    void i2_capsuleRecallsAndRedeploysTheSameCompanion() {
        at(200);
        // deploy places it at (202, 64, 0), two blocks from the player at x 200.
        CompanionEntity bot = deploy("carry_bot", 202, 0);
        UUID id = bot.companionId();
        tick(1);
        // A chip goes in first, so the redeploy can show that chips come back with the companion:
        // one chip, checked below.
        hold("nerocompanion:capacity_chip_1", 1);
        player.interactOn(bot, InteractionHand.MAIN_HAND);

        // An empty capsule used on the companion takes it in.
        ItemStack capsule = hold("nerocompanion:capsule", 1);
        assertEquals(InteractionResult.SUCCESS_SERVER, player.interactOn(bot, InteractionHand.MAIN_HAND));
        assertTrue(bot.isRemoved());
        // The capsule stack that was held now carries the same companion id the entity had.
        assertEquals(id, ModDataComponents.COMPANION.get(capsule).companionId());

        // Used on a block, the capsule lets the same companion out again, chips and all.
        useOn(ground(204, 0));
        CompanionEntity back = companions().get(0);
        assertEquals(id, back.companionId());
        assertEquals(1, back.chips().size());
        // Deploying clears the companion from the used capsule; the next test relies on a copy
        // taken before this point still holding it.
        assertNull(ModDataComponents.COMPANION.get(capsule));

        // Sneaking with an empty hand puts it into a new capsule in the inventory.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        player.interactOn(back, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(back.isRemoved());
        assertEquals(id, ModDataComponents.COMPANION.get(find("nerocompanion:capsule")).companionId());
    }

    @Test
    void i2_recallAndCapsuleRefusals_notTheOwnerAndACopiedCapsule() {
        at(300);
        CompanionEntity bot = deploy("repair_bot", 302, 0);
        // The visitor stands at x 301.5 beside the companion but is not its owner. Even a sneaking
        // use, the recall gesture, therefore passes and leaves it out.
        ServerPlayer other = otherPlayer("Visitor", 301.5);
        other.setShiftKeyDown(true);
        assertEquals(InteractionResult.PASS, other.interactOn(bot, InteractionHand.MAIN_HAND));
        assertFalse(bot.isRemoved());

        player.setShiftKeyDown(true);
        player.interactOn(bot, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        ItemStack capsule = find("nerocompanion:capsule");
        // The copy is taken while the capsule still holds the companion, before the original is
        // used to deploy it.
        ItemStack copy = capsule.copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, capsule);
        useOn(ground(302, 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, copy);
        assertEquals(List.of("[action bar] Can't deploy: that companion is already out"),
                said(() -> useOn(ground(303, 0))));
        // Still exactly one companion: the copied capsule deployed nothing and kept its component.
        assertEquals(1, companions().size());
        assertNotNull(ModDataComponents.COMPANION.get(copy));
        // Logging the visitor out leaves only the main player for later tests.
        host.server().getPlayerList().remove(other);
    }

    // ---- I3 (the block half; the radial and the tap need the client: ItemClientTest) ----

    @Test
    void i3_remoteSneakUseBindsAContainerAndSetsMiningCorners() {
        at(400);
        CompanionEntity carrier = deploy("carry_bot", 401, 1);
        hold("minecraft:chest", 1);
        // The chest lands at (403, 64, 0), the position the remote is then sneak-used on.
        useOn(ground(403, 0));
        hold("nerocompanion:remote", 1);
        player.setShiftKeyDown(true);
        assertEquals(List.of("[action bar] Carry Bot will deliver to this container."),
                said(() -> useOn(new BlockPos(403, 64, 0))));
        assertTrue(carrier.boundContainer().isPresent());

        CompanionEntity miner = deploy("mining_bot", 399, 1);
        tick(1);
        hold("nerocompanion:remote", 1);
        // Shift is still held from the binding above, so both uses below are sneak-uses, which set
        // the mining corners.
        assertEquals(List.of("[action bar] First corner set for Mining Bot. Sneak-use the remote on the opposite corner."),
                said(() -> useOn(new BlockPos(396, 63, 3))));
        // Corners (396, 63, 3) and (394, 62, 4) span 394..396 in x, 62..63 in y and 3..4 in z,
        // which gives the 3x2x2 in the message.
        assertEquals(List.of("[action bar] Mining Bot will mine 3x2x2 (at most 9 per side)."),
                said(() -> useOn(new BlockPos(394, 62, 4))));
        assertEquals(CompanionMode.MINE, miner.mode());
    }

    // ---- I4 ----

    @Test
    void i4_b8_thrownFetchBallIsBroughtBackByThePet() {
        at(500);
        deploy("scrapling", 501, 1);
        ItemStack ball = hold("nerocompanion:fetch_ball", 1);
        // Using the ball through the server game mode throws it from the held stack, which leaves
        // that stack empty.
        player.gameMode.useItem(player, level, ball, InteractionHand.MAIN_HAND);
        assertTrue(ball.isEmpty());
        // Polls up to 40 times, 5 ticks apart, for at most 200 ticks, and stops as soon as a ball
        // is back in the inventory.
        for (int i = 0; i < 40 && count("nerocompanion:fetch_ball") == 0; i++) {
            tick(5);
        }
        assertEquals(1, count("nerocompanion:fetch_ball"));
        // No item entity is left within 40 blocks, so the ball was carried back rather than left
        // lying.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, box(500, 0, 40), e -> true).isEmpty());
    }

    @Test
    void i4_petLeavesAnotherPlayersBall() {
        at(600);
        deploy("scrapling", 601, 1);
        ServerPlayer other = otherPlayer("Thrower", 604.5);
        ItemStack ball = new ItemStack(item("nerocompanion:fetch_ball"));
        other.setItemInHand(InteractionHand.MAIN_HAND, ball);
        other.gameMode.useItem(other, level, ball, InteractionHand.MAIN_HAND);
        // 200 ticks, the same bound as the polling in the previous test, give the pet time to
        // leave the other player's ball alone.
        tick(200);
        assertEquals(0, count("nerocompanion:fetch_ball"));
        // The thrown ball is still on the ground as the one item entity near x 600.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, box(600, 0, 40), e -> true).size());
        host.server().getPlayerList().remove(other);
    }

    // ---- I5 (right-click; the screen's ChipEdit: ScreenTest.u1) ----

    @Test
    void i5_chipRightClickInstallsItAndItTakesEffect() {
        at(700);
        CompanionEntity bot = deploy("carry_bot", 702, 0);
        tick(1);
        ItemStack chip = hold("nerocompanion:capacity_chip_2", 1);
        assertEquals(List.of("[action bar] Installed Capacity Chip II."),
                said(() -> player.interactOn(bot, InteractionHand.MAIN_HAND)));
        assertTrue(chip.isEmpty());
        // 24000 FE base times 1.5 gives 36000.
        assertEquals(36000, bot.energy().capacity()); // +50 %

        assertFalse(bot.supportsMode(CompanionMode.GUARD));
        hold("nerocompanion:guard_protocol_chip", 1);
        player.interactOn(bot, InteractionHand.MAIN_HAND);
        assertTrue(bot.supportsMode(CompanionMode.GUARD)); // a carry bot guards with the chip
    }

    @Test
    void i5_chipRefusal_exclusive() {
        at(800);
        CompanionEntity bot = deploy("personal_drone", 802, 0);
        tick(1);
        hold("nerocompanion:speed_chip_1", 1);
        player.interactOn(bot, InteractionHand.MAIN_HAND);
        // refusal returns the first message sent and has already checked that the held chip stack
        // was not used.
        assertEquals("[action bar] Can't be installed with the Speed Chip.", refusal(bot, "nerocompanion:armour_chip_1"));
    }

    // ---- I6 ----

    @Test
    void i6_padChargesTheCompanionOnItAndOnesNearIt() {
        at(900);
        hold("nerocompanion:charging_pad", 1);
        useOn(ground(902, 0));
        BlockPos pad = new BlockPos(902, 64, 0);
        // Each companion gets a one-cell pen. The three cells are: on the pad at (902, 0); two
        // blocks off in x and z at (900, 2); and four blocks off at (906, 0).
        pen(902, 0);
        pen(900, 2);
        pen(906, 0);
        CompanionEntity on = deploy("repair_bot", 902, 0);
        CompanionEntity near = deploy("carry_bot", 900, 2);
        CompanionEntity far = deploy("carry_bot", 906, 0);
        // A capacity chip leaves each battery 6000 FE short of its new capacity.
        for (CompanionEntity c : List.of(on, near, far)) {
            hold("nerocompanion:capacity_chip_1", 1);
            player.interactOn(c, InteractionHand.MAIN_HAND);
        }
        // Only the docked companion is measured here: an unpowered pad must not raise its energy.
        long onBefore = on.energy().stored();
        tick(5);
        assertTrue(on.energy().stored() <= onBefore); // no power, no charge
        assertFalse(level.getBlockState(pad).getValue(ChargingPadBlock.POWERED));

        // Energy enters from below through the NeoForge capability. Passing null for the state and
        // block entity lets the lookup resolve them from the position.
        NeroEnergyStorage input = NeoForgeEnergyLookup.ENERGY.getCapability(level, pad, null, null, Direction.DOWN);
        input.insert(2500, false);
        onBefore = on.energy().stored();
        long nearBefore = near.energy().stored();
        long farBefore = far.energy().stored();
        // Five ticks give the docked companion 5 x 400 = 2000 FE and the near one 5 x 100 = 500
        // FE. A tolerance of 10 FE allows for idle drain.
        tick(5);
        // (less at most one second's idle drain of 10 FE)
        assertEquals(onBefore + 2000, on.energy().stored(), 10);     // docked: 400 FE a tick
        assertEquals(nearBefore + 500, near.energy().stored(), 10); // within 3 blocks: 100 FE a tick
        // The companion four blocks away is past the 3-block reach and gains nothing.
        assertTrue(far.energy().stored() <= farBefore);
        assertTrue(level.getBlockState(pad).getValue(ChargingPadBlock.CHARGING));
        assertEquals(1250, input.getAmount());                     // 2500 FE at 2 FE per NE
    }

    // ---- I7 (the energy input on NeoForge; on Forge: ForgeStartTest; the screen: ScreenTest.u3; a broken bay:
    // ItemClientTest) ----

    @Test
    void i7_s1_bayAndPadTakeEnergyThroughTheNeoForgeCapability() {
        at(1000);
        hold("nerocompanion:companion_bay", 1);
        useOn(ground(1002, 0));
        hold("nerocompanion:charging_pad", 1);
        useOn(ground(1004, 0));
        for (BlockPos pos : List.of(new BlockPos(1002, 64, 0), new BlockPos(1004, 64, 0))) {
            // A side face, NORTH, is queried, unlike DOWN for the pad in i6, so input is accepted
            // through sides too.
            NeroEnergyStorage side = NeoForgeEnergyLookup.ENERGY.getCapability(level, pos, null, null, Direction.NORTH);
            // All 2000 FE is taken in one insert on both the bay and the pad.
            assertEquals(2000, side.insert(2000, false));
            assertEquals(0, side.extract(100, false)); // input only
        }
    }

    // ---- I8 ----

    @Test
    void i8_crankPressChargesTheNearestCompanion() {
        at(1100);
        hold("nerocompanion:hand_crank_charger", 1);
        useOn(ground(1102, 0));
        BlockPos crank = new BlockPos(1102, 64, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(InteractionResult.PASS, useOn(crank)); // nobody to charge

        // The pen keeps the repair bot one block over in x and two in z from the crank.
        pen(1101, 2);
        CompanionEntity bot = deploy("repair_bot", 1101, 2);
        hold("nerocompanion:capacity_chip_1", 1);
        player.interactOn(bot, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        long before = bot.energy().stored();
        // Exhaustion is read before the press so its cost, 0.05, can be checked exactly.
        float tired = player.getExhaustionLevel();
        assertEquals(InteractionResult.SUCCESS_SERVER, useOn(crank));
        assertEquals(before + 60, bot.energy().stored());
        assertEquals(12, bot.chargingFePerTick()); // 60 FE over its 5-tick cooldown
        assertEquals(tired + 0.05F, player.getExhaustionLevel(), 1e-6);
        useOn(crank); // within the cooldown: nothing
        assertEquals(before + 60, bot.energy().stored());
        // Five ticks pass the cooldown, so the third press adds energy again.
        tick(5);
        useOn(crank);
        assertTrue(bot.energy().stored() > before + 60);
    }

    // ---- I9 ----

    @Test
    void i9_scrapEggIncubatesOnAPadTakenBackAndHatches() {
        at(1200);
        hold("nerocompanion:charging_pad", 1);
        useOn(ground(1202, 0));
        BlockPos pad = new BlockPos(1202, 64, 0);
        // Two eggs: one goes on the pad and one stays in hand to ask for progress.
        ItemStack eggs = hold("nerocompanion:scrap_egg", 2);
        assertEquals(List.of("[action bar] The egg is incubating."), said(() -> useOn(pad)));
        assertEquals(1, eggs.getCount());
        // 600 of the 6000 ticks needed (600 + 5400, per the comment below) is 10%, as the next
        // message reports.
        tick(600);
        assertEquals(List.of("[action bar] Incubating: 10%"), said(() -> useOn(pad))); // the egg in hand asks
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the first use reports progress and offers the egg back; the second
        // use takes it.
        assertEquals(List.of("[action bar] Incubating: 10%. Use again to take the egg back."), said(() -> useOn(pad)));
        assertEquals(List.of("[action bar] You took the egg back."), said(() -> useOn(pad)));
        ItemStack taken = find("nerocompanion:scrap_egg");
        player.setItemInHand(InteractionHand.MAIN_HAND, taken);
        assertEquals(List.of("[action bar] The egg is incubating."), said(() -> useOn(pad)));
        // The egg carried its 600 ticks back onto the pad: 5400 more hatch it.
        List<String> hatch = said(() -> tick(5400));
        assertTrue(hatch.contains("[action bar] A scrapling hatched!"), hatch.toString());
        CompanionEntity scrapling = companions().get(0);
        assertEquals(Identifier.parse("nerocompanion:scrapling"), scrapling.typeId());
        assertTrue(scrapling.isOwnedBy(player));
        // The hatched scrapling's home is the pad it hatched on.
        assertEquals(pad, scrapling.home().orElseThrow().pos());
        // Exactly one scrap shell drops near the pad.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, box(1200, 0, 20),
                e -> e.getItem().is(item("nerocompanion:scrap_shell"))).size());
    }

    @Test
    void i9_incubatorRefusals_notAnIncubatorOccupiedAndTooMany() {
        at(1300);
        ItemStack eggs = hold("nerocompanion:scrap_egg", 16);
        // The ground is no incubator, so the use passes; 657 shows that no egg was spent here.
        assertEquals(InteractionResult.PASS, useOn(ground(1301, 0)));
        // Five blocks at x 1302 to 1310, two apart: pads at even i (1302, 1306, 1310), bays at odd
        // i (1304, 1308).
        for (int i = 0; i < 5; i++) {
            hold(i % 2 == 0 ? "nerocompanion:charging_pad" : "nerocompanion:companion_bay", 1);
            useOn(ground(1302 + 2 * i, 0));
        }
        // Eggs in hand go onto pads and bays alike.
        player.setItemInHand(InteractionHand.MAIN_HAND, eggs);
        // One egg goes on each of the first four blocks; the fifth, at 1310, is refused below.
        for (int i = 0; i < 4; i++) {
            useOn(new BlockPos(1302 + 2 * i, 64, 0));
        }
        assertEquals(List.of("[action bar] You can incubate at most 4 eggs at once."),
                said(() -> useOn(new BlockPos(1310, 64, 0))));
        // 16 - 4 placed = 12, so the refused uses on the ground and on the fifth block took no
        // egg.
        assertEquals(12, eggs.getCount());

        ServerPlayer other = otherPlayer("Neighbour", 1303.5);
        ItemStack theirs = new ItemStack(item("nerocompanion:scrap_egg"));
        other.setItemInHand(InteractionHand.MAIN_HAND, theirs);
        other.setShiftKeyDown(true);
        // The neighbour sneak-uses an egg on the pad at 1302, which already holds the main
        // player's egg. heard listens on the neighbour's own connection, because said only reads
        // what the host collects.
        assertTrue(heard(other, () -> other.gameMode.useItemOn(other, level, theirs, InteractionHand.MAIN_HAND,
                top(new BlockPos(1302, 64, 0)))).contains("Another player's egg is incubating here."));
        assertEquals(1, theirs.getCount());
        host.server().getPlayerList().remove(other);
    }

    // ---- helpers ----

    static void at(int x) {
        // Only moves the player; no tick follows, so the client-free tests keep full control of
        // time.
        player.snapTo(x + 0.5, 64, 0.5, 0F, 0F);
    }

    /** Walls the cell at (x, 64, z) in, two blocks high, so whoever stands there stays there. */
    static void pen(int x, int z) {
        // The box spans 3x3 cells at y 64 and 65. Every air cell except the centre column turns to
        // stone, and existing blocks such as a pad or crank stay as they are.
        for (BlockPos wall : BlockPos.betweenClosed(new BlockPos(x - 1, 64, z - 1), new BlockPos(x + 1, 65, z + 1))) {
            if ((wall.getX() != x || wall.getZ() != z) && level.getBlockState(wall).isAir()) {
                // immutable() copies the position, since betweenClosed hands out one mutable
                // position that it reuses while iterating.
                level.setBlockAndUpdate(wall.immutable(), Blocks.STONE.defaultBlockState());
            }
        }
    }

    static BlockPos ground(int x, int z) {
        // Uses hit the top face of y 63, so placed blocks and companions end up at y 64.
        return new BlockPos(x, 63, z);
    }

    static AABB box(int x, int z, int radius) {
        // The box runs over the full build height, -64 to 320, so anything in the square column
        // counts whatever its y.
        return new AABB(x - radius, -64, z - radius, x + radius, 320, z + radius);
    }

    static List<CompanionEntity> companions() {
        // Only live entities count, so removed, recalled companions drop out of the list.
        return level.getEntitiesOfClass(CompanionEntity.class, box(0, 0, 2000), Entity::isAlive);
    }

    static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    static ItemStack hold(String id, int count) {
        // The very stack put in hand is returned, so tests can watch it shrink as it is used.
        ItemStack stack = new ItemStack(item(id), count);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** The first stack of {@code id} in the player's inventory. */
    static ItemStack find(String id) {
        // A linear scan over every slot; with no match it returns EMPTY, which makes count()
        // return 0.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item(id))) {
                return player.getInventory().getItem(i);
            }
        }
        return ItemStack.EMPTY;
    }

    static int count(String id) {
        return find(id).getCount();
    }

    static BlockHitResult top(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** A right click on the top face of {@code pos} with what the player holds. */
    static InteractionResult useOn(BlockPos pos) {
        // Uses whatever is in the main hand at call time, so earlier setItemInHand calls decide
        // which item is used.
        return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top(pos));
    }

    /** A companion of {@code type} deployed with its spawn egg on the ground at (x, z). */
    static CompanionEntity deploy(String type, int x, int z) {
        // Recording the UUIDs first lets the new companion be found even when others are already
        // out, as with the three in i6.
        Set<UUID> before = companions().stream().map(Entity::getUUID).collect(Collectors.toSet());
        hold("nerocompanion:" + type + "_spawn_egg", 1);
        useOn(ground(x, z));
        return companions().stream().filter(c -> !before.contains(c.getUUID())).findFirst().orElseThrow();
    }

    /** Uses {@code chip} on {@code bot}, expecting a refusal; returns what the player was told. */
    static String refusal(CompanionEntity bot, String chip) {
        ItemStack held = hold(chip, 1);
        List<String> told = said(() -> player.interactOn(bot, InteractionHand.MAIN_HAND));
        assertEquals(1, held.getCount());
        return told.get(0);
    }

    static void tick(int n) {
        // Steps the server with /tick step; its "Stepped" reply is what said filters out.
        host.command("/tick step " + n);
    }

    /** What the player was sent while {@code action} ran, without the tick command's own reply. */
    static List<String> said(Runnable action) {
        // Remembers how many lines were sent before the action, then keeps only the lines added
        // after it.
        int from = host.sent().size();
        action.run();
        return host.sent().subList(from, host.sent().size()).stream()
                .filter(line -> !line.startsWith("Stepped ")).toList();
    }

    /** A second player, logged in next to the first. */
    static ServerPlayer otherPlayer(String name, double x) {
        // A random UUID keeps each extra player distinct; placeNewPlayer logs them in beside the
        // main player.
        ServerPlayer other = new ServerPlayer(host.server(), level, UUID.randomUUID(), name);
        other.snapTo(x, 64, 0.5, 0F, 0F);
        host.server().getPlayerList().placeNewPlayer(other);
        return other;
    }

    /** What {@code who} was sent (as text) while {@code action} ran. */
    static List<String> heard(Player who, Runnable action) {
        List<String> lines = new java.util.ArrayList<>();
        ((ServerPlayer) who).connection.addListener(packet -> {
            // Only system chat packets are kept, each turned into its plain text.
            if (packet instanceof net.minecraft.network.protocol.game.ClientboundSystemChatPacket chat) {
                lines.add(chat.content().getString());
            }
        });
        action.run();
        return lines;
    }
}
