package za.co.weldedor.nerocompanion.example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.forge.NeroCompanionForge;
import za.co.weldedor.nerocompanion.neoforge.NeroCompanionNeoForge;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * The host's part of a run, and no more: the chosen loader constructs the mod and posts its loading events, then a
 * server starts with one operator player logged in. Commands run as that player; what the player is sent is kept
 * (and handed to a listener, if one is given). The example and the tests both start the mod through here.
 */
public final class Host {

    /** The loader a run starts the mod with. */
    public enum Loader {
        NEOFORGE, FORGE;

        public static Loader of(String name) {
            // Matching ignores case, so "neoforge" and "Forge" both resolve. A name that is
            // neither throws IllegalArgumentException from valueOf.
            return valueOf(name.toUpperCase(java.util.Locale.ROOT));
        }
    }

    public static final String PLAYER_NAME = "Dev";

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final List<String> sent = new ArrayList<>();

    private Host(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /**
     * Starts the mod with {@code loader}, then a server over {@code worldDir} with one operator player.
     *
     * @param siblings the sibling mods this run has installed (their ids), beside the mod and its core library
     * @param listener told each message the player is sent (chat or action bar), as text
     */
    public static Host start(Loader loader, boolean client, Path worldDir, Collection<String> siblings,
                             Consumer<String> listener) {
        // The loader's own jar lists its platform implementations; the mod finds them through this class loader.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[]{loaderJar(loader)}, Host.class.getClassLoader()));
        // In each branch the side is set first, then the mods are gathered, the mod is constructed
        // and the loading events are posted. The side is therefore in place before the mod's
        // constructor runs.
        switch (loader) {
            case NEOFORGE -> {
                net.neoforged.fml.loading.FMLEnvironment.setDist(client
                        ? net.neoforged.api.distmarker.Dist.CLIENT : net.neoforged.api.distmarker.Dist.DEDICATED_SERVER);
                net.neoforged.fml.ModLoader.gatherMods(siblings);
                net.neoforged.fml.ModLoader.constructMod(NeroCompanionNeoForge.class);
                net.neoforged.fml.ModLoader.loadMods();
            }
            case FORGE -> {
                net.minecraftforge.fml.loading.FMLEnvironment.dist = client
                        ? net.minecraftforge.api.distmarker.Dist.CLIENT : net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER;
                net.minecraftforge.fml.ModLoader.gatherMods(siblings);
                net.minecraftforge.fml.ModLoader.constructMod(NeroCompanionForge.class);
                net.minecraftforge.fml.ModLoader.loadMods();
            }
        }
        if (client) {
            Minecraft.setup();
        }
        MinecraftServer server = new MinecraftServer(worldDir);
        // The currency is installed only when the run lists "neroeconomy" among its siblings.
        if (siblings.contains("neroeconomy")) {
            CurrencyApi.install(SiblingEconomy.currency(server)); // NeroEconomy serves the core's credits
        }
        // The id is a name-based (MD5) UUID, so the same name gives the same id on every run.
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        // Level 4 is the highest operator level, so commands such as /give and /gamemode pass.
        player.setPermissionLevel(4);
        player.snapTo(0.5, 64, 0.5, 0F, 0F);
        Host host = new Host(server, player);
        // The listener is attached before the player is placed, so messages sent on joining are
        // kept too.
        player.connection.addListener(packet -> {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                // The "[action bar] " prefix is what tests compare against to tell the action bar
                // from chat.
                String text = (chat.overlay() ? "[action bar] " : "") + chat.content().getString();
                host.sent.add(text);
                listener.accept(text);
            }
        });
        server.getPlayerList().placeNewPlayer(player);
        if (client) {
            Minecraft.getInstance().join(player);
        }
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Runs {@code line} as the player's command; returns what the player was sent meanwhile. */
    public List<String> command(String line) {
        // Only messages sent while the command runs fall after this index. The copy keeps later
        // sends out of the returned list.
        int from = sent.size();
        server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), line);
        return List.copyOf(sent.subList(from, sent.size()));
    }

    /** Everything the player was sent so far. */
    public List<String> sent() {
        return List.copyOf(sent);
    }

    public void stop() {
        server.stopServer();
    }

    private static URL loaderJar(Loader loader) {
        // The default is relative to the working directory. The system property nerocompanion.jars
        // overrides it.
        Path dir = Path.of(System.getProperty("nerocompanion.jars", "002_nerocompanion/target"));
        // For example "-neoforge.jar". Files.list has no set order, so if two jars match, either
        // may be taken.
        String suffix = "-" + loader.name().toLowerCase(java.util.Locale.ROOT) + ".jar";
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().endsWith(suffix)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No *" + suffix + " in " + dir + ": build first"))
                    .toUri().toURL();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
