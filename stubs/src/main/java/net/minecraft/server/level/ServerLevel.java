// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): a level on the server, with its players, saved
// data, game rules and the tick that runs entities and block entities. Written from the project's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this && !player.isRemoved()) {
                out.add(player);
            }
        }
        return out;
    }

    public @Nullable Entity getEntity(UUID id) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(id) && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    /** Every live entity of the tested class that {@code filter} accepts. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && filter.test(cast)) {
                out.add(cast);
            }
        }
        return out;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * The player argument is ignored and only the world border is checked; Minecraft also refuses
     * positions under spawn protection for that player.
     */
    public boolean mayInteract(@Nullable Player player, BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos);
    }

    /**
     * Does nothing here; Minecraft sends the event to the players tracking the entity.
     */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /**
     * Sends nothing and always returns 0; Minecraft sends the particles to players in range and
     * returns how many received them.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** Advances game time, ticks every entity, then every block entity that has a ticker. */
    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        forgetRemoved();
        for (Map.Entry<BlockPos, BlockEntity> entry : List.copyOf(blockEntities.entrySet())) {
            BlockEntity be = entry.getValue();
            if (!be.isRemoved()) {
                tickBlockEntity(entry.getKey(), be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BlockPos pos, T be) {
        BlockState state = getBlockState(pos);
        if (state.getBlock() instanceof EntityBlock block) {
            BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
            if (ticker != null) {
                ticker.tick(this, pos, state, be);
            }
        }
    }
}
