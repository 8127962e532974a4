// Stand-in for Minecraft's Tool component (net.minecraft.world.item.component): which blocks an item mines faster
// and whether it is the right tool for their drops, by block tag. Written for the stand-in's iron tools (read by
// the project's mining/Drill through ItemStack.getDestroySpeed and isCorrectToolForDrops).
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's Tool, this has no damage-per-block value.
 */
public record Tool(List<Rule> rules, float defaultMiningSpeed) {

    /** One rule: blocks in {@code blocks} mine at {@code speed} and do or do not drop with this tool. */
    public record Rule(TagKey<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        public static Rule minesAndDrops(TagKey<Block> blocks, float speed) {
            return new Rule(blocks, Optional.of(speed), Optional.of(true));
        }
    }

    /** The speed of the first rule with a speed that covers {@code state}, else the default. */
    public float getMiningSpeed(BlockState state) {
        for (Rule rule : rules) {
            if (rule.speed().isPresent() && state.is(rule.blocks())) {
                return rule.speed().get();
            }
        }
        return defaultMiningSpeed;
    }

    /** The drop verdict of the first rule with one that covers {@code state}; false when none does. */
    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.correctForDrops().isPresent() && state.is(rule.blocks())) {
                return rule.correctForDrops().get();
            }
        }
        return false;
    }
}
