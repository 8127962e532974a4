package za.co.weldedor.nerocompanion.mining;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.registry.ModTags;

/**
 * Block and tool facts for the miner drill; {@link MineRules} keeps the policy.
 * Harvest capability reflects the best of a small substitute loadout of iron
 * tools.
 */
public final class Drill {

    /** The {@code c:ores} block tag. */
    public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("c", "ores"));

    /** Data-driven ore-filter extension tag. */
    public static final TagKey<Block> ORE_FILTER_EXTRA = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("nerocompanion", "ore_filter"));

    // Built on first use and cached; a racing rebuild is harmless.
    private static volatile ItemStack[] tools;

    private Drill() {
    }

    /**
     * Threads racing here may each build an array. The last write wins and the contents are the
     * same.
     */
    private static ItemStack[] tools() {
        ItemStack[] current = tools;
        if (current == null) {
            // Array order is pickaxe, shovel, axe, which settles speed ties in toolFor.
            current = new ItemStack[]{new ItemStack(Items.IRON_PICKAXE),
                    new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.IRON_AXE)};
            tools = current;
        }
        return current;
    }

    /**
     * Best substitute tool for {@code state}: any that can harvest beats any that
     * cannot, then higher destroy speed wins.
     */
    public static ItemStack toolFor(BlockState state) {
        ItemStack best = null;
        // Starting below any real speed lets the first tool win the first round, so a tool is
        // always returned.
        float bestSpeed = -1f;
        boolean bestHarvests = false;
        for (ItemStack tool : tools()) {
            float speed = tool.getDestroySpeed(state);
            boolean harvests = !state.requiresCorrectToolForDrops()
                    || tool.isCorrectToolForDrops(state);
            // A harvesting tool replaces a non-harvesting one outright. Among equals only a
            // strictly faster tool replaces, so ties keep the earlier tool.
            if ((harvests && !bestHarvests) || (harvests == bestHarvests && speed > bestSpeed)) {
                best = tool;
                bestSpeed = speed;
                bestHarvests = harvests;
            }
        }
        return best;
    }

    public static boolean harvests(BlockState state) {
        // Blocks that need no correct tool always drop.
        if (!state.requiresCorrectToolForDrops()) {
            return true;
        }
        for (ItemStack tool : tools()) {
            if (tool.isCorrectToolForDrops(state)) {
                return true;
            }
        }
        return false;
    }

    /** Ore-filter membership: the c ore tag or our data tag. */
    public static boolean keptByOreFilter(BlockState state) {
        return state.is(ORES) || state.is(ORE_FILTER_EXTRA);
    }

    /** Build the decision snapshot for one block position. */
    public static MineRules.Survey survey(ServerLevel level, BlockPos pos, boolean oreFilter) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.liquid()) {
            // Air and liquid blocks both read as air.
            return MineRules.Survey.AIR;
        }
        boolean nearFluid = false;
        // Any of the six neighbours with a fluid counts, including waterlogged blocks.
        for (Direction dir : Direction.values()) {
            if (!level.getFluidState(pos.relative(dir)).isEmpty()) {
                nearFluid = true;
                break;
            }
        }
        // The third flag is true when the ore filter is on and would drop this block.
        return new MineRules.Survey(false, state.is(ModTags.UNMINEABLE),
                oreFilter && !keptByOreFilter(state), harvests(state), nearFluid);
    }

    /** Break duration for the target, in ticks. */
    public static int breakTicks(ServerLevel level, BlockPos pos, BlockState state,
                                 List<ChipStack> chips) {
        ItemStack tool = toolFor(state);
        // Block hardness, the substitute tool's speed, whether it harvests, and the chip speed
        // multiplier go to MineRules, which owns the formula.
        return MineRules.breakTicks(state.getDestroySpeed(level, pos),
                tool.getDestroySpeed(state), harvests(state),
                ChipEffects.speedMultiplier(chips));
    }

    /** Whether a bot's seated chips enable the ore filter. */
    public static boolean oreFilter(List<ChipStack> chips) {
        return ChipEffects.has(chips,
                ChipKinds.ORE_FILTER);
    }
}
