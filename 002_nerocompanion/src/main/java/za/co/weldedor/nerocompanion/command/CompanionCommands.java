/*
 * Builds and registers the /nscomp command tree on a Brigadier dispatcher and holds the handlers
 * each branch runs. Every handler reads the command source, checks who is asking, calls into the
 * privacy, recovery, type, deployer or budget code, and reports back through translatable chat
 * messages. Each returns 1 or a count on success and 0 on refusal, which becomes the Brigadier
 * command result. The debug spawn and clear handlers share one in-memory set of spawned entity
 * UUIDs, so clear can only remove what spawn recorded in the same running process.
 */
package za.co.weldedor.nerocompanion.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.entity.EntityTypeTest;

import za.co.weldedor.nerocompanion.budget.BudgetProbe;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.type.CompanionTypes;
import za.co.weldedor.nerocompanion.entity.type.ValidationIssue;
import za.co.weldedor.nerocompanion.item.CompanionDeployer;
import za.co.weldedor.nerocompanion.network.Feedbacks;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerocompanion.privacy.PrivacyPrefs;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.RecoverMatch;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.registry.ModEntities;

/**
 * The {@code /nscomp} command surface: the common player verbs, with the
 * operator-only surface gated by its permission so it is not even tab-completed
 * to regular players.
 *
 * <p>Players get export, privacy and recover. Operators additionally get the
 * force-release of a ledger entry, the frame-budget read, the type listing and
 * the debug spawn/clear — a command that multiplies companion entities is never
 * one a regular player can reach.
 */
public final class CompanionCommands {

    /** The root literal. */
    public static final String ROOT = "nscomp";

    private CompanionCommands() {}

    /**
     * Registers the gallery commands on the same dispatcher first, then the nscomp root;
     * greedyString arguments take the rest of the input, so recover names may contain spaces.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        GalleryCommands.register(dispatcher);
        dispatcher.register(Commands.literal(ROOT)
            .then(Commands.literal("export")
                .executes(ctx -> export(ctx.getSource())))
            .then(privacyTree())
            .then(Commands.literal("recover")
                // No name: propose everything the player has lost.
                .executes(ctx -> recover(ctx.getSource(), ""))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(ctx -> recover(ctx.getSource(),
                        StringArgumentType.getString(ctx, "name")))))
            .then(Commands.literal("admin")
                .requires(operator())
                .then(Commands.literal("release")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("companion", StringArgumentType.greedyString())
                            .executes(ctx -> adminRelease(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player"),
                                StringArgumentType.getString(ctx, "companion")))))))
            .then(Commands.literal("budget")
                .requires(operator())
                .executes(ctx -> budget(ctx.getSource())))
            .then(Commands.literal("types")
                .requires(operator())
                .executes(ctx -> types(ctx.getSource())))
            .then(Commands.literal("debug")
                .requires(operator())
                .then(Commands.literal("spawn")
                    // Without a type word, spawn "personal_drone".
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, 256))
                        .executes(ctx -> debugSpawn(ctx.getSource(),
                            IntegerArgumentType.getInteger(ctx, "count"), "personal_drone"))
                        .then(Commands.argument("type", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // Suggests the mixed keyword plus the path of every registered
                                // companion type, which matches how debugSpawn rebuilds the id
                                // under the nerocompanion namespace.
                                builder.suggest(MIXED);
                                ModEntities.COMPANION_TYPES.forEach(id -> builder.suggest(id.getPath()));
                                return builder.buildFuture();
                            })
                            .executes(ctx -> debugSpawn(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "count"),
                                StringArgumentType.getString(ctx, "type"))))))
                .then(Commands.literal("clear")
                    .executes(ctx -> debugClear(ctx.getSource())))));
    }

    /** {@code /nscomp privacy} then {@code <setting> [on|off]}. */
    private static LiteralArgumentBuilder<CommandSourceStack> privacyTree() {
        // A bare /nscomp privacy prints the status of all settings.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("privacy")
            .executes(ctx -> privacyStatus(ctx.getSource()));
        // Adds one literal per setting; the word on stores off=false and the word off stores
        // off=true, so the flag records opting out.
        for (PrivacyPrefs.Setting setting : PrivacyPrefs.Setting.values()) {
            root.then(Commands.literal(setting.id())
                .executes(ctx -> privacyStatus(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> privacySet(ctx.getSource(), setting, false)))
                .then(Commands.literal("off").executes(ctx -> privacySet(ctx.getSource(), setting, true))));
        }
        return root;
    }

