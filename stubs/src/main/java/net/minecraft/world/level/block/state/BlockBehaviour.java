// Stand-in for Minecraft's BlockBehaviour (net.minecraft.world.level.block.state): what every block is made of
// (its properties) and the hooks its states call. Written from the project's calls.
package net.minecraft.world.level.block.state;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Right-click with an empty hand (or after the held item passed). */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    /** Right-click holding {@code stack}; TRY_WITH_EMPTY_HAND lets the empty-hand use run next. */
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hitResult) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected VoxelShape getCollisionShape(BlockState state, Level level, BlockPos pos) {
        // A colliding block is always a full cube here; Minecraft's uses the block's own shape.
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** After the block was broken and its drops were made (experience and the like); nothing here. */
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    /** Whether breaking it can drop anything. */
    protected final boolean hasLootTable() {
        return !properties.noLootTable;
    }

    /** "block.ns.path". */
    public String getDescriptionId() {
        // Falls back to the registry key when no id was set; Minecraft's requires the id to be set
        // before the block is made.
        Identifier key = properties.id != null ? properties.id.identifier() : BuiltInRegistries.BLOCK.getKey((Block) this);
        return "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    /** How a new block is made: its id, hardness, tool need, collision. */
    public static class Properties {
        @Nullable ResourceKey<Block> id;
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean hasCollision = true;
        boolean replaceable;
        boolean liquid;
        boolean air;
        boolean noLootTable;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        /** Breaking time factor; -1 is unbreakable. */
        public Properties destroyTime(float time) {
            this.destroyTime = time;
            return this;
        }

        public Properties explosionResistance(float resistance) {
            this.explosionResistance = Math.max(0.0F, resistance);
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return destroyTime(destroyTime).explosionResistance(explosionResistance);
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        /** Drops only when broken with the right tool. */
        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        /** Placing a block here replaces this one. */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }
    }
}
