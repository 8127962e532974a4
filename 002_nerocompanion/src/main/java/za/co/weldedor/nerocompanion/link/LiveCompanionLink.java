/*
 * Answers the companion link's read queries and carries out its actions against the running
 * server. Reads go to the recovery ledger, loaded companion entities, the player list, block
 * entities at home positions and the salvage hold. Each action first checks ownership and loaded
 * state, mostly through the private loaded lookup, then changes the entity or bay and reports an
 * Outcome whose refusal keys are shortened by reason. Rename can finish later: if the text filter
 * has not answered yet, the decision runs on the server executor and the call returns a later
 * outcome. The server reference is the only state held.
 */
package za.co.weldedor.nerocompanion.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.charge.ChargingPadBlockEntity;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.entity.type.CompanionTypes;
import za.co.weldedor.nerocompanion.network.Feedbacks;
import za.co.weldedor.nerocompanion.network.RenameRules;
import za.co.weldedor.nerocompanion.network.ServerActions;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.salvage.Salvage;
import za.co.weldedor.nerocompanion.salvage.SalvageHold;
import za.co.weldedor.nerolandcore.economy.CoreCurrencies;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/** The live link: reads the world and carries out the link's actions on the server. */
final class LiveCompanionLink implements CompanionLinkView, CompanionLinkActions.Ops {

    /**
     * Every lookup resolves players, levels, books and type definitions through this server.
     */
    private final MinecraftServer server;

    LiveCompanionLink(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public long nowMillis() {
        return System.currentTimeMillis();
    }

    // CompanionLinkView

    @Override
    public List<LedgerEntry> entriesOf(UUID owner) {
        return Recovery.book(server).entriesOf(owner);
    }

    @Override
    public Optional<CompanionLinkView.Live> live(LedgerEntry entry) {
        // A live reading exists only for an entity that is found, not inert, and owned by the
        // entry's owner; anything else gives empty.
        var entity = loaded(entry.owner(), entry.companionId());
        if (entity == null) {
            return Optional.empty();
        }
        // Modes come from the entity's own support check, kept in enum declaration order.
        List<CompanionMode> modes = new ArrayList<>();
        for (CompanionMode mode : CompanionMode.values()) {
            if (entity.supportsMode(mode)) {
                modes.add(mode);
            }
        }
        return Optional.of(new CompanionLinkView.Live(
                entity.mode(),
                entity.energy().percent(),
                Recovery.at(entity),
                entity.companionName(),
                entity.bondPoints(),
                entity.skin(),
                entity.hat(),
                entity.home(),
                modes));
    }

    @Override
    public Optional<HomePos> ownerAt(UUID owner) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        // The owner's position is known only while they are in the player list; offline owners
        // give empty.
        return player == null ? Optional.empty() : Optional.of(HomePos.of(player.level(), player.blockPosition()));
    }

    @Override
    public int chargePercent(CompanionRecord record) {
        // The percent is the record's stored FE measured against the capacity the bay computes for
        // that record.
        return CompanionBayBlockEntity.percent(record.energyFe(), CompanionBayBlockEntity.capacityOf(server, record));
    }

    @Override
    public List<CompanionMode> supportedModes(Identifier type, CompanionMode current) {
        List<CompanionMode> out = new ArrayList<>();
        // A known type lists every mode its definition supports, in enum order; an unknown type
        // falls back to the current mode plus SLEEP, so a current SLEEP yields just [SLEEP] with
        // no duplicate.
        CompanionTypes.get(server, type).ifPresentOrElse(def -> {
            for (CompanionMode mode : CompanionMode.values()) {
                if (def.supports(mode)) {
                    out.add(mode);
                }
            }
        }, () -> {
            // Unknown type: offer the current mode, plus sleep.
            out.add(current);
            if (current != CompanionMode.SLEEP) {
                out.add(CompanionMode.SLEEP);
            }
        });
        return out;
    }

    @Override
    public CompanionLinkView.HomeKind homeKind(HomePos home) {
        // The first level that contains the home decides the answer; if no level matches, the
        // result is NONE.
        for (ServerLevel level : server.getAllLevels()) {
            if (!home.isIn(level)) {
                continue;
            }
            // An unloaded position counts as a bay without reading its block entity, since the
            // block cannot be checked.
            if (!level.isLoaded(home.pos())) {
                return CompanionLinkView.HomeKind.BAY;
            }
            var block = level.getBlockEntity(home.pos());
            if (block instanceof CompanionBayBlockEntity) {
                return CompanionLinkView.HomeKind.BAY;
            }
            return block instanceof ChargingPadBlockEntity
                    ? CompanionLinkView.HomeKind.PAD : CompanionLinkView.HomeKind.NONE;
        }
        return CompanionLinkView.HomeKind.NONE;
    }

