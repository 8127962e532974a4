package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.client.ClientHooks;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.scout.client.ScoutClient;

/**
 * Companion behaviour jobs B1-B6 on NeoForge with the client: companions deployed from spawn eggs, modes set
 * through the SetMode payload the client sends, mining corners and container binding from the remote.
 */
class BehaviourWorkTest {

    /** A small hostile mob for the guard and the scout to find. */
    static final class Raider extends PathfinderMob implements Enemy {
        /**
         * Implementing Enemy is what marks it as hostile. Grazer lacks it.
         */
        Raider(EntityType<? extends Raider> type, Level level) {
            super(type, level);
        }
    }

    /** A harmless mob. */
    static final class Grazer extends PathfinderMob {
        Grazer(EntityType<? extends Grazer> type, Level level) {
            super(type, level);
        }
    }

    /**
     * Static, because one server serves every test in the class.
     */
    @TempDir static Path world;
    static Host host;
    static ServerPlayer player;
    static ServerLevel level;
    static EntityType<Raider> raider;
    static EntityType<Grazer> grazer;

    @BeforeAll
    static void boot() {
        host = Host.start(Host.Loader.NEOFORGE, true, world, List.of(), line -> { });
        player = host.player();
        level = player.level();
        // Types are registered once per run, in @BeforeAll, under the behaviourtest namespace.
        raider = mobType("raider", Raider::new, MobCategory.MONSTER);
        grazer = mobType("grazer", Grazer::new, MobCategory.CREATURE);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Every companion still out goes back into a capsule (a player may have only four out); hotbars are cleared. */
    @AfterEach
    void recallAll() {
        // The 6000-block box covers every test spot, up to x 1206. Only companions with an online
        // owner are recalled.
        for (CompanionEntity c : level.getEntitiesOfClass(CompanionEntity.class, new AABB(BlockPos.ZERO).inflate(3000),
                c -> c.owner() != null)) {
            recall(c);
        }
        for (ServerPlayer each : host.server().getPlayerList().getPlayers()) {
            // Every player's inventory is cleared, the second player's too.
            each.getInventory().clearContent();
        }
    }

    // ---- B1 ----

    @Test
    void b1_modesAndSlotGoals() {
        player.snapTo(0.5, 64, 0.5, 0, 0);
        CompanionEntity drone = deploy("personal_drone", 2, 2);
        while (drone.trait() == 2) { // a grumpy drone keeps its distance and never perches
            recall(drone);
            drone = deploy("personal_drone", 2, 2);
        }
        // Follow: the owner walks off, the drone keeps up; far away it teleports to them.
        player.snapTo(12.5, 64, 0.5, 0, 0);
        ticks(100);
        assertTrue(drone.distanceTo(player) < 8, "followed"); // within its idle stroll of the owner
        player.snapTo(52.5, 64, 0.5, 0, 0);
        ticks(60); // flying 40 blocks would take it 80 ticks
        assertTrue(drone.distanceTo(player) < 8, "teleported");
        // Perch: an owner standing still gets the small drone on the shoulder.
        int waited = 0;
        while (!drone.isPerched() && waited++ < 40000) ticks(1);
        assertTrue(drone.isPerched());
        // More than one block above the owner's feet.
        assertTrue(drone.getY() > player.getY() + 1, "on the shoulder");
        // Stay: off the shoulder, strolls about its spot and glances at the owner who walks away.
        setMode(drone, CompanionMode.STAY, false);
        assertFalse(drone.isPerched());
        Vec3 anchor = drone.position();
        player.snapTo(58.5, 64, 0.5, 0, 0);
        double farthest = 0;
        boolean looked = false;
        for (int i = 0; i < 400; i++) {
            ticks(1);
            farthest = Math.max(farthest, drone.position().distanceTo(anchor));
            Vec3 to = player.getEyePosition().subtract(drone.getEyePosition());
            // In this yaw convention 0 faces +z. With the owner due east, atan2 gives 0 and the
            // yaw is -90.
            float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90F;
            // A single tick within one degree counts as a look.
            looked |= Math.abs(Mth.wrapDegrees(yaw - drone.getYHeadRot())) < 1;
        }
        // It must drift more than 0.5 but stay within 7 blocks of its spot.
        assertTrue(farthest > 0.5 && farthest < 7, "wandered near its spot: " + farthest);
        assertTrue(looked, "looked at the owner");
        // Sleep: powers down and stays put; follow again wakes it.
        setMode(drone, CompanionMode.SLEEP, false);
        ticks(60); // coasts to a halt
        Vec3 slept = drone.position();
        player.snapTo(70.5, 64, 0.5, 0, 0);
        ticks(100);
        assertTrue(drone.isSleepingCompanion());
        assertTrue(drone.position().distanceTo(slept) < 0.05, "stayed asleep in place");
        setMode(drone, CompanionMode.FOLLOW, false);
        ticks(100);
        assertFalse(drone.isSleepingCompanion());
        assertTrue(drone.distanceTo(player) < 8, "woke and followed");
    }

    @Test
    void b1_lowBatteryFliesHomeToItsBay() {
        player.snapTo(-5.5, 64, 0.5, 0, 0);
        hold(player, "nerocompanion:companion_bay");
        useOn(player, new BlockPos(-10, 63, 0));
        // The bay was placed on the block at y 63, so it stands at y 64.
        BlockPos bay = new BlockPos(-10, 64, 0);
        CompanionEntity drone = deploy("scout_drone", -8, 2);
        UUID id = drone.companionId();
        // Parked in the bay, which becomes its home, then taken out again.
        Services.NETWORK.sendToServer(new Payloads.ParkUnpark(bay, id, true));
        assertTrue(drone.isRemoved(), "parked");
        Services.NETWORK.sendToServer(new Payloads.ParkUnpark(bay, id, false));
        // Unparking spawns a fresh entity, so the old reference is stale and the drone is found
        // again by companion id.
        drone = level.getEntitiesOfClass(CompanionEntity.class, new AABB(bay).inflate(3),
                c -> id.equals(c.companionId())).get(0);
        ticks(1);
        // Scouting drains it; once low it says so and flies back to the bay.
        setMode(drone, CompanionMode.SCOUT, false);
        // Yaw -90 faces +x, the way the scout flies ahead.
        player.snapTo(20.5, 64, 0.5, -90, 0);
        int waited = 0;
        // The test waits up to 12000 ticks for the heading-home message.
        while (host.sent().stream().noneMatch(m -> m.contains("low on battery and heading home")) && waited++ < 12000) {
            ticks(1);
        }
        assertTrue(drone.distanceTo(player) < 20, "was out scouting");
        double closest = Double.MAX_VALUE;
        for (int i = 0; i < 100; i++) {
            ticks(1);
            closest = Math.min(closest, Math.sqrt(bay.distToCenterSqr(drone.position())));
        }
        assertTrue(closest < 1.5, "reached its bay: " + closest);
        for (int i = 0; i < 200; i++) {
            ticks(1);
            // It must stay within 3 blocks (9 squared) of the bay centre on every tick.
            assertTrue(bay.distToCenterSqr(drone.position()) < 9, "stays home while low");
        }
        // Too low for work now; sleep is never refused.
        setMode(drone, CompanionMode.STAY, false);
        // The reply is captured before setMode ticks, so the refusal is immediate.
        assertEquals(List.of("[action bar] The battery is too low."), setMode(drone, CompanionMode.SCOUT, false));
        assertEquals(List.of(), setMode(drone, CompanionMode.SLEEP, false));
        assertEquals(CompanionMode.SLEEP, drone.mode());
    }

    @Test
    void b1_setModeRefusalsAndComeHere() {
        player.snapTo(600.5, 64, 0.5, 0, 0);
        CompanionEntity drone = deploy("personal_drone", 602, 2);
        // A mode the chassis has no part for, and "come here" with anything but follow, are refused.
        assertEquals(List.of("[action bar] Can't do that (Personal Drone)."), setMode(drone, CompanionMode.MINE, false));
        assertEquals(List.of("[action bar] Can't do that (Stay)."), setMode(drone, CompanionMode.STAY, true));
        assertEquals(CompanionMode.FOLLOW, drone.mode());
        // "Come here" calls a staying drone back at once.
        setMode(drone, CompanionMode.STAY, false);
        player.snapTo(630.5, 64, 0.5, 0, 0);
        ticks(40);
        assertTrue(drone.distanceTo(player) > 20, "stayed");
        setMode(drone, CompanionMode.FOLLOW, true);
        // With come-here it is within 5 blocks after the single tick setMode runs.
        assertTrue(drone.distanceTo(player) < 5, "came here");
        assertEquals(CompanionMode.FOLLOW, drone.mode());
    }

    // ---- B2 ----

    @Test
    void b2_guardStrikesAHostile() {
        player.snapTo(100.5, 64, 0.5, 0, 0);
        CompanionEntity bot = deploy("combat_bot", 102, 0);
        setMode(bot, CompanionMode.GUARD, false);
        Raider enemy = spawn(raider, 108.5, 6.5);
        long before = bot.energy().stored();
        int waited = 0;
        while (enemy.isAlive() && waited++ < 300) ticks(1);
        assertFalse(enemy.isAlive(), "struck down");
        assertTrue(bot.distanceTo(enemy) < 2, "went to it");
        // Five hits at 150 FE each make at least 750 FE.
        assertTrue(before - bot.energy().stored() >= 5 * 150, "paid for five hits");
    }

    @Test
    void b2_guardPicksOnlyFairTargets() {
        player.snapTo(700.5, 64, 0.5, 0, 0);
        CompanionEntity bot = deploy("combat_bot", 702, 0);
        Raider near = spawn(raider, 706.5, 4.5);
        Grazer sheep = spawn(grazer, 703.5, -3.5);
        // Following is not guarding.
        ticks(100);
        // 20 is full health, so it was untouched.
        assertEquals(20F, near.getHealth());
        // Guarding: the hostile goes, the harmless mob is left alone.
        setMode(bot, CompanionMode.GUARD, false);
        ticks(200);
        assertFalse(near.isAlive());
        assertEquals(20F, sheep.getHealth());
        // A hostile out past the guard radius is left until it goes for the owner.
        Raider far = spawn(raider, player.getX() + 16, player.getZ());
        ticks(100);
        assertEquals(20F, far.getHealth());
        far.setTarget(player);
        ticks(200);
        assertFalse(far.isAlive(), "an aggressor is fair game");
        // Staying: it guards its post while the owner is away.
        setMode(bot, CompanionMode.STAY, false);
        Vec3 post = bot.position();
        // 40 blocks from the post.
        player.snapTo(post.x + 40, 64, post.z, 0, 0);
        Raider intruder = spawn(raider, post.x + 5, post.z + 5);
        ticks(200);
        assertFalse(intruder.isAlive(), "the post was guarded");
    }

    // ---- B3 ----

    @Test
    void b3_areaMiningFromTheRemote() {
        player.snapTo(200.5, 64, 0.5, 0, 0);
        hold(player, "minecraft:chest");
        useOn(player, new BlockPos(198, 63, 0));
        BlockPos chest = new BlockPos(198, 64, 0);
        CompanionEntity miner = deploy("mining_bot", 201, 2);
        // Ten blocks to clear, nine of them different: the nine-slot hold fills before the last.
        Block[] kinds = {Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.COAL_ORE, Blocks.IRON_ORE,
                Blocks.MAGMA_BLOCK, Blocks.POLISHED_BLACKSTONE, Blocks.POLISHED_BLACKSTONE_BRICKS,
                Blocks.POLISHED_DEEPSLATE, Blocks.STONE};
        for (int i = 0; i < kinds.length; i++) {
            // Index i goes to x 204 + i % 5 and z 2 + i / 5. That is x 204 to 208 over z 2 and 3,
            // a 5x1x2 box.
            level.setBlockAndUpdate(new BlockPos(204 + i % 5, 64, 2 + i / 5), kinds[i].defaultBlockState());
        }
        hold(player, "nerocompanion:remote");
        // A container hit with the remote binds it. The two sneak-uses after it set the corners.
        assertEquals(List.of("[action bar] Mining Bot will deliver to this container."), sneakUse(chest));
        sneakUse(new BlockPos(204, 64, 2));
        // Corners (204, 64, 2) and (208, 64, 3) make 5x1x2.
        assertEquals(List.of("[action bar] Mining Bot will mine 5x1x2 (at most 9 per side)."),
                sneakUse(new BlockPos(208, 64, 3)));
        assertEquals(CompanionMode.MINE, miner.mode());
        int waited = 0;
        while (miner.mode() == CompanionMode.MINE && waited++ < 2400) ticks(1);
        assertTrue(host.sent().contains("[action bar] Mining Bot finished mining: 10 blocks mined, 0 skipped."));
        assertEquals(CompanionMode.FOLLOW, miner.mode(), "back to following");
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(level.getBlockState(new BlockPos(204 + i % 5, 64, 2 + i / 5)).isAir());
        }
        // The full hold was unloaded into the bound chest; the last block is still aboard.
        Container box = (Container) level.getBlockEntity(chest);
        // Slots 0 to 8 hold the first nine kinds in mined order.
        for (int i = 0; i < 9; i++) {
            assertEquals(kinds[i].asItem(), box.getItem(i).getItem());
        }
        assertEquals(1, count(miner.cargo(), Items.STONE));
    }

