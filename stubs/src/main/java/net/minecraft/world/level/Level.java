// Stand-in for Minecraft's Level (net.minecraft.world.level): one dimension of the world. Blocks live in a map over
// flat ground (grass at y 63, dirt, stone, bedrock at -64); entities and block entities in plain collections.
// Written from the project's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft, this stub keeps blocks in a map over fixed flat terrain, with a height fixed
 * at -64 to 319 for every dimension. It treats every chunk as present, builds a new chunk view on
 * each getChunk call, and treats a position as loaded whenever it is inside that height. clip
 * walks whole cells, stops only at blocks that block motion or at fluids, and ignores the
 * ClipContext block mode. noCollision tests whole cells rather than shapes. sendBlockUpdated,
 * destroyBlockProgress and playSound do nothing here, and destroyBlock plays no break effects.
 */
public abstract class Level {

    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("overworld"));
    public static final int GROUND = 63;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<Integer, Entity> byId = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public abstract @Nullable MinecraftServer getServer();

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    // ---- blocks ----

    /** The untouched world: grass at y 63, dirt below it to 60, stone down to -63, bedrock at -64, air above. */
    public BlockState terrain(int y) {
        if (y > GROUND || y < getMinY()) {
            return Blocks.AIR.defaultBlockState();
        }
        if (y == GROUND) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (y >= GROUND - 3) {
            return Blocks.DIRT.defaultBlockState();
        }
        return y == getMinY() ? Blocks.BEDROCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        return placed != null ? placed : terrain(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, chunkX, chunkZ);
    }

    /** Every block placed over the untouched terrain, for the chunk views. */
    public Map<BlockPos, BlockState> placedBlocks() {
        return blocks;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Places {@code state}; a block entity comes and goes with its block. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        pos = pos.immutable();
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && old.getBlock() != state.getBlock()) {
            existing.preRemoveSideEffects(pos, old);
            existing.setRemoved();
            blockEntities.remove(pos);
            existing = null;
        }
        blocks.put(pos, state);
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(pos, created);
            }
        }
        return true;
    }

    /** Breaks the block, dropping what it drops when {@code drop}; fluids are left as they were. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (drop && this instanceof net.minecraft.server.level.ServerLevel server) {
            Block.getDrops(state, server, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY)
                    .forEach(stack -> Block.popResource(this, pos, stack));
        }
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Block entities inside the given chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ) {
                out.put(pos, be);
            }
        });
        return out;
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int stage) {
    }

    /** Whether an entity's box fits here without entering a block that stops movement. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Walks the ray block by block and reports the first face of a block (or fluid, if asked) that stops it. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 ray = to.subtract(from);
        double length = ray.length();
        BlockPos pos = BlockPos.containing(from);
        if (length < 1.0E-7) {
            return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        }
        int[] step = {(int) Math.signum(ray.x), (int) Math.signum(ray.y), (int) Math.signum(ray.z)};
        double[] origin = {from.x, from.y, from.z};
        double[] dir = {ray.x / length, ray.y / length, ray.z / length};
        int[] cell = {pos.getX(), pos.getY(), pos.getZ()};
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int a = 0; a < 3; a++) {
            delta[a] = dir[a] == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir[a]);
            double edge = step[a] > 0 ? cell[a] + 1 - origin[a] : origin[a] - cell[a];
            next[a] = dir[a] == 0 ? Double.MAX_VALUE : edge * delta[a];
        }
        Direction face = Direction.UP;
        double travelled = 0;
        while (travelled <= length) {
            BlockPos here = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState state = getBlockState(here);
            boolean stops = state.blocksMotion() || context.stopsAtFluid() && !state.getFluidState().isEmpty();
            if (stops && travelled > 0) {
                return new BlockHitResult(from.add(dir[0] * travelled, dir[1] * travelled, dir[2] * travelled), face, here, false);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            travelled = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
            face = switch (axis) {
                case 0 -> step[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> step[1] > 0 ? Direction.DOWN : Direction.UP;
                default -> step[2] > 0 ? Direction.NORTH : Direction.SOUTH;
            };
        }
        return BlockHitResult.miss(to, face, BlockPos.containing(to));
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        byId.put(entity.getId(), entity);
        return true;
    }

    public @Nullable Entity getEntity(int id) {
        Entity entity = byId.get(id);
        return entity != null && !entity.isRemoved() ? entity : null;
    }

    /** Live entities, in the order they were added. */
    public List<Entity> getAllEntities() {
        return entities.stream().filter(e -> !e.isRemoved()).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    out.add(cast);
                }
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(cast)) {
                out.add(cast);
            }
        }
        return out;
    }

    /** Drops removed entities from the level. */
    protected void forgetRemoved() {
        entities.removeIf(entity -> {
            if (entity.isRemoved()) {
                byId.remove(entity.getId());
                return true;
            }
            return false;
        });
    }

    // ---- effects: nothing is drawn or heard here ----

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
                          float pitch) {
    }
}
