package za.co.weldedor.nerocompanion.command;

import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.GalleryDisplays;
import za.co.weldedor.nerocompanion.item.CompanionDeployer;
import za.co.weldedor.nerocompanion.item.ScrapEggItem;
import za.co.weldedor.nerocompanion.registry.ModBlocks;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerocompanion.registry.ModEntities;
import za.co.weldedor.nerocompanion.registry.ModItems;

/**
 * {@code /nerocompanion gallery} — lays out one display stand for every companion
 * type, skin and hat at the player's feet, plus a wall of the mod's items, and
 * {@code /nerocompanion gallery clear} despawns it and puts every changed block
 * back as it was.
 */
public final class GalleryCommands {

    private GalleryCommands() {}

    /** No other player in the same level may be this close for a build or a clear. */
    public static final int OTHERS_RANGE = 96;

    /** What a build laid down: the position and what was there before it. */
    private record Change(BlockPos pos, BlockState before) {}

    /** One build still standing, to be exactly reversed. */
    private record Gallery(ServerLevel level, BlockPos origin, List<Change> changes,
                           Set<UUID> companions,
                           Set<UUID> frames) {}

    /** Builds in the world right now, keyed by level + origin. */
    private static final Map<String, Gallery> GALLERIES = new ConcurrentHashMap<>();