    @Test
    void b3_remotePicksTheFocusedOrNearestOwnBot() {
        player.snapTo(800.5, 64, 0.5, 0, 0);
        hold(player, "nerocompanion:remote");
        // No miner is deployed yet.
        assertEquals(List.of("[action bar] No Mining Bot of yours nearby."), sneakUse(new BlockPos(806, 63, 0)));
        // Nearest to the corner: someone else's miner, then the owner's carry bot, then the owner's two miners.
        ServerPlayer other = secondPlayer();
        other.snapTo(809.5, 64, 3.5, 0, 0);
        player.snapTo(805.5, 64, -2.5, 0, 0);
        CompanionEntity theirs = deploy(other, "mining_bot", 807, 1);
        CompanionEntity carrier = deploy(player, "carry_bot", 807, -1);
        CompanionEntity nearMiner = deploy(player, "mining_bot", 804, 0);
        CompanionEntity farMiner = deploy(player, "mining_bot", 798, 0);
        setMode(carrier, CompanionMode.CARRY, false);
        setMode(nearMiner, CompanionMode.STAY, false);
        setMode(farMiner, CompanionMode.STAY, false);
        hold(player, "nerocompanion:remote");
        sneakUse(new BlockPos(806, 63, 0));
        // The same block as both corners makes 1x1x1.
        assertEquals(List.of("[action bar] Mining Bot will mine 1x1x1 (at most 9 per side)."),
                sneakUse(new BlockPos(806, 63, 0)));
        assertEquals(CompanionMode.MINE, nearMiner.mode(), "the nearest own miner");
        assertEquals(CompanionMode.STAY, farMiner.mode());
        assertEquals(CompanionMode.FOLLOW, theirs.mode());
        // Its drops go straight to the carry bot beside it.
        ticks(200);
        assertTrue(level.getBlockState(new BlockPos(806, 63, 0)).isAir());
        assertEquals(1, count(carrier.cargo(), Items.GRASS_BLOCK));
        // A null item counts stacks of any item.
        assertEquals(0, count(nearMiner.cargo(), null));
        // Right-clicking a bot focuses it, even when it is farther; an oversized box is trimmed.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.interactOn(farMiner, InteractionHand.MAIN_HAND);
        hold(player, "nerocompanion:remote");
        sneakUse(new BlockPos(806, 63, 4));
        // x 806 to 820 is 15 wide, trimmed to 9.
        assertEquals(List.of("[action bar] Mining Bot will mine 9x1x1 (trimmed to at most 9 per side)."),
                sneakUse(new BlockPos(820, 63, 4)));
        assertEquals(CompanionMode.MINE, farMiner.mode(), "the focused miner");
    }

