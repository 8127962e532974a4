package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocompanion.client.screen.CompanionScreen;
import za.co.weldedor.nerocompanion.client.screen.RemoteRadialScreen;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;

/**
 * The item jobs that go through the client: the remote's tap and radial (I3), and a bay broken with a companion
 * parked from its screen (I7). Started on Forge with the in-process client; the GUI is 480x270 and the mouse's
 * primary button is 1.
 */
class ItemClientTest {
    @TempDir static Path world;
    static Host host;
    static ServerPlayer player;
    static ServerLevel level;
    static Minecraft mc;

    // Panel origin: the bay screen (248x196), centred in 480x270.
    static final int BAY_X = 116, BAY_Y = 37;

    @BeforeAll
    static void boot() {
        host = Host.start(Host.Loader.FORGE, true, world, List.of(), line -> { });
        player = host.player();
        level = player.level();
        mc = Minecraft.getInstance();
    }

    /** Screens closed, every companion back into a capsule, pockets emptied. */
    @AfterEach
    void tidy() {
        mc.gui.setScreen(null);
        player.setShiftKeyDown(true);
        for (CompanionEntity c : companions()) {
            // Emptied before each recall. Each recall puts a capsule in the inventory, and the
            // next sneak-use needs an empty hand.
            player.getInventory().removeAllItems();
            player.interactOn(c, InteractionHand.MAIN_HAND);
        }
        player.setShiftKeyDown(false);
        player.getInventory().removeAllItems();
        // One tick, so the client sees the closed screen and the empty hand before the next test.
        tick(1);
    }

    // ---- I3 ----

    @Test
    void i3_remoteTapOpensTheCompanionScreenAndHoldOpensTheRadial() {
        CompanionEntity bot = penned("carry_bot", 0);
        hold("nerocompanion:remote", 1);
        aim(bot);
        // Use and release at once: a tap, shorter than the 4-tick hold that opens the radial.
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        mc.gameMode.releaseUsingItem(mc.player);
        tick(1);
        assertInstanceOf(CompanionScreen.class, mc.gui.screen());
        assertTrue(texts().contains("Carry Bot"));

        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE);
        tick(1);
        assertNull(mc.gui.screen());
        aim(bot);
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        tick(3);
        assertNull(mc.gui.screen()); // not yet: the radial wants a hold of 4 ticks
        // 3 + 2 = 5 ticks of holding, past the 4 the radial needs.
        tick(2);
        assertInstanceOf(RemoteRadialScreen.class, mc.gui.screen());
        // With the radial open, the remote is no longer in use.
        assertFalse(mc.player.isUsingItem());
        assertTrue(texts().containsAll(List.of("Carry Bot", "Recall")));
    }

    // ---- I7: a broken bay (its screen, the Forge energy input: ScreenTest.u3, ForgeStartTest) ----

    @Test
    void i7_brokenBayHandsOutItsParkedCompanionAsACapsule() {
        at(300);
        hold("nerocompanion:companion_bay", 1);
        // Used on the ground block at y 63, so the bay stands at y 64.
        useOn(new BlockPos(300, 63, 3));
        BlockPos bay = new BlockPos(300, 64, 3);

        // The corridor's walls span x 297..299, so they leave the bay at x 300 alone.
        CompanionEntity bot = penned("repair_bot", 298);
        UUID id = bot.companionId();

        // Empty hand, so using the bay opens its screen instead of using an item.
        hold(null, 0);
        useOn(bay);
        tick(1);

        click(BAY_X + 94, BAY_Y + 140); // Park, on the first nearby row
        tick(1);
        assertTrue(bot.isRemoved());

        // Parked, then the bay is broken: the companion comes out as a capsule, not lost with the block.
        level.destroyBlock(bay, true, player);
        // Only capsules within 2 blocks of the bay count. drops.get(0) throws if none dropped.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(bay).inflate(2),
                e -> e.getItem().is(item("nerocompanion:capsule")));
        assertEquals(id, ModDataComponents.COMPANION.get(drops.get(0).getItem()).companionId());
    }

    // ---- helpers ----

    static void at(int x) {
        // Feet at y 64 on the block centre, yaw 0 (facing +z). The tick lets the client follow.
        player.snapTo(x + 0.5, 64, 0.5, 0F, 0F);
        tick(1);
    }

    /**
     * A companion of {@code type} deployed two blocks in front of the player standing at x, both in a walled
     * corridor (x, 0..2) that keeps it from wandering off.
     */
    static CompanionEntity penned(String type, int x) {
        at(x);
        // Covers x-1..x+1, y 64..65, z -1..3. All of it but the cells (x, 0..2) becomes stone, so
        // the ends at z -1 and z 3 are closed too.
        for (BlockPos wall : BlockPos.betweenClosed(new BlockPos(x - 1, 64, -1), new BlockPos(x + 1, 65, 3))) {
            // Only air is replaced, so blocks already there are kept.
            if ((wall.getX() != x || wall.getZ() < 0 || wall.getZ() > 2) && level.getBlockState(wall).isAir()) {
                // betweenClosed reuses one mutable position, so a copy is stored.
                level.setBlockAndUpdate(wall.immutable(), Blocks.STONE.defaultBlockState());
            }
        }
        // The ids from before the deploy, so the new companion is the one not among them.
        Set<UUID> before = companions().stream().map(Entity::getUUID).collect(Collectors.toSet());
        hold("nerocompanion:" + type + "_spawn_egg", 1);
        // Used on the ground at z 2, so the companion stands at (x, 64, 2), two blocks ahead of
        // the player at z 0.5.
        useOn(new BlockPos(x, 63, 2));
        tick(20); // the HUD sync tells the client about it
        return companions().stream().filter(c -> !before.contains(c.getUUID())).findFirst().orElseThrow();
    }

    static List<CompanionEntity> companions() {
        // Living companions only, within 1000 blocks of the origin, over the full build height.
        return level.getEntitiesOfClass(CompanionEntity.class, new AABB(-1000, -64, -1000, 1000, 320, 1000),
                Entity::isAlive);
    }

    static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    /** Puts {@code count} of {@code id} (nothing for null) in the player's hand; the client sees it next tick. */
    static void hold(String id, int count) {
        player.setItemInHand(InteractionHand.MAIN_HAND, id == null ? ItemStack.EMPTY : new ItemStack(item(id), count));
        tick(1);
    }

    static void useOn(BlockPos pos) {
        // The hit is built by hand on the top face at the block's centre, so no aiming is needed.
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player turns to {@code e} until the client's crosshair is on it. */
    static void aim(Entity e) {
        // At most 20 ticks; the loop stops once the client's crosshair is on e.
        for (int i = 0; i < 20 && mc.crosshairPickEntity != e; i++) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(player.getEyePosition(1F));
            // Yaw from atan2(-dx, dz): 0 faces +z and 90 faces -x. A target at dx -1, dz 0 gives
            // 90.
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            // Pitch is negative when looking up, hence the sign flip. A target above the eye gives
            // a negative pitch.
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
            tick(1);
        }
        assertSame(e, mc.crosshairPickEntity);
    }

    static void click(int x, int y) {
        // x and y are in the 480x270 GUI space, like BAY_X and BAY_Y.
        mc.mouseHandler.click(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /** The texts the client's last frame drew (the thin spaces in numbers read as spaces). */
    static List<String> texts() {
        // \h matches any horizontal whitespace, the thin space among it.
        return mc.lastFrame().texts().stream().map(t -> t.replaceAll("\\h", " ")).toList();
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            host.server().tickServer();
        }
    }
}
