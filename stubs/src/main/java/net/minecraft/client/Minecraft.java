// Stand-in for Minecraft's Minecraft (net.minecraft.client): the one in-process client, as in single player.
//
// The boot, after the loaders' ModLoader step (mods constructed, loadMods done, with the loader's dist set to
// CLIENT): Minecraft.setup() makes the client and posts the client setup events of the loader whose dist is CLIENT
// (NeoForge on each mod's bus: key mappings, menu screens, entity and block-entity renderers, particle providers,
// GUI layers; Forge: the same through its event buses, plus FMLClientSetupEvent on each mod's bus group), then builds
// the renderers. After the player logged in: Minecraft.getInstance().join(serverPlayer) makes the client's level (a
// view of that player's server level), its LocalPlayer and game mode, attaches to the player's connection, tells
// both loaders' payload delivery which server player the client is, and posts the client command and logging-in
// events. From then on the client ticks after each server tick (tick(): tasks, sync with the server player,
// crosshair pick, screen tick, player tick, particles and sounds, the loaders' client tick events, then one frame:
// entities and block entities through their renderers, the HUD layers and the open screen, all drawing nothing).
// When the server stops the client leaves (disconnect(): the loaders' logging-out events).
// Written from the project's calls (and the host's own calls into the project).
package net.minecraft.client;

