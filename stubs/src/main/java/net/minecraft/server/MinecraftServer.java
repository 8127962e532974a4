// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): the game server, in-process: one overworld, a
// player list, the command tree, a world folder on disk, and a tick loop that ticks the levels and posts the loaders'
// server events (as the loaders' patches do). Written from the project's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {

    private final Path worldDir;
    private final ResourceManager resources = new ResourceManager(MinecraftServer.class.getClassLoader());
    private final ServerAdvancementManager advancements = new ServerAdvancementManager(resources);
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean stopped;

    /** A server whose world lives in {@code worldDir}; the calling thread is the server thread. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.commands = new Commands();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.RegisterCommandsEvent(commands.getDispatcher()));
        net.minecraftforge.event.RegisterCommandsEvent.BUS.post(
                new net.minecraftforge.event.RegisterCommandsEvent(commands.getDispatcher()));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Any dimension but the overworld gives null, since this server holds only one level.
        return overworld.dimension() == dimension ? overworld : null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ResourceManager getResourceManager() {
        return resources;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** An in-process (integrated) server protects no area around the spawn. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs {@code task} on the server thread at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One game tick: queued tasks, every level, then the loaders' end-of-tick events. */
    public void tickServer() {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(this));
        net.minecraftforge.event.TickEvent.ServerTickEvent.Post.BUS.post(
                new net.minecraftforge.event.TickEvent.ServerTickEvent.Post(this));
    }

    /** Saves the levels' data, then tells the loaders the server stopped. */
    public void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (ServerLevel level : getAllLevels()) {
            // Saves only the levels' saved data; Minecraft's stop also saves players and chunks.
            level.getDataStorage().saveAll();
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent(this));
        net.minecraftforge.event.server.ServerStoppedEvent.BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(this));
    }
}