    @Override
    public Optional<CompanionLinkView.SalvageView> salvage(UUID owner) {
        // Stack counts are summed with negatives clamped to zero. Remaining ticks become
        // wall-clock time at 50 ms per tick, so 100 ticks left gives now plus 5000 ms, and an
        // expired hold gives now.
        return SalvageHold.book(server).get(owner).map(hold -> {
            int count = 0;
            for (ItemStack stack : hold.items()) {
                count += Math.max(0, stack.getCount());
            }
            long ticksLeft = Math.max(0, hold.expiresAt() - Salvage.now(server));
            return new CompanionLinkView.SalvageView(count, System.currentTimeMillis() + ticksLeft * 50L);
        });
    }

    // CompanionLinkActions.Ops

    @Override
    public Optional<LedgerEntry> entry(UUID companionId) {
        return Recovery.book(server).get(companionId);
    }

    @Override
    public boolean online(UUID player) {
        // Online means the player is currently in the server's player list.
        return server.getPlayerList().getPlayer(player) != null;
    }

    @Override
    public boolean admit(UUID player) {
        return ServerActions.admitLink(server, player);
    }

    @Override
    public CompanionLinkActions.Outcome setMode(UUID owner, UUID companionId,
            CompanionMode mode) {
        // The owner must be online because trySetMode is given the player object.
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player == null) {
            return CompanionLinkActions.Outcome.refuse("owner_offline");
        }
        var entity = loaded(owner, companionId);
        if (entity == null) {
            return CompanionLinkActions.Outcome.refuse("not_loaded");
        }
        var feedback = entity.trySetMode(mode, player, false);
        // A failed attempt's feedback key is shortened by reason before it is returned.
        return feedback.ok()
                ? CompanionLinkActions.Outcome.done()
                : CompanionLinkActions.Outcome.refuse(reason(feedback.key()));
    }

    @Override
    public CompanionLinkActions.Outcome recall(UUID owner, UUID companionId) {
        var entity = loaded(owner, companionId);
        if (entity == null) {
            return CompanionLinkActions.Outcome.refuse("not_loaded");
        }
        Optional<HomePos> home = entity.home();
        // Recall needs the home to resolve to a loaded bay that accepts link requests;
        // parkFromLink returns null on success or a refusal key.
        var bay = home.map(h -> Recovery.loadedBay(server, h)).orElse(null);
        if (bay == null || !bay.acceptsFromLink()) {
            return CompanionLinkActions.Outcome.refuse("no_bay");
        }
        String refusal = bay.parkFromLink(entity);
        return refusal == null
                ? CompanionLinkActions.Outcome.done()
                : CompanionLinkActions.Outcome.refuse(reason(refusal));
    }

    @Override
    public CompanionLinkActions.Outcome reclaim(UUID owner, UUID companionId) {
        // The steps run in this order: ownership, LOST state, bay, charge, park. No credits are
        // taken until every earlier check has passed.
        Optional<LedgerEntry> entry = entry(companionId);
        if (entry.isEmpty() || !owner.equals(entry.get().owner())) {
            return CompanionLinkActions.Outcome.refuse("not_owner");
        }
        if (!entry.get().is(LedgerEntry.State.LOST)) {
            return CompanionLinkActions.Outcome.refuse("not_lost");
        }
        CompanionRecord record = entry.get().snapshot();
        Optional<HomePos> home = record.home();
        var bay = home.map(h -> Recovery.loadedBay(server, h)).orElse(null);
        if (bay == null || !bay.acceptsFromLink()) {
            return CompanionLinkActions.Outcome.refuse("no_bay");
        }
        long cost = Recovery.reclaimCost();
        // A cost of zero or less skips the currency call entirely.
        if (cost > 0 && !CurrencyApi.withdraw(owner, CoreCurrencies.CREDITS, cost, "nerocompanion", "companion_reclaim")) {
            return CompanionLinkActions.Outcome.refuse("reclaim_cost");
        }
        // If parking fails after the charge, the same amount is deposited back, so the owner pays
        // nothing for a failed reclaim.
        if (!bay.parkRecordFromLink(record)) {
            if (cost > 0) {
                CurrencyApi.deposit(owner, CoreCurrencies.CREDITS, cost, "nerocompanion", "companion_reclaim");
            }
            return CompanionLinkActions.Outcome.refuse("no_bay");
        }
        // home.get() cannot be empty here, because an empty home maps to a null bay and was
        // refused above. Adoption and progress run only after a successful park.
        Recovery.adoptParked(server, record, home.get());
        CompanionProgress.recovered(server, owner);
        return CompanionLinkActions.Outcome.done();
    }

    @Override
    public CompanionLinkActions.Outcome rename(UUID owner, UUID companionId, String requestedName) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player == null) {
            return CompanionLinkActions.Outcome.refuse("owner_offline");
        }
        var entity = loaded(owner, companionId);
        if (entity == null) {
            return CompanionLinkActions.Outcome.refuse("not_loaded");
        }
        // An empty cleaned name skips the filter and is treated as not filtered.
        String cleaned = RenameRules.clean(requestedName);
        CompletableFuture<Boolean> filtered;
        try { // if the text filter throws, the request is refused as filtered
            filtered = cleaned.isEmpty()
                    ? CompletableFuture.completedFuture(false)
                    : player.getTextFilter().processStreamMessage(cleaned).thenApply(FilteredText::isFiltered);
        } catch (RuntimeException failure) {
            return CompanionLinkActions.Outcome.refuse("filtered");
        }
        // Any exceptional completion of the filter counts as filtered.
        filtered = filtered.exceptionally(error -> true); // a filter that fails must not let a name through
        // If the answer is already available, the rename is decided and applied now, and the
        // outcome is returned directly.
        if (filtered.isDone()) {
            return apply(entity, owner, decide(entity, cleaned, filtered.join()));
        }
        // The filter answers later: decide on the server thread then, and tell the owner about a
        // refusal if they are still online.
        filtered.thenAcceptAsync(isFiltered -> {
            // With the server as the executor, this runs on the server thread. If the entity was
            // removed in the meantime, decide gives null, apply refuses, and the message falls
            // back to the not_live key.
            RenameRules.Result result = decide(entity, cleaned, isFiltered);
            var outcome = apply(entity, owner, result);
            // Only refusals are reported; a successful rename sends no message here.
            if (!outcome.ok()) {
                ServerPlayer now = server.getPlayerList().getPlayer(owner);
                if (now != null) {
                    String key = result == null ? "gui.nerocompanion.reason.not_live" : result.outcome().key();
                    now.sendSystemMessage(
                            Feedbacks.component(Payloads.Feedback.deny(key)), true);
                }
            }
        }, server);
        // The caller learns that the result arrives later, through the message above rather than
        // this return value.
        return CompanionLinkActions.Outcome.later();
    }

    /** Decides the rename once the filter has answered; null if the companion is gone. */
    private static RenameRules.Result decide(CompanionEntity entity,
            String cleaned, boolean isFiltered) {
        // A removed entity gives null, which apply turns into a not_loaded refusal.
        if (entity.isRemoved()) {
            return null;
        }
        // The filter check passed to RenameRules ignores its text and returns the answer that was
        // already computed.
        return RenameRules.decide(entity.companionName(), cleaned, text -> isFiltered);
    }

    private static CompanionLinkActions.Outcome apply(CompanionEntity entity, UUID owner,
            RenameRules.Result result) {
        // Removal and ownership are checked again because the delayed path can run after either
        // one has changed.
        if (result == null || entity.isRemoved() || !owner.equals(entity.ownerId())) {
            return CompanionLinkActions.Outcome.refuse("not_loaded");
        }
        return switch (result.outcome()) {
            // Both RENAMED and CLEARED store the name carried by the result.
            case RENAMED, CLEARED -> {
                entity.setCompanionName(result.name());
                yield CompanionLinkActions.Outcome.done();
            }
            case SAME -> CompanionLinkActions.Outcome.refuse("same_name");
            case FILTERED -> CompanionLinkActions.Outcome.refuse("filtered");
        };
    }

    private CompanionEntity loaded(UUID owner, UUID companionId) {
        // An entity is rejected if it cannot be found, is inert, or has a different owner, so
        // every caller gets either null or an owned, active companion.
        var entity = ServerActions.find(server, companionId);
        return (entity == null || entity.isInert() || !owner.equals(entity.ownerId())) ? null : entity;
    }

    /** Refusals come as full keys; the link wants the last segment as the short reason. */
    static String reason(String key) {
        // Null or blank keys become "refused". Otherwise only the text after the last dot is kept,
        // for example "gui.nerocompanion.reason.not_live" gives "not_live", and a key with no dot
        // is returned whole.
        if (key == null || key.isBlank()) {
            return "refused";
        }
        int dot = key.lastIndexOf('.');
        return dot >= 0 ? key.substring(dot + 1) : key;
    }
}
