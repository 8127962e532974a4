// Stand-in for Minecraft's Commands (net.minecraft.commands): the server's command tree, the host's own commands
// a run needs (/give, /tick step, /gamemode), and running a typed line. Written from the project's calls.
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class Commands {

    public static final int LEVEL_GAMEMASTERS = 2;

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("command");

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerHostCommands();
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Runs one typed line (a leading '/' is optional); failures are told to the source. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOG.error("Command '{}' failed", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    /**
     * Only /give, /tick step and /gamemode exist in this stub; Minecraft's tree has every vanilla
     * command, and its /give and /gamemode read entity selectors and typed item or game mode
     * arguments, not single words.
     */
    private void registerHostCommands() {
        dispatcher.register(literal("give").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("target", StringArgumentType.word())
                        .then(argument("item", StringArgumentType.word())
                                .executes(ctx -> give(ctx, 1))
                                .then(argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))));
        dispatcher.register(literal("tick").requires(hasPermission(3))
                .then(literal("step")
                        .executes(ctx -> step(ctx.getSource(), 1))
                        .then(argument("time", IntegerArgumentType.integer(1, 72000))
                                .executes(ctx -> step(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "time"))))));
        dispatcher.register(literal("gamemode").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("gamemode", StringArgumentType.word())
                        .executes(ctx -> gameMode(ctx, ctx.getSource().getPlayerOrException()))
                        .then(argument("target", StringArgumentType.word())
                                .executes(ctx -> gameMode(ctx, target(ctx))))));
    }

    private static ServerPlayer target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "target");
        // Only a player name, @s or @p works here, and @p is always the source's own player; in
        // Minecraft @p picks the player nearest the source, and selectors such as @a also work.
        if (name.equals("@s") || name.equals("@p")) {
            return ctx.getSource().getPlayerOrException();
        }
        ServerPlayer player = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new CommandSyntaxException("No player was found", name, 0);
        }
        return player;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer player = target(ctx);
        String id = StringArgumentType.getString(ctx, "item");
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        if (item == null) {
            throw new CommandSyntaxException("Unknown item '" + id + "'", id, 0);
        }
        int left = count;
        while (left > 0) {
            ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
            left -= stack.getCount();
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + key + "] to "
                + player.getScoreboardName()), true);
        return count;
    }

    private static int step(CommandSourceStack source, int ticks) {
        // The ticks run at once inside the command in this stub; Minecraft's /tick step only asks
        // the tick manager to let that many ticks pass in the normal game loop.
        for (int i = 0; i < ticks; i++) {
            source.getServer().tickServer();
        }
        source.sendSuccess(() -> Component.literal("Stepped " + ticks + " tick" + (ticks == 1 ? "" : "s")), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int gameMode(CommandContext<CommandSourceStack> ctx, ServerPlayer player) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "gamemode");
        GameType mode = GameType.byName(name).orElseThrow(
                () -> new CommandSyntaxException("Unknown game mode '" + name + "'", name, 0));
        player.setGameMode(mode);
        ctx.getSource().sendSuccess(() -> Component.literal("Set " + player.getScoreboardName() + "'s game mode to "
                + mode.getName()), true);
        return Command.SINGLE_SUCCESS;
    }
}
