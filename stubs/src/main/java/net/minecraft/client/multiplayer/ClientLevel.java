// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's view of the world. As in
// single player the server runs in-process, so this view reads the integrated server's level directly: blocks,
// block entities, entities (by id, by box, for rendering), players and game time are the server's. Its own parts are
// client-only: particles go to the client's particle engine and local sounds to its sound manager. Written from the
// project's calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {

    private final Minecraft minecraft;
    private final ServerLevel server;

    public ClientLevel(Minecraft minecraft, ServerLevel server) {
        super(server.dimension(), true);
        this.minecraft = minecraft;
        this.server = server;
    }

    /** The integrated server's level this client level shows. */
    public ServerLevel serverLevel() {
        return server;
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return server.getFluidState(pos);
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return server.isLoaded(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        return server.blockEntitiesIn(chunkX, chunkZ);
    }

    // ---- entities ----

    @Override
    public @Nullable Entity getEntity(int id) {
        return server.getEntity(id);
    }

    @Override
    public List<Entity> getAllEntities() {
        return server.getAllEntities();
    }

    /** Every entity the client would draw. */
    public Iterable<Entity> entitiesForRendering() {
        return server.getAllEntities();
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return server.getEntitiesOfClass(type, box, filter);
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box,
                                                  Predicate<? super T> filter) {
        return server.getEntities(test, box, filter);
    }

    public List<? extends Player> players() {
        return server.players();
    }

    // ---- client effects ----

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        minecraft.particleEngine.createParticle(particle, this, x, y, z, dx, dy, dz);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        // distanceDelay is ignored here; the game delays a far sound by its distance from the
        // camera.
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, getRandom(), x, y, z));
    }
}