    @Test
    void b3_miningSkipsWhatItMustNotBreak() {
        player.snapTo(1200.5, 64, 0.5, 0, 0);
        CompanionEntity miner = deploy("mining_bot", 1201, 2);
        // Bedrock (unmineable) and a chest (a block entity) are skipped, the stone is mined.
        level.setBlockAndUpdate(new BlockPos(1204, 64, 0), Blocks.BEDROCK.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(1204, 64, 1), Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(1204, 64, 2), Blocks.STONE.defaultBlockState());
        mine(new BlockPos(1204, 64, 0), new BlockPos(1204, 64, 2));
        assertTrue(host.sent().contains("[action bar] Mining Bot finished mining: 1 blocks mined, 2 skipped."));
        assertTrue(level.getBlockState(new BlockPos(1204, 64, 2)).isAir());
        assertTrue(level.getBlockState(new BlockPos(1204, 64, 0)).is(Blocks.BEDROCK));
        assertTrue(level.getBlockState(new BlockPos(1204, 64, 1)).is(Blocks.CHEST));
        // With the ore filter chip it takes only the ore.
        hold(player, "nerocompanion:ore_filter_chip");
        player.interactOn(miner, InteractionHand.MAIN_HAND);
        level.setBlockAndUpdate(new BlockPos(1206, 64, 0), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(1206, 64, 1), Blocks.COAL_ORE.defaultBlockState());
        mine(new BlockPos(1206, 64, 0), new BlockPos(1206, 64, 1));
        assertTrue(host.sent().contains("[action bar] Mining Bot finished mining: 1 blocks mined, 1 skipped."));
        assertTrue(level.getBlockState(new BlockPos(1206, 64, 0)).is(Blocks.STONE));
        assertTrue(level.getBlockState(new BlockPos(1206, 64, 1)).isAir());
    }