    /**
     * Sends one status line per setting and returns 1, or fails with 0 for a non-player source
     * such as the console.
     */
    private static int privacyStatus(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerocompanion.players_only"));
            return 0;
        }
        PrivacyPrefs prefs = CompanionPrivacy.prefs(source.getServer());
        for (PrivacyPrefs.Setting setting : PrivacyPrefs.Setting.values()) {
            // The lambda below may run later, so the flag is read into an effectively final local
            // here.
            boolean off = prefs.isOff(player.getUUID(), setting);
            source.sendSuccess(() -> Component.translatable("command.nerocompanion.privacy.status",
                Component.translatable("command.nerocompanion.privacy.setting." + setting.id()),
                Component.translatable(off
                    ? "command.nerocompanion.privacy.off"
                    : "command.nerocompanion.privacy.on")), false);
        }
        // When server config disallows names, an extra line is added after the per-setting lines
        // regardless of the player's own flags.
        if (!NeroCompanionConfig.allowNames()) {
            // The server hiding names outranks any private flag — say so.
            source.sendSuccess(() -> Component.translatable("command.nerocompanion.privacy.server_hides_names"), false);
        }
        return 1;
    }

    /**
     * Persists the flag through CompanionPrivacy, then echoes the setting and its new on/off
     * state.
     */
    private static int privacySet(CommandSourceStack source, PrivacyPrefs.Setting setting, boolean off) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerocompanion.players_only"));
            return 0;
        }
        CompanionPrivacy.set(source.getServer(), player.getUUID(), setting, off);
        source.sendSuccess(() -> Component.translatable("command.nerocompanion.privacy.set",
            Component.translatable("command.nerocompanion.privacy.setting." + setting.id()),
            Component.translatable(off
                ? "command.nerocompanion.privacy.off"
                : "command.nerocompanion.privacy.on")), false);
        return 1;
    }

    /**
     * Maps each export result to a message: Written succeeds with its relative path, Cooldown
     * fails with the seconds left, and any other result fails generically.
     */
    private static int export(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerocompanion.players_only"));
            return 0;
        }
        var result = CompanionPrivacy.export(source.getServer(), player.getUUID());
        if (result instanceof CompanionPrivacy.ExportResult.Written written) {
            source.sendSuccess(() -> Component.translatable("command.nerocompanion.export.done",
                written.relativePath(), Integer.toString(7)), false);
            return 1;
        }
        if (result instanceof CompanionPrivacy.ExportResult.Cooldown cooldown) {
            source.sendFailure(Component.translatable("command.nerocompanion.export.cooldown",
                Long.toString(cooldown.secondsLeft())));
            return 0;
        }
        source.sendFailure(Component.translatable("command.nerocompanion.export.failed"));
        return 0;
    }

    /**
     * Operator-only listing; the return value is the number of loaded types, so an empty type set
     * reports 0.
     */
    private static int types(CommandSourceStack source) {
        var types = CompanionTypes.forServer(source.getServer());
        // Validation issues are fetched without the server argument, unlike the types themselves.
        var issues = CompanionTypes.validationIssues();
        source.sendSuccess(() -> Component.translatable(
            "command.nerocompanion.types.header", types.size(), issues.size()), false);
        for (var type : types.values()) {
            source.sendSuccess(() -> Component.translatable(
                "command.nerocompanion.types.entry", type.id().toString(), type.locomotion().id(),
                type.energy().capacity(), type.modes().size(), type.chipSlots()), false);
        }
        for (ValidationIssue issue : issues) {
            source.sendSuccess(() -> Component.translatable(
                "command.nerocompanion.types.issue", issue.describe()), false);
        }
        // Issues are listed after all types, and their count is already in the header.
        return types.size();
    }

    /** Creative-mode player, or a translated failure — the debug gate. */
    private static ServerPlayer creativePlayer(CommandSourceStack source) {
        // A console source and a survival player both get the same creative_only failure, so the
        // caller only needs a null check.
        ServerPlayer player = source.getPlayer();
        if (player == null || !player.isCreative()) {
            source.sendFailure(Component.translatable("command.nerocompanion.debug.creative_only"));
            return null;
        }
        return player;
    }

    /** Entity UUIDs spawned by the debug command, so clear only removes those. */
    private static final java.util.Set<java.util.UUID> DEBUG_SPAWNED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The "every companion type, round-robin" debug type word. */
    static final String MIXED = "mixed";

    /**
     * Resolves the type word, clamps the count, deploys companions on a grid and records each
     * spawned UUID in DEBUG_SPAWNED; returns how many deploys succeeded.
     */
    private static int debugSpawn(CommandSourceStack source, int requested, String typeWord) {
        ServerPlayer player = creativePlayer(source);
        if (player == null) {
            return 0;
        }
        List<Identifier> types;
        // Mixed cycles through every registered type; any other word must name a registered
        // nerocompanion type or the command fails with 0 before spawning anything.
        if (MIXED.equals(typeWord)) {
            types = ModEntities.COMPANION_TYPES;
        } else {
            Identifier id = Identifier.fromNamespaceAndPath("nerocompanion", typeWord);
            if (!ModEntities.COMPANION_TYPES.contains(id)) {
                source.sendFailure(Component.translatable("command.nerocompanion.debug.unknown_type", typeWord));
                return 0;
            }
            types = List.of(id);
        }
        // The argument already limits count to 1 to 256; the config cap lowers it further, so with
        // a cap of 10 a request of 50 spawns at most 10.
        int count = Math.min(requested, NeroCompanionConfig.debugMaxSpawn());
        ServerLevel level = player.level();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Fan out on an 8x8 grid around the player, two blocks up, one
            // layer higher per 64 companions.
            BlockPos at = player.blockPosition().offset(i % 8 - 4, 2 + i / 64, (i / 8) % 8 - 4);
            // Round-robin: with three types, i = 0, 1, 2, 3 picks type 0, 1, 2, 0.
            Identifier type = types.get(i % types.size());
            // Each companion gets a fresh record for its type; a null return is skipped, so the
            // reported count can be below the clamped count.
            CompanionEntity entity = CompanionDeployer.deploy(level, player, at,
                CompanionDeployer.freshRecord(level, type, player), true);
            if (entity != null) {
                DEBUG_SPAWNED.add(entity.getUUID());
                spawned++;
            }
        }
        // Copied into a final local because the success message is built in a lambda, and spawned
        // is reassigned in the loop.
        int done = spawned;
        source.sendSuccess(() -> Component.translatable(
            "command.nerocompanion.debug.spawned", done), false);
        return done;
    }

    /**
     * Removes only companions that this player owns and that DEBUG_SPAWNED lists, so ordinary
     * companions in the level are untouched.
     */
    private static int debugClear(CommandSourceStack source) {
        ServerPlayer player = creativePlayer(source);
        if (player == null) {
            return 0;
        }
        ServerLevel level = player.level();
        // Searches only the level the player is in; recorded entities in other dimensions stay in
        // the set.
        List<? extends CompanionEntity> mine = level.getEntities(
            EntityTypeTest.forClass(CompanionEntity.class),
            entity -> entity.isOwnedBy(player) && DEBUG_SPAWNED.contains(entity.getUUID()));
        // Each entity is dropped from the set, its recovery record is forgotten when it has a
        // companion id, and it is then discarded.
        for (CompanionEntity entity : mine) {
            DEBUG_SPAWNED.remove(entity.getUUID());
            if (entity.companionId() != null) {
                Recovery.forget(source.getServer(), entity.companionId());
            }
            entity.discard();
        }
        // The count is taken from the matched list, before anything else changes it.
        int removed = mine.size();
        source.sendSuccess(() -> Component.translatable(
            "command.nerocompanion.debug.cleared", removed), false);
        return removed;
    }

    /**
     * Lists the player's lost companions, picks exactly one by name, and reclaims it; a reclaim
     * with a positive cost needs a trailing confirm.
     */
    private static int recover(CommandSourceStack source, String rawQuery) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerocompanion.recover.players_only"));
            return 0;
        }
        // A trailing "confirm" commits a paid reclaim; strip it from the name query.
        String query = rawQuery.strip();
        // Examples: "Rex confirm" becomes query "Rex" with confirmed true; a bare "confirm" leaves
        // an empty query; "Rexconfirm" is not confirmed because the space is required.
        boolean confirmed = query.equals("confirm") || query.endsWith(" confirm");
        if (confirmed) {
            query = query.substring(0, query.length() - "confirm".length()).strip();
        }
        // With nothing lost there is nothing to match, so the command stops here with 0.
        List<LedgerEntry> lost = Recovery.book(source.getServer()).lostOf(player.getUUID());
        if (lost.isEmpty()) {
            source.sendFailure(Component.translatable("command.nerocompanion.recover.none"));
            return 0;
        }
        long cost = Recovery.reclaimCost();
        // Cost is read before matching so the list, confirm and reclaim paths all quote the same
        // value.
        List<LedgerEntry> matches = RecoverMatch.select(lost, query);

        // Zero or several matches: list and stop — the command never guesses
        // which companion you meant.
        if (matches.size() != 1) {
            source.sendSuccess(() -> Component.translatable(matches.isEmpty()
                ? "command.nerocompanion.recover.no_match"
                : "command.nerocompanion.recover.which"), false);
            // On no match the whole lost list is shown, otherwise only the ambiguous matches, so
            // the player can retype a name from it.
            for (LedgerEntry entry : matches.isEmpty() ? lost : matches) {
                source.sendSuccess(() -> entryLine(entry), false);
            }
            // The cost line appears only for a positive cost; a zero cost reclaims at once on a
            // single match without confirm.
            if (cost > 0) {
                source.sendSuccess(() -> Component.translatable(
                    "command.nerocompanion.recover.cost", cost), false);
            }
            return 0;
        }
        // A paid reclaim is never charged without an explicit confirm.
        if (cost > 0 && !confirmed) {
            LedgerEntry entry = matches.get(0);
            // Builds the exact text to retype: an empty query suggests just "confirm", and "Rex"
            // suggests "Rex confirm".
            String again = query.isEmpty() ? "confirm" : query + " confirm";
            source.sendSuccess(() -> Component.translatable(
                "command.nerocompanion.recover.confirm", entryLine(entry), cost, again), false);
            return 0;
        }
        // Reclaim reports through a feedback payload; its ok flag picks between success and
        // failure output with the same translated text.
        Payloads.Feedback result = Recovery.reclaim(player, matches.get(0).companionId());
        if (result.ok()) {
            source.sendSuccess(() -> Feedbacks.component(result), false);
            return 1;
        }
        source.sendFailure(Feedbacks.component(result));
        return 0;
    }

    /**
     * Shows the entity type's translation key built from namespace and path, and the snapshot name
     * or "-" when it has none.
     */
    private static Component entryLine(LedgerEntry entry) {
        return Component.translatable("command.nerocompanion.recover.entry",
            Component.translatable("entity." + entry.snapshot().type().getNamespace() + "."
                + entry.snapshot().type().getPath()),
            entry.snapshot().name().orElse("-"));
    }

    /**
     * Operator release of one non-lost ledger entry, found by owner and companion name or raw id.
     */
    private static int adminRelease(CommandSourceStack source, String playerWord, String companionWord) {
        // A literal UUID, else the name of an online player.
        java.util.UUID owner = null;
        try {
            owner = java.util.UUID.fromString(playerWord);
        } catch (IllegalArgumentException notUuid) {
            // Name lookup covers online players only, so an offline owner has to be given by UUID.
            ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(playerWord);
            if (online != null) {
                owner = online.getUUID();
            }
        }
        if (owner == null) {
            source.sendFailure(Component.translatable("command.nerocompanion.admin.no_player", playerWord));
            return 0;
        }
        List<LedgerEntry> candidates = new java.util.ArrayList<>();
        // Entries in the LOST state are left out; only the other states can be released here.
        for (LedgerEntry entry : Recovery.book(source.getServer()).entriesOf(owner)) {
            if (!entry.is(LedgerEntry.State.LOST)) {
                candidates.add(entry);
            }
        }
        // Names are tried first; the raw companion UUID, compared case-insensitively after
        // stripping, is used only when no name matches.
        List<LedgerEntry> matches = RecoverMatch.select(candidates, companionWord);
        if (matches.isEmpty()) {
            // No name match: accept the raw companion id.
            for (LedgerEntry entry : candidates) {
                if (entry.companionId().toString().equalsIgnoreCase(companionWord.strip())) {
                    matches = List.of(entry);
                }
            }
        }
        // Zero or several matches fail without releasing anything, mirroring recover's refusal to
        // guess.
        if (matches.size() != 1) {
            source.sendFailure(Component.translatable(matches.isEmpty()
                ? "command.nerocompanion.admin.no_match"
                : "command.nerocompanion.admin.ambiguous"));
            return 0;
        }
        LedgerEntry entry = matches.get(0);
        // A false return from release is reported the same way as no match.
        if (!Recovery.release(source.getServer(), entry.companionId())) {
            source.sendFailure(Component.translatable("command.nerocompanion.admin.no_match"));
            return 0;
        }
        // The message shows the entry line and the id of the entry's state.
        source.sendSuccess(() -> Component.translatable("command.nerocompanion.admin.released",
            entryLine(entry), entry.state().id()), false);
        return 1;
    }

    /**
     * Reports the last probe report; Locale.ROOT keeps a dot as the decimal separator whatever the
     * server locale.
     */
    private static int budget(CommandSourceStack source) {
        BudgetProbe.Report report = BudgetProbe.lastReport();
        source.sendSuccess(() -> Component.translatable("command.nerocompanion.budget",
            String.format(java.util.Locale.ROOT, "%.3f", report.totalMsPerTick()),
            String.format(java.util.Locale.ROOT, "%.4f", report.msPerCompanionTick()),
            report.companionTicks(), report.serverTicks()), false);
        return 1;
    }

    /** The operator gate — the game-master permission level. */
    static java.util.function.Predicate<CommandSourceStack> operator() {
        // Used with requires, so branches such as admin, budget, types and debug are neither run
        // nor suggested for sources below game-master level.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }
}