import java.io.File;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {

    /** How far from the camera entities are drawn, in blocks. */
    private static final double ENTITY_RANGE = 64.0;
    /** How many chunks around the camera block entities are drawn from. */
    private static final int BLOCK_ENTITY_CHUNKS = 2;

    private static volatile @Nullable Minecraft instance;
    private static boolean followingNeoForge;
    private static boolean followingForge;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final File gameDirectory;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable Entity crosshairPickEntity;
    public @Nullable HitResult hitResult;

    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final ResourceManager resourceManager;
    /**
     * Fixed at 1920 by 1080 and left alone by resizeGui, whereas Minecraft's main target follows
     * the window size.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(1920, 1080);
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private @Nullable ClientPacketListener connection;
    private @Nullable GuiGraphicsExtractor lastFrame;
    private int guiWidth = 480;
    private int guiHeight = 270;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(gameRenderer.mainCamera());
        ClassLoader loader = Minecraft.class.getClassLoader();
        // Reads assets only from the class loader's classpath, so no resource packs are layered
        // here as in Minecraft.
        this.resourceManager = new ResourceManager(loader) {
            @Override
            public Optional<Resource> getResource(Identifier id) {
                String path = "assets/" + id.getNamespace() + "/" + id.getPath();
                return Optional.ofNullable(loader.getResource(path)).map(url -> new Resource(url::openStream));
            }
        };
    }

    /** The client (made on first use when setup() was not called: no player, no level). */
    public static Minecraft getInstance() {
        // Minecraft never makes its client on demand; this stub builds a bare one, which setup()
        // later replaces.
        Minecraft current = instance;
        if (current == null) {
            synchronized (Minecraft.class) {
                if (instance == null) {
                    instance = new Minecraft(new File(System.getProperty("user.dir")));
                }
                current = instance;
            }
        }
        return current;
    }

    // ---- the boot's calls ----

    /**
     * Makes a new client (replacing any earlier one) and posts the client setup events of the loader running the
     * client dist, then builds the registered renderers. Call after the loader's ModLoader.loadMods().
     */
    public static Minecraft setup() {
        Minecraft previous = instance;
        if (previous != null) {
            previous.disconnect();
        }
        Minecraft mc = new Minecraft(new File(System.getProperty("user.dir")));
        instance = mc;
        if (neoForgeClient()) {
            net.neoforged.fml.ModLoader.postEvent(
                    new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent(mc.options));
            net.neoforged.fml.ModLoader.postEvent(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent());
            net.neoforged.fml.ModLoader.postEvent(
                    new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
            net.neoforged.fml.ModLoader.postEvent(
                    new net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent());
            net.neoforged.fml.ModLoader.postEvent(
                    new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent(mc.gui));
        }
        if (forgeClient()) {
            net.minecraftforge.client.event.RegisterKeyMappingsEvent.BUS.post(
                    new net.minecraftforge.client.event.RegisterKeyMappingsEvent(mc.options));
            net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers.BUS.post(
                    new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers());
            net.minecraftforge.client.event.RegisterParticleProvidersEvent.BUS.post(
                    new net.minecraftforge.client.event.RegisterParticleProvidersEvent());
            net.minecraftforge.client.event.AddGuiOverlayLayersEvent.BUS.post(
                    new net.minecraftforge.client.event.AddGuiOverlayLayersEvent(
                            new net.minecraftforge.client.gui.overlay.ForgeLayeredDraw(mc.gui.layers())));
            net.minecraftforge.fml.ModLoader.postEvent(
                    net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent.class,
                    new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent());
        }
        mc.entityRenderDispatcher.rebuild(mc.font);
        BlockEntityRenderers.rebuild(mc.font);
        return mc;
    }

    /**
     * The client joins the world as {@code serverPlayer} (already logged in on the integrated server): its level,
     * player, game mode and connection; payload delivery learns which server player is the client's; the client
     * commands and the logging-in events are posted.
     */
    public void join(ServerPlayer serverPlayer) {
        if (player != null) {
            disconnect();
        }
        connection = new ClientPacketListener(this, serverPlayer);
        level = new ClientLevel(this, serverPlayer.level());
        gameMode = new MultiPlayerGameMode();
        player = new LocalPlayer(this, level, serverPlayer, connection);

        Supplier<@Nullable ServerPlayer> own = () -> {
            LocalPlayer current = instance == this ? player : null;
            return current == null ? null : current.serverPlayer();
        };
        net.neoforged.neoforge.network.registration.NetworkRegistry.setClientPlayer(own);
        net.minecraftforge.network.NetworkRegistry.setClientPlayer(own);

        if (neoForgeClient()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(connection.clientCommands()));
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn(player));
        }
        if (forgeClient()) {
            net.minecraftforge.client.event.RegisterClientCommandsEvent.BUS.post(
                    new net.minecraftforge.client.event.RegisterClientCommandsEvent(connection.clientCommands()));
            net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn.BUS.post(
                    new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn(player));
        }
        followServer();
    }

    /** The client leaves its world (posting the loaders' logging-out events); nothing happens without a player. */
    public void disconnect() {
        LocalPlayer leaving = player;
        if (leaving == null) {
            return;
        }
        if (neoForgeClient()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(leaving));
        }
        if (forgeClient()) {
            net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut.BUS.post(
                    new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut(leaving));
        }
        gui.setScreen(null);
        if (connection != null) {
            connection.close();
        }
        connection = null;
        player = null;
        level = null;
        gameMode = null;
        crosshairPickEntity = null;
        hitResult = null;
        particleEngine.clearParticles();
        soundManager.stop();
    }

    /** Ticks the current client after each tick of its server, and disconnects it when that server stops. */
    private static synchronized void followServer() {
        if (forgeClient() && !followingForge) {
            followingForge = true;
            net.minecraftforge.event.TickEvent.ServerTickEvent.Post.BUS.addListener(
                    event -> afterServerTick(event.server()));
            net.minecraftforge.event.server.ServerStoppedEvent.BUS.addListener(event -> serverStopped(event.server()));
        } else if (!forgeClient() && !followingNeoForge) {
            followingNeoForge = true;
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                    net.neoforged.neoforge.event.tick.ServerTickEvent.Post.class,
                    event -> afterServerTick(event.getServer()));
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                    net.neoforged.neoforge.event.server.ServerStoppedEvent.class,
                    event -> serverStopped(event.getServer()));
        }
    }

    private static void afterServerTick(MinecraftServer server) {
        Minecraft mc = instance;
        if (mc != null && mc.player != null && mc.player.serverPlayer().getServer() == server) {
            mc.tick();
        }
    }

    private static void serverStopped(MinecraftServer server) {
        Minecraft mc = instance;
        if (mc != null && mc.player != null && mc.player.serverPlayer().getServer() == server) {
            mc.disconnect();
        }
    }

    private static boolean neoForgeClient() {
        return net.neoforged.fml.loading.FMLEnvironment.getDist() == net.neoforged.api.distmarker.Dist.CLIENT;
    }

    private static boolean forgeClient() {
        return net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT;
    }

    // ---- ticking and frames ----

    /** One client tick, then one frame. */
    public void tick() {
        runAllTasks();
        if (player != null && level != null) {
            ServerPlayer server = player.serverPlayer();
            // Minecraft gets a new level from the server's respawn packet; here the client follows
            // the server player's level directly.
            if (level.serverLevel() != server.level()) {
                level = new ClientLevel(this, server.level());
                player.setLevel(level);
            }
            player.syncWithServer();
        }
        gui.tick();
        gameRenderer.pick(1.0F);
        closeMenuTheServerClosed();
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            player.tick();
        }
        particleEngine.tick();
        soundManager.tick();
        if (neoForgeClient()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
        }
        if (forgeClient()) {
            net.minecraftforge.event.TickEvent.ClientTickEvent.Post.BUS.post(
                    new net.minecraftforge.event.TickEvent.ClientTickEvent.Post());
        }
        if (player != null) {
            player.syncWithServer();
        }
        renderFrame();
    }

    /** When the server no longer has the client's menu open, the client closes its side and the menu's screen. */
    private void closeMenuTheServerClosed() {
        if (player == null || player.containerMenu == null) {
            return;
        }
        AbstractContainerMenu open = player.serverPlayer().containerMenu;
        if (open == null || open.containerId != player.containerMenu.containerId) {
            player.containerMenu = null;
            if (gui.screen() instanceof AbstractContainerScreen<?>) {
                gui.setScreen(null);
            }
        }
    }

    /** Draws one frame (as nothing): the world's entities and block entities, the HUD layers, the open screen. */
    public void renderFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        if (player != null && level != null) {
            Camera camera = gameRenderer.mainCamera();
            camera.setup(player, 1.0F);
            Vec3 at = camera.position();
            for (Entity entity : level.entitiesForRendering()) {
                if (entity != player.serverPlayer() && entity.distanceToSqr(at) <= ENTITY_RANGE * ENTITY_RANGE) {
                    entityRenderDispatcher.renderEntity(entity, 1.0F);
                }
            }
            CameraRenderState cameraState = camera.renderState();
            int chunkX = (int) Math.floor(at.x) >> 4;
            int chunkZ = (int) Math.floor(at.z) >> 4;
            for (int dx = -BLOCK_ENTITY_CHUNKS; dx <= BLOCK_ENTITY_CHUNKS; dx++) {
                for (int dz = -BLOCK_ENTITY_CHUNKS; dz <= BLOCK_ENTITY_CHUNKS; dz++) {
                    for (BlockEntity blockEntity : level.blockEntitiesIn(chunkX + dx, chunkZ + dz).values()) {
                        BlockEntityRenderers.render(blockEntity, 1.0F, cameraState);
                    }
                }
            }
            gui.render(graphics, DeltaTracker.ONE);
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractRenderState(graphics, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), 1.0F);
        }
        lastFrame = graphics;
    }

    /** What the last frame drew: its texts and tooltip (null before the first frame). */
    public @Nullable GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    // ---- the client thread ----

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs {@code task} on the client thread: now when called there, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    private void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    // ---- the rest of the client ----

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Changes the GUI size (in GUI pixels); the open screen is laid out again. */
    public void resizeGui(int width, int height) {
        this.guiWidth = width;
        this.guiHeight = height;
        Screen screen = gui.screen();
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
