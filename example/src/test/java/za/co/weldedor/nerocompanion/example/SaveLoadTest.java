/*
 * Drives a NeoForge host and its in-process player through three tests that the OrderAnnotation
 * orderer runs in a fixed order. The first saves a companion and loads it back as if its chunk had
 * reloaded. The second loads a record carrying an unknown schema number. The third checks that the
 * mod's stored data lasts through a full server restart. Helpers act as the player (hold, useOn,
 * deploy, interact), advance server ticks, and slice the chat lines gathered in sent. The restart
 * replaces the static server, level and player, so anything that runs after it sees only the new
 * ones.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;

/** B12: a companion saved and loaded back, and the saved-data stores across a server restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveLoadTest {
    /**
     * Shared by every test, and reopened by restart so the new server reads what the old one
     * wrote.
     */
    @TempDir static Path world;
    /**
     * Reassigned by restart, together with level and player.
     */
    static MinecraftServer server;
    static ServerPlayer player;
    static ServerLevel level;
    /**
     * Only ever grows: the host sink and restart's packet listener append to it, and command and
     * sentDuring take the slice from a remembered size to the end.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        // Every line the host reports goes into sent.
        Host host = Host.start(Host.Loader.NEOFORGE, true, world, List.of(), sent::add);
        server = host.server();
        player = host.player();
        level = player.level();
    }

    /** Takes {@code item} in hand, switching to a free slot so what the hand held stays in the inventory. */
    static ItemStack hold(String item) {
        // An empty id gives an empty stack, which callers use to act with a bare hand.
        ItemStack stack = item.isEmpty() ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)));
        // Stops as soon as the selected slot is empty, else selects the first empty hotbar slot.
        // For example, with slot 0 holding an egg and slot 1 empty, it selects slot 1. If all nine
        // hotbar slots are full, the selected stack gets overwritten.
        for (int slot = 0; slot < 9 && !player.getMainHandItem().isEmpty(); slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) player.getInventory().setSelectedSlot(slot);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    static void useOn(String item, BlockPos pos) {
        // The hit is on the UP face of pos, so a block item is placed at pos.above(). Callers
        // therefore pass pad.below() to put a block at pad.
        player.gameMode.useItemOn(player, level, hold(item), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static List<CompanionEntity> companions() {
        // A fixed box, ±500 across and from y -64 to 320, that covers every position these tests
        // use.
        return level.getEntitiesOfClass(CompanionEntity.class, new AABB(-500, -64, -500, 500, 320, 500), e -> true);
    }

    /** Uses {@code item} (an egg or a capsule) on the ground at (x, z); the companion it deployed. */
    static CompanionEntity deploy(String item, int x, int z) {
        return deploy(hold(item), x, z);
    }

    /**
     * Takes the stack directly, so capsules that removeAllItems has already taken out of the
     * inventory can still be deployed.
     */
    static CompanionEntity deploy(ItemStack held, int x, int z) {
        List<CompanionEntity> before = companions();
        // y 63 is the ground's top block; its top face is hit, so the companion appears above it.
        BlockPos ground = new BlockPos(x, 63, z);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // The first companion not present before the use. If there is none, the failure message
        // carries every chat line, so any refusal text shows up.
        return companions().stream().filter(c -> !before.contains(c)).findFirst().orElseThrow(() -> new AssertionError(sent.toString()));
    }

    static void interact(CompanionEntity c, String item) {
        hold(item);
        player.interactOn(c, InteractionHand.MAIN_HAND);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }

    /**
     * Checks before each tick and once more at the end. It returns true as soon as done holds, or
     * false after max ticks without it.
     */
    static boolean tickUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) tick(1);
        return done.getAsBoolean();
    }

    static void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        Services.NETWORK.sendToServer(payload);
        // One tick so the server handles the payload before the caller asserts anything.
        tick(1);
    }

    static List<String> command(String line) {
        int from = sent.size();
        // Runs as the player; the returned list holds only the lines that arrived while the
        // command ran.
        server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), line);
        return List.copyOf(sent.subList(from, sent.size()));
    }

    static int count(String item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // Sums across all inventory slots, so split stacks add up, for example 3 + 4 gives 7.
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item)) n += stack.getCount();
        }
        return n;
    }

    static long lights() {
        return level.placedBlocks().values().stream().filter(state -> state.is(Blocks.LIGHT)).count();
    }

    static CompoundTag save(Entity entity) {
        // saveWithoutId writes the entity's data without its type id, and buildResult returns it
        // as a compound.
        TagValueOutput out = TagValueOutput.create();
        entity.saveWithoutId(out);
        return out.buildResult();
    }

    /** The chunk unloads with the companion in it, and loads again. */
    static CompanionEntity unloadAndReload(CompanionEntity c, java.util.function.UnaryOperator<CompoundTag> onDisk) {
        // The record is saved from the live entity before removal, and onDisk may edit it in
        // between; pass the identity to get a plain reload.
        CompoundTag saved = onDisk.apply(save(c));
        // The old entity is removed first, so the copy with the same UUID goes into an emptied
        // level.
        c.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // Created with the LOAD reason, then filled from the saved tag before it is added.
        CompanionEntity back = (CompanionEntity) c.getType().create(level, EntitySpawnReason.LOAD);
        back.load(TagValueInput.create(saved));
        level.addFreshEntity(back);
        return back;
    }

    /** The server stops; a new one starts on the same world folder and the player joins again with the
     *  inventory their player data kept. */
    static void restart() {
        // Stacks are encoded before the old server stops. They are added back into free slots
        // after joining, so slot positions are not kept.
        List<Tag> inventory = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) inventory.add(ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow());
        }
        server.stopServer();
        server = new MinecraftServer(world);
        level = server.overworld();
        // Same UUID as before, so data keyed to the player is found again.
        ServerPlayer again = new ServerPlayer(server, level, player.getUUID(), Host.PLAYER_NAME);
        // Level 4 lets command() keep running the /nscomp commands as before.
        again.setPermissionLevel(4);
        again.snapTo(player.getX(), 64, player.getZ(), 0F, 0F);
        // Forwards system chat into sent with the same action-bar prefix the host uses, so
        // messages from before and after the restart compare alike.
        again.connection.addListener(packet -> {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                sent.add((chat.overlay() ? "[action bar] " : "") + chat.content().getString());
            }
        });
        server.getPlayerList().placeNewPlayer(again);
        player = again;
        inventory.forEach(tag -> player.getInventory().add(ItemStack.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow()));
    }

    @Test
    @Order(1)
    void b12_companionComesBackWholeAfterItsChunkReloads() {
        player.snapTo(0.5, 64, 0.5, 0F, 0F);
        CompanionEntity drone = deploy("nerocompanion:personal_drone_spawn_egg", 2, 2);
        interact(drone, "nerocompanion:lamp_chip");
        interact(drone, "");
        send(new Payloads.Rename(drone.companionId(), "Bolt"));
        send(new Payloads.SetMode(drone.companionId(), CompanionMode.STAY, false));
        // The lamp chip is lit once exactly one light block has been placed.
        assertTrue(tickUntil(100, () -> lights() == 1));
        // Read with no tick between it and the save, so the reloaded value has to match it
        // exactly.
        long energy = drone.energy().stored();

        CompanionEntity back = unloadAndReload(drone, saved -> saved);
        // Removing the drone must also take away its light.
        assertEquals(0, lights(), "the unloaded drone left no light behind");
        assertEquals(drone.getUUID(), back.getUUID());
        assertEquals(drone.companionId(), back.companionId());
        assertTrue(back.isOwnedBy(player));
        assertEquals(Optional.of("Bolt"), back.companionName());
        assertEquals(CompanionMode.STAY, back.mode());
        assertEquals(energy, back.energy().stored());
        assertEquals(5, back.bondPoints());
        assertEquals(List.of(new ChipStack(Identifier.parse("nerocompanion:lamp"), 1)), back.chips());
        assertTrue(tickUntil(100, () -> lights() == 1), "its lamp is lit again");
        assertFalse(back.isInert());
        // Sneak plus an empty hand recalls the drone so it doesn't stay out; the capsule it leaves
        // is cleared when the third test empties the inventory.
        player.setShiftKeyDown(true);
        interact(back, "");
        player.setShiftKeyDown(false);
    }

    @Test
    @Order(2)
    void b12_aRecordFromANewerVersionIsKeptAsleepAndSavedBackUnchanged() {
        player.snapTo(40.5, 64, 0.5, 0F, 0F);
        CompanionEntity bot = deploy("nerocompanion:repair_bot_spawn_egg", 42, 2);
        tick(20);
        CompanionEntity back = unloadAndReload(bot, saved -> {
            // Raises the stored record's schema number to 99 before loading, which makes it
            // unreadable.
            saved.getCompound(CompanionEntity.RECORD_KEY).orElseThrow().putInt("schema", 99);
            return saved;
        });
        // Copied so that later saves cannot change the tag this is compared against.
        CompoundTag unreadable = save(back).getCompound(CompanionEntity.RECORD_KEY).orElseThrow().copy();
        // Forty ticks show that it stays inert rather than waking up.
        tick(40);
        assertTrue(back.isInert());
        assertTrue(back.isSleepingCompanion());
        assertEquals(99, unreadable.getIntOr("schema", 0));
        assertEquals(unreadable, save(back).getCompound(CompanionEntity.RECORD_KEY).orElseThrow(),
                "written back verbatim, not as defaults");
        // Uses the old entity's companion id, which the reloaded sleeper shares; the refusal is
        // the last line received.
        send(new Payloads.SetMode(bot.companionId(), CompanionMode.FOLLOW, false));
        assertEquals("[action bar] That companion is not here right now.", sent.get(sent.size() - 1));
    }

    @Test
    @Order(3)
    void b12_savedDataStoresSurviveAServerRestart() {
        player.snapTo(100.5, 64, 0.5, 0F, 0F);
        // Empties the inventory so the capsule count starts at zero, whatever earlier tests left
        // behind.
        player.getInventory().removeAllItems();
        // Turned off here and checked after the restart.
        command("/nscomp privacy chatter off");
        // incubators: a pad hatches a scrapling at home there, then holds a second egg
        BlockPos pad = new BlockPos(100, 64, 4);
        useOn("nerocompanion:charging_pad", pad.below());
        useOn("nerocompanion:scrap_egg", pad);
        List<CompanionEntity> before = companions();
        // Hatching can take thousands of ticks, so the wait allows up to 7000.
        assertTrue(tickUntil(7000, () -> companions().size() > before.size()), "hatched");
        CompanionEntity pet = companions().stream().filter(c -> !before.contains(c)).findFirst().orElseThrow();
        useOn("nerocompanion:scrap_egg", pad);
        // Gives the second egg time to make visible progress before its message is read.
        tick(600);
        // salvage hold: a carry bot gathers what its owner dropped on dying
        CompanionEntity carry = deploy("nerocompanion:carry_bot_spawn_egg", 103, 0);
        tick(40);
        // the crank's last press, late in this world's time
        BlockPos crank = new BlockPos(102, 64, -2);
        useOn("nerocompanion:hand_crank_charger", crank.below());
        useOn("", crank);
        player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:coal_ore")), 7));
        // Damage far above full health kills the player, which drops the seven coal ore for the
        // carry bot.
        player.hurtServer(level, player.damageSources().generic(), 1000F);
        // Done once no coal ore item entity remains within 30 blocks of the carry bot.
        assertTrue(tickUntil(600, () -> level.getEntitiesOfClass(ItemEntity.class, carry.getBoundingBox().inflate(30),
                e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath().equals("coal_ore")).isEmpty()));
        player.setHealth(player.getMaxHealth()); // respawned
        // capsule vault: both go into capsules; recovery ledger: a drone is lost
        player.setShiftKeyDown(true);
        interact(pet, "");
        player.setShiftKeyDown(false);
        send(new Payloads.Recall(carry.companionId()));
        CompanionEntity lost = deploy("nerocompanion:personal_drone_spawn_egg", 98, 0);
        tick(40);
        lost.hurtServer(level, lost.damageSources().generic(), 1000F);
        tick(40);
        // One capsule for the pet and one for the recalled carry bot; the lost drone gives none
        // yet.
        assertEquals(2, count("nerocompanion:capsule"));
        String progress = sentDuring(() -> useOn("", pad)).get(0);
        // The leading digit 1-9 demands a nonzero percent: "Incubating: 37%." matches,
        // "Incubating: 0%." does not.
        assertTrue(progress.matches("\\[action bar\\] Incubating: [1-9]\\d*%\\. Use again to take the egg back\\."), progress);

        restart();

        assertTrue(command("/nscomp privacy").contains("Chatter: off"));
        useOn("nerocompanion:charging_pad", pad.below()); // the host keeps no blocks over a restart: placed again
        // No tick runs between placing the pad and using it, so the message must be identical,
        // percent included.
        assertEquals(List.of(progress), sentDuring(() -> useOn("", pad)), "the egg kept its progress");
        List<String> recovered = command("/nscomp recover");
        // Recovery adds the lost drone's capsule to the two already held.
        assertEquals(3, count("nerocompanion:capsule"), "the lost drone came back in a capsule: " + recovered);

        List<CompanionEntity> deployed = new ArrayList<>();
        for (ItemStack capsule : player.getInventory().removeAllItems()) {
            // deployed.size() is read before each add, so the capsules land at x 100, 102 and 104.
            deployed.add(deploy(capsule, 100 + 2 * deployed.size(), -4));
        }
        assertEquals(3, deployed.size());
        useOn("nerocompanion:hand_crank_charger", crank.below());
        // Summed across all three companions, because any of them may take the crank's charge.
        long stored = deployed.stream().mapToLong(c -> c.energy().stored()).sum();
        useOn("", crank);
        // The press made before the restart must not stop this one from charging.
        assertTrue(deployed.stream().mapToLong(c -> c.energy().stored()).sum() > stored, "a new world's first press");
        // The entities are new, so the pet is found by its companion id, which the capsule kept.
        CompanionEntity petAgain = deployed.stream().filter(c -> c.companionId().equals(pet.companionId())).findFirst().orElseThrow();
        assertEquals(Optional.of(HomePos.of(level, pad)), petAgain.home(), "the vault kept its home");
        CompanionEntity carryAgain = deployed.stream().filter(c -> c.companionId().equals(carry.companionId())).findFirst().orElseThrow();
        assertEquals(List.of("[action bar] Carry Bot gave your things back."), sentDuring(() -> interact(carryAgain, "")));
        // All seven coal ore come back through the carry bot, even across the restart.
        assertEquals(7, count("minecraft:coal_ore"));
    }

    static List<String> sentDuring(Runnable action) {
        // Takes the same slice as command, but around any action.
        int from = sent.size();
        action.run();
        return List.copyOf(sent.subList(from, sent.size()));
    }
}