    // ---- B4 ----

    @Test
    void b4_carryHaulsToTheChestOrTheOwner() {
        player.snapTo(300.5, 64, 0.5, 0, 0);
        hold(player, "minecraft:chest");
        useOn(player, new BlockPos(296, 63, 0));
        BlockPos chest = new BlockPos(296, 64, 0);
        CompanionEntity carrier = deploy("carry_bot", 302, 2);
        setMode(carrier, CompanionMode.CARRY, false);
        // Thrown items are swept into the cargo.
        throwItems(player, "minecraft:dirt", 16);
        throwItems(player, "minecraft:coal_ore", 5);
        player.snapTo(303.5, 64, 0.5, 0, 0);
        ticks(100);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(chest).inflate(16), e -> true).isEmpty());
        assertEquals(21, count(carrier.cargo(), null));
        // Bound to the chest from the remote; using it again asks for a deposit.
        hold(player, "nerocompanion:remote");
        assertEquals(List.of("[action bar] Carry Bot will deliver to this container."), sneakUse(chest));
        // Using the already bound chest again asks for a deposit.
        assertEquals(List.of("[action bar] Carry Bot will empty its cargo here."), sneakUse(chest));
        ticks(60);
        Container box = (Container) level.getBlockEntity(chest);
        assertEquals(16, count(box, Items.DIRT));
        assertEquals(5, count(box, Items.COAL_ORE));
        assertEquals(0, count(carrier.cargo(), null));
        // With the chest full, the load is handed to the owner instead.
        for (int slot = 0; slot < box.getContainerSize(); slot++) {
            box.setItem(slot, new ItemStack(Items.BEDROCK, 64));
        }
        throwItems(player, "minecraft:iron_ore", 7);
        player.snapTo(306.5, 64, 4.5, 0, 0);
        ticks(100);
        assertEquals(7, count(carrier.cargo(), null));
        hold(player, "nerocompanion:remote");
        sneakUse(chest);
        ticks(60);
        assertTrue(host.sent().contains("[action bar] Carry Bot: the container is full."));
        assertEquals(0, count(carrier.cargo(), null));
        assertEquals(7, count(player.getInventory(), Items.IRON_ORE));
    }

    @Test
    void b4_carryTakesOnlyTheOwnersThings() {
        player.snapTo(900.5, 64, 0.5, 0, 0);
        hold(player, "minecraft:chest");
        useOn(player, new BlockPos(896, 63, 0));
        hold(player, "nerocompanion:remote");
        assertEquals(List.of("[action bar] No Carry Bot or Mining Bot of yours nearby."),
                sneakUse(new BlockPos(896, 64, 0)));
        CompanionEntity carrier = deploy("carry_bot", 902, 2);
        setMode(carrier, CompanionMode.CARRY, false);
        // Another player's throw is theirs; the owner's own beside a stranger is left as well, though it lies
        // nearest: the robot takes the next one.
        ServerPlayer other = secondPlayer();
        other.snapTo(905.5, 64, 5.5, 0, 0);
        throwItems(other, "minecraft:dirt", 3);
        other.snapTo(899.5, 64, 7.2, 0, 0);
        player.snapTo(899.5, 64, 5.5, 0, 0);
        throwItems(player, "minecraft:coal_ore", 2);
        player.snapTo(902.5, 64, -3.5, 0, 0);
        throwItems(player, "minecraft:iron_ore", 4);
        player.snapTo(903.5, 64, 2.5, 0, 0);
        ticks(100);
        assertEquals(4, count(carrier.cargo(), Items.IRON_ORE));
        assertEquals(0, count(carrier.cargo(), Items.DIRT));
        assertEquals(0, count(carrier.cargo(), Items.COAL_ORE));
        assertEquals(2, level.getEntitiesOfClass(ItemEntity.class, new AABB(carrier.blockPosition()).inflate(8),
                e -> true).size(), "both left lying");
        other.snapTo(960.5, 64, 0.5, 0, 0);
    }

    // ---- B5 ----

    @Test
    void b5_repairMendsTheOwnersGear() {
        player.snapTo(400.5, 64, 0.5, 0, 0);
        CompanionEntity mechanic = deploy("repair_bot", 402, 2);
        setMode(mechanic, CompanionMode.REPAIR, false);
        hold(player, "minecraft:iron_pickaxe");
        ItemStack pick = player.getMainHandItem();
        // At 2 FE a point, 200 points cost at least 400 FE.
        pick.setDamageValue(200);
        long before = mechanic.energy().stored();
        ticks(120);
        assertEquals(0, pick.getDamageValue());
        assertTrue(before - mechanic.energy().stored() >= 200 * 2, "two FE a point");
    }

    @Test
    void b5_repairTakesTheWorstFirstAndOnlyInRepairMode() {
        player.snapTo(1000.5, 64, 0.5, 0, 0);
        CompanionEntity mechanic = deploy("repair_bot", 1002, 2);
        hold(player, "minecraft:iron_pickaxe");
        ItemStack pick = player.getMainHandItem();
        pick.setDamageValue(100);
        // The shovel goes into another slot; the pickaxe stays in the inventory with less damage
        // (100 against 150).
        hold(player, "minecraft:iron_shovel");
        ItemStack shovel = player.getMainHandItem();
        shovel.setDamageValue(150);
        ticks(100);
        assertEquals(100, pick.getDamageValue(), "following is not repairing");
        setMode(mechanic, CompanionMode.REPAIR, false);
        ticks(60);
        // After 60 ticks the pickaxe is unchanged, because the shovel is worse off and goes first.
        assertEquals(100, pick.getDamageValue(), "the shovel is worse off");
        assertTrue(shovel.getDamageValue() < 150);
        ticks(200);
        assertEquals(0, shovel.getDamageValue());
        assertEquals(0, pick.getDamageValue());
    }

    // ---- B6 ----

    @Test
    void b6_scoutAheadMarksAndWarns() {
        List<Payloads.ScoutMarks> batches = new CopyOnWriteArrayList<>();
        List<String> chirps = new CopyOnWriteArrayList<>();
        ClientHooks.onScoutMarks(batches::add);
        ClientHooks.onChatter(c -> chirps.add(c.key()));
        // Yaw -90 faces +x.
        face(500.5, -90);
        CompanionEntity drone = deploy("scout_drone", 501, 2);
        // The ore sits below the surface, 11 blocks ahead.
        level.setBlockAndUpdate(new BlockPos(512, 61, 1), Blocks.COAL_ORE.defaultBlockState());
        spawn(raider, 514.5, 3.5);
        setMode(drone, CompanionMode.SCOUT, false);
        ticks(100);
        assertTrue(drone.getX() > 505, "flew ahead along the owner's gaze");
        // The most recent sweep.
        List<Payloads.Mark> marks = batches.get(batches.size() - 1).marks();
        assertTrue(marks.contains(new Payloads.Mark(new BlockPos(512, 61, 1), 0)), "ore marked: " + marks);
        // The raider at (514.5, 3.5) stands in block (514, 64, 3).
        assertTrue(marks.contains(new Payloads.Mark(new BlockPos(514, 64, 3), 1)), "hostile marked: " + marks);
        // A hostile creeping up behind the owner sets off the drone's alert.
        assertFalse(chirps.contains("chatter.nerocompanion.scout.danger"));
        // x 495.5 is behind an owner at 500.5 facing +x.
        spawn(raider, 495.5, 0.5);
        ticks(10);
        assertTrue(chirps.contains("chatter.nerocompanion.scout.danger"));
        assertTrue(ScoutClient.flashing(drone.getId()));
        // With the ore filter chip only ores are marked.
        hold(player, "nerocompanion:ore_filter_chip");
        player.interactOn(drone, InteractionHand.MAIN_HAND);
        ticks(100); // a fresh sweep
        marks = batches.get(batches.size() - 1).marks();
        assertEquals(List.of(new Payloads.Mark(new BlockPos(512, 61, 1), 0)), marks);
    }

    @Test
    void b6_dangerAlertOnlyForThreatsBehindAndOncePerThreat() {
        List<String> chirps = new CopyOnWriteArrayList<>();
        ClientHooks.onChatter(c -> {
            if (c.key().equals("chatter.nerocompanion.scout.danger")) chirps.add(c.key());
        });
        face(1100.5, -90);
        CompanionEntity drone = deploy("scout_drone", 1101, 2);
        setMode(drone, CompanionMode.STAY, false);
        Raider ahead = spawn(raider, 1105.5, 0.5);
        ticks(100);
        assertEquals(0, chirps.size(), "in view is no surprise");
        Raider behind = spawn(raider, 1096.5, 0.5);
        ticks(100);
        // One alert only, though the threat stays behind the owner for 100 ticks.
        assertEquals(1, chirps.size(), "one alert while it stays");
        // Creative owners and owners who muted chatter get no alert.
        behind.discard();
        host.command("/gamemode creative");
        Raider sneaky = spawn(raider, 1096.5, 2.5);
        // Neither the creative owner nor the muted one may be alerted about this raider.
        ticks(100);
        host.command("/gamemode survival");
        host.command("/nscomp privacy chatter off");
        ticks(100);
        assertEquals(1, chirps.size());
        host.command("/nscomp privacy chatter on");
        sneaky.discard();
        spawn(raider, 1096.5, -1.5);
        ticks(100);
        // A new raider behind the owner, once chatter is back on, brings a second alert.
        assertEquals(2, chirps.size());
        ahead.discard();
    }

    // ---- helpers ----

    private static <T extends PathfinderMob> EntityType<T> mobType(String name, EntityType.EntityFactory<T> factory,
                                                                MobCategory category) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("behaviourtest", name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.of(factory, category).sized(0.6F, 1.9F).build(key));
    }

    private static <T extends PathfinderMob> T spawn(EntityType<T> type, double x, double z) {
        T mob = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        // y 64 stands on the ground at y 63.
        mob.snapTo(x, 64, z, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    private static ServerPlayer secondPlayer() {
        // The server runs across tests, so "Other" is reused if already joined.
        ServerPlayer other = host.server().getPlayerList().getPlayerByName("Other");
        if (other == null) {
            other = new ServerPlayer(host.server(), level,
                    UUID.nameUUIDFromBytes("OfflinePlayer:Other".getBytes(StandardCharsets.UTF_8)), "Other");
            host.server().getPlayerList().placeNewPlayer(other);
        }
        return other;
    }

    private static CompanionEntity deploy(String type, int x, int z) {
        return deploy(player, type, x, z);
    }

    /** {@code who} uses a spawn egg from {@code /give} on the ground at {@code x, z}. */
    private static CompanionEntity deploy(ServerPlayer who, String type, int x, int z) {
        hold(who, "nerocompanion:" + type + "_spawn_egg");
        BlockPos on = new BlockPos(x, 63, z);
        useOn(who, on);
        List<CompanionEntity> found = level.getEntitiesOfClass(CompanionEntity.class, new AABB(on).inflate(2),
                c -> c.isOwnedBy(who) && c.tickCount == 0);
        assertEquals(1, found.size(), "deployed");
        ticks(1);
        return found.get(0);
    }

    /** Gives {@code who} the item and selects its hotbar slot. */
    private static void hold(ServerPlayer who, String item) {
        // /give needs operator level. The item must land in the hotbar, or the test fails.
        host.command("/give " + who.getName().getString() + " " + item);
        Inventory inventory = who.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            if (BuiltInRegistries.ITEM.getKey(inventory.getItem(slot).getItem()).toString().equals(item)) {
                inventory.setSelectedSlot(slot);
                return;
            }
        }
        fail("no " + item + " in the hotbar");
    }

    /** {@code who} right-clicks the top of {@code pos} with the held item. */
    private static void useOn(ServerPlayer who, BlockPos pos) {
        who.gameMode.useItemOn(who, level, who.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Sneak-uses the held item (the remote) on {@code pos}; returns what the player was told. */
    private static List<String> sneakUse(BlockPos pos) {
        int from = host.sent().size();
        player.setShiftKeyDown(true);
        useOn(player, pos);
        player.setShiftKeyDown(false);
        // host.sent() is a copy, so this slice holds only what the two uses sent.
        return host.sent().subList(from, host.sent().size());
    }

    /** Sneak-uses a remote on both corners and waits for the (only) miner to finish. */
    private static void mine(BlockPos first, BlockPos second) {
        hold(player, "nerocompanion:remote");
        sneakUse(first);
        sneakUse(second);
        int waited = 0;
        // The test waits while any miner within 32 blocks of the first corner is still mining, up
        // to 1200 ticks.
        while (level.getEntitiesOfClass(CompanionEntity.class, new AABB(first).inflate(32),
                c -> c.mode() == CompanionMode.MINE).size() > 0 && waited++ < 1200) {
            ticks(1);
        }
    }

    /** Sends the SetMode payload from the client; returns what the player was told. */
    private static List<String> setMode(CompanionEntity c, CompanionMode mode, boolean comeHere) {
        int from = host.sent().size();
        Services.NETWORK.sendToServer(new Payloads.SetMode(c.companionId(), mode, comeHere));
        // Taken before the tick, so only replies sent while the payload is handled are returned.
        List<String> told = host.sent().subList(from, host.sent().size());
        ticks(1);
        return told;
    }

    /** The owner sneak-uses it with an empty hand: back into a capsule. */
    private static void recall(CompanionEntity c) {
        ServerPlayer owner = c.owner();
        // The hand must be empty for a recall. Whatever it held is replaced, not kept.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setShiftKeyDown(true);
        owner.interactOn(c, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
    }

    /** {@code who} is given the items and throws them (they land at the thrower's feet). */
    private static void throwItems(ServerPlayer who, String item, int count) {
        hold(who, item);
        // hold gave one already, so count - 1 more. For 16 that is 1 + 15, all taken from the
        // selected slot.
        host.command("/give " + who.getName().getString() + " " + item + " " + (count - 1));
        Inventory inventory = who.getInventory();
        who.drop(inventory.removeItem(inventory.getSelectedSlot(), count), false);
    }

    /** Puts the player at {@code x} looking along {@code yaw}. */
    private static void face(double x, float yaw) {
        player.snapTo(x, 64, 0.5, yaw, 0);
        // The head yaw is set on its own, beside the yaw snapTo sets.
        player.setYHeadRot(yaw);
    }

    /** Items of {@code item} (of any item when null) in {@code container}. */
    private static int count(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            // A null item counts every stack.
            total += item == null || stack.is(item) ? stack.getCount() : 0;
        }
        return total;
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            host.server().tickServer();
        }
    }
}