    public static final String ROOT = "nerocompanion";

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal(ROOT)
                .then(literal("gallery")
                        .requires(CompanionCommands.operator())
                        .executes(ctx -> build(ctx.getSource()))
                        .then(literal("clear")
                                .executes(ctx -> clear(ctx.getSource())))));
    }

    /**
     * The key joins the dimension id and the packed origin, so a second build at the same block in
     * the same level replaces the first. The same coordinates in another dimension get their own
     * entry.
     */
    private static String key(ServerLevel level, BlockPos origin) {
        return level.dimension().identifier() + "@" + origin.asLong();
    }

    // build

    /**
     * The whole layout this server would raise, gathered from the companion
     * types, skins, hats and the mod's items registered at this moment.
     */
    static GalleryLayout.Plan plan(MinecraftServer server) {
        // Only items in the "nerocompanion" namespace go on the wall, in the registry's iteration
        // order.
        List<Identifier> items = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (id != null && "nerocompanion".equals(id.getNamespace())) {
                items.add(id);
            }
        }
        return GalleryLayout.plan(
                GalleryLayout.displays(
                        ModEntities.COMPANION_TYPES,
                        za.co.weldedor.nerocompanion.look.Looks.skins(server).values(),
                        za.co.weldedor.nerocompanion.look.Looks.hats(server).values()),
                GalleryLayout.wallItems(items, ModEntities.COMPANION_TYPES));
    }

    /**
     * A previous gallery at this origin is cleared before the checks below run, so it is gone even
     * if this build is then refused.
     */
    static int build(CommandSourceStack source) {
        ServerPlayer player = requireCreativeAlone(source);
        if (player == null) {
            return 0;
        }
        ServerLevel level = player.level();
        BlockPos origin = player.blockPosition();
        // Re-running build is a reset, not an error: dismiss and despawn any
        // previous gallery at this spot before raising a fresh one.
        Gallery previous = GALLERIES.remove(key(level, origin));
        if (previous != null) {
            clear(previous);
        }

        GalleryLayout.Plan plan = plan(source.getServer());
        int width = plan.length();
        int depth = plan.depth();
        int stand = plan.height();
        // Refuse to build over any block entity inside the footprint.
        int occupied = 0;
        // betweenClosed includes both corners, so the scan runs from y-1 (the floor) up to
        // y+stand. That is one layer above the highest block the fill sets.
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(0, -1, 0), origin.offset(width - 1, stand, depth - 1))) {
            if (level.getBlockEntity(pos) != null) {
                occupied++;
            }
        }
        if (occupied > 0) {
            int count = occupied;
            source.sendFailure(Component.translatable(
                    "command.nerocompanion.gallery.occupied", count));
            return 0;
        }

        List<Change> changes = new ArrayList<>();
        // Floor, then a brick wall one block behind the frame row and air everywhere else.
        int wallZ = plan.wallZ() + 1;
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < depth; dz++) {
                // The floor's outer rim is polished blackstone and the inside is polished
                // deepslate.
                boolean edge = dx == 0 || dz == 0 || dx == width - 1 || dz == depth - 1;
                place(level, origin.offset(dx, -1, dz),
                        (edge ? Blocks.POLISHED_BLACKSTONE : Blocks.POLISHED_DEEPSLATE).defaultBlockState(),
                        changes);
                // Every cell above the floor is overwritten, including with air, and each real
                // change is recorded so clear can put it back.
                for (int dy = 0; dy < stand; dy++) {
                    BlockState content;
                    if (dz == wallZ) {
                        content = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                    } else {
                        content = Blocks.AIR.defaultBlockState();
                    }
                    place(level, origin.offset(dx, dy, dz), content, changes);
                }
            }
        }
        // One of each charger at the spots the plan reserves for them.
        List<BlockState> chargers = List.of(
                ModBlocks.CHARGING_PAD.get().defaultBlockState(),
                ModBlocks.COMPANION_BAY.get().defaultBlockState(),
                ModBlocks.HAND_CRANK_CHARGER.get().defaultBlockState());
        // Bounded by both lists, so if the plan reserves fewer than three spots, the remaining
        // chargers are skipped. Chargers go at dy 0 after the fill, so their cells appear twice in
        // changes: first the original block, then the air just placed.
        for (int i = 0; i < chargers.size() && i < plan.chargers().size(); i++) {
            int[] spot = plan.chargers().get(i);
            place(level, origin.offset(spot[0], 0, spot[1]), chargers.get(i), changes);
        }

        // Companions, one per slot; a refused spawn counts as missed.
        int missed = 0;
        // These sets are kept in the Gallery record and read again by clear.
        Set<UUID> spawned = ConcurrentHashMap.newKeySet();
        for (GalleryLayout.Slot slot : plan.companions()) {
            if (!show(level, player, origin, slot, changes, spawned)) {
                missed++;
            }
        }
        // Wall items hang in frames in front of the wall, group by group.
        Set<UUID> frames = ConcurrentHashMap.newKeySet();
        for (GalleryLayout.WallSlot slot : plan.wall()) {
            // A north-facing frame hangs on the block to its south, which is the brick at wallZ +
            // 1. Slot dy runs from 1 to 4, so frames never share a cell with the header signs at
            // dy 0.
            if (!hang(level, player, origin.offset(slot.dx(), slot.dy(), plan.wallZ()),
                    slot.item(), frames)) {
                missed++;
            }
        }
        // One header sign per wall group, at the foot of its first column.
        for (GalleryLayout.Label label : plan.labels()) {
            // Signs go through place, so clear removes them like any other block.
            sign(level, origin.offset(label.dx(), 0, plan.wallZ()), label.group(), changes);
        }
        // The gallery is stored even when nothing spawned, so clear can still restore its blocks.
        GALLERIES.put(key(level, origin),
                new Gallery(level, origin.immutable(), changes, spawned, frames));

        // placed counts spawned companions and items counts hung frames; neither counts block
        // changes.
        int placed = spawned.size();
        int items = frames.size();
        source.sendSuccess(() -> Component.translatable(
                "command.nerocompanion.gallery.built", placed, items, width, depth), true);
        // Always note that perches are not part of the gallery.
        source.sendSuccess(() -> Component.translatable(
                "command.nerocompanion.gallery.no_perch"), false);
        if (missed > 0) {
            int count = missed;
            source.sendFailure(Component.translatable(
                    "command.nerocompanion.gallery.missed", count));
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Lay down one display companion, on a charging pad if the display asks for
     * one, set to stay and dressed in the display's looks and name.
     */
    private static boolean show(ServerLevel level, ServerPlayer player, BlockPos origin,
                                GalleryLayout.Slot slot, List<Change> changes,
                                Set<UUID> spawned) {
        GalleryLayout.Display display = slot.display();
        BlockPos at = origin.offset(slot.dx(), 0, slot.dz());
        // The pad is recorded before the deploy, so it stays in changes even when the spawn is
        // refused, and clear still removes it.
        if (display.onPad()) {
            place(level, at, ModBlocks.CHARGING_PAD.get().defaultBlockState(), changes);
        }
        CompanionEntity companion = CompanionDeployer.deployDisplay(level, player, at,
                CompanionDeployer.freshRecord(level, display.type(), player), display.pose());
        if (companion == null) {
            return false;
        }
        spawned.add(companion.getUUID());
        companion.setMode(CompanionMode.STAY, player);
        companion.setLook(false, display.skin());
        companion.setLook(true, display.hat());
        // An empty name leaves the companion's name as deploy set it.
        if (!display.name().isEmpty()) {
            companion.setCompanionName(Optional.of(display.name()));
        }
        return true;
    }

    /** Hang one wall item in a north-facing frame. */
    private static boolean hang(ServerLevel level, ServerPlayer player, BlockPos pos,
                                GalleryLayout.WallItem item, Set<UUID> frames) {
        ItemStack stack = stackFor(level, player, item);
        // An empty stack, such as an ITEM entry with no id, hangs no frame and counts as missed.
        if (stack.isEmpty()) {
            return false;
        }
        ItemFrame frame = new ItemFrame(level, pos, Direction.NORTH);
        frame.setItem(stack);
        // A refused frame is never recorded, so clear does not look for it.
        if (!level.addFreshEntity(frame)) {
            return false;
        }
        frames.add(frame.getUUID());
        return true;
    }

    /** The stack shown in one wall frame. */
    static ItemStack stackFor(ServerLevel level, ServerPlayer player, GalleryLayout.WallItem item) {
        return switch (item.kind()) {
            case ITEM -> item.item() == null
                    ? ItemStack.EMPTY
                    : new ItemStack(BuiltInRegistries.ITEM.getValue(item.item()));
            case FILLED_CAPSULE -> {
                ItemStack capsule = new ItemStack(ModItems.CAPSULE.get());
                ModDataComponents.COMPANION.set(capsule,
                        CompanionDeployer.freshRecord(level, item.type(), player).forNetwork());
                ModDataComponents.CHARGE.set(capsule, 100);
                yield capsule;
            }
            case BLUEPRINT -> {
                ItemStack capsule = new ItemStack(ModItems.CAPSULE.get());
                ModDataComponents.BLUEPRINT.set(capsule, item.type());
                yield capsule;
            }
            case EGG_STAGE -> ScrapEggItem.withTicks(new ItemStack(ModItems.SCRAP_EGG.get()),
                    eggTicks(item.stage()));
        };
    }

    /** Egg ticks used to show each egg stage on the wall. */
    static int eggTicks(int stage) {
        // Stage 0 gives 0 ticks and stage 1 gives 3000. Every stage from 2 up gives 5400, and
        // negative stages give 0.
        return stage <= 0 ? 0 : stage == 1 ? 3000 : 5400;
    }

    /** A waxed wall sign carrying one wall group's header. */
    private static void sign(ServerLevel level, BlockPos pos, String group, List<Change> changes) {
        place(level, pos, Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(
                net.minecraft.world.level.block.WallSignBlock.FACING, Direction.NORTH), changes);
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            net.minecraft.network.chat.Component label =
                    net.minecraft.network.chat.Component.translatable(
                            "gallery.nerocompanion.wall." + group);
            // The header sits on the second of four lines. The same list fills both the plain and
            // the filtered text.
            java.util.List<net.minecraft.network.chat.Component> lines = java.util.List.of(
                    net.minecraft.network.chat.Component.empty(), label,
                    net.minecraft.network.chat.Component.empty(),
                    net.minecraft.network.chat.Component.empty());
            sign.setText(new net.minecraft.world.level.block.entity.SignText(
                    lines, lines, net.minecraft.world.item.DyeColor.BLACK, false),
                    net.minecraft.world.level.block.entity.SignTextSlot.FRONT);
            // Waxing keeps players from editing the header.
            sign.setWaxed(true);
        }
    }

    /** Set a block, remembering only a genuine change and what was there. */
    private static void place(ServerLevel level, BlockPos pos, BlockState state,
                              List<Change> changes) {
        BlockState before = level.getBlockState(pos);
        // An unchanged cell is not recorded, so clear only touches cells the build really altered.
        if (before.equals(state)) {
            return;
        }
        changes.add(new Change(pos.immutable(), before));
        // UPDATE_CLIENTS alone sends the change to clients without notifying neighbouring blocks.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    // clear

    static int clear(CommandSourceStack source) {
        ServerPlayer player = requireCreativeAlone(source);
        if (player == null) {
            return 0;
        }
        ServerLevel level = player.level();
        // The nearest build in this level, within 128 blocks of the caller.
        Gallery nearest = null;
        double best = Double.MAX_VALUE;
        for (Gallery g : GALLERIES.values()) {
            double d = g.origin().distSqr(player.blockPosition());
            // 16384 is 128 squared. Only galleries in the caller's level count, and on a tie the
            // first one met is kept.
            if (g.level() == level && d < best && d <= 16384.0) {
                best = d;
                nearest = g;
            }
        }
        if (nearest == null) {
            source.sendFailure(Component.translatable("command.nerocompanion.gallery.none"));
            return 0;
        }
        // The entry is dropped before the restore, so a second clear will not find this gallery.
        GALLERIES.remove(key(level, nearest.origin()));
        int removed = clear(nearest);
        source.sendSuccess(() -> Component.translatable(
                "command.nerocompanion.gallery.cleared", removed), true);
        return Command.SINGLE_SUCCESS;
    }

    /** Despawn the displays, then restore every remembered block, newest first. */
    private static int clear(Gallery gallery) {
        int removed = 0;
        // getEntity finds only loaded entities. An unloaded frame or companion stays in the world,
        // though the gallery's blocks are still restored.
        for (UUID id : gallery.frames()) {
            Entity entity = gallery.level().getEntity(id);
            if (entity instanceof ItemFrame frame) {
                frame.discard();
            }
        }
        for (UUID id : gallery.companions()) {
            // Stop tracking it as a gallery display.
            GalleryDisplays.remove(id);
            Entity entity = gallery.level().getEntity(id);
            if (entity instanceof CompanionEntity companion) {
                // Forget its recovery record so it does not outlive the display.
                if (companion.companionId() != null) {
                    za.co.weldedor.nerocompanion.recovery.Recovery
                            .forget(gallery.level().getServer(), companion.companionId());
                }
                companion.discard();
                // Only discarded companions are counted; frames are not.
                removed++;
            }
        }
        List<Change> changes = gallery.changes();
        // Newest first matters. A cell changed twice (air, then a charger or pad) goes back to air
        // first and then to the original block.
        for (int i = changes.size() - 1; i >= 0; i--) {
            Change change = changes.get(i);
            gallery.level().setBlock(change.pos(), change.before(), Block.UPDATE_CLIENTS);
        }
        return removed;
    }

    // guards

    /**
     * The calling player if they are in creative and no other player in the same
     * level is within {@link #OTHERS_RANGE} blocks; otherwise reports why and
     * returns null.
     */
    private static ServerPlayer requireCreativeAlone(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !player.isCreative()) {
            source.sendFailure(Component.translatable("command.nerocompanion.debug.creative_only"));
            return null;
        }
        for (ServerPlayer other : source.getServer().getPlayerList().getPlayers()) {
            if (other == player || other.level() != player.level()) {
                continue;
            }
            // The limit is 96 squared, 9216. Players in another level are skipped above and never
            // block the command.
            if (other.distanceToSqr(player) <= OTHERS_RANGE * (double) OTHERS_RANGE) {
                source.sendFailure(Component.translatable(
                        "command.nerocompanion.gallery.others", OTHERS_RANGE));
                return null;
            }
        }
        return player;
    }

    /** Forgets every gallery when the server stops; their blocks stay as they are. */
    public static void serverStopped() {
        // Blocks and entities already built remain, but after this no clear can find them.
        GALLERIES.clear();
        GalleryDisplays.serverStopped();
    }
}
