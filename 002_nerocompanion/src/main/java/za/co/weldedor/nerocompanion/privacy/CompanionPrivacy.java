/*
 * Decides whether companion names, chatter and push messages are allowed for a player, by
 * combining the server config with that player's saved PrivacyPrefs row. It also stamps each
 * player's activity clock at login, and builds the export JSON and writes it to a file. It adapts
 * each of the mod's data stores into RetentionSweep and CompanionErasure entries, and clears
 * personal data from tombstoned capsules carried by online players. The static COOLDOWN is one
 * table shared by three paths: export acquires and refunds slots in it, the retention "memory"
 * entry forgets owners, and the erasure "exports" entry forgets owners too.
 */
package za.co.weldedor.nerocompanion.privacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.compat.creatures.CreaturePets;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.data.CapsuleVault;
import za.co.weldedor.nerocompanion.data.RecoveryLedger;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.incubation.IncubatorStore;
import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.recovery.ReclaimRecords;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerocompanion.salvage.Salvage;
import za.co.weldedor.nerocompanion.salvage.SalvageHold;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/** Privacy glue: gates over config and per-player preferences, the capsule-name sweep,
 * the retention and erasure stores, and the export entry point. */
public final class CompanionPrivacy {

    /**
     * A single shared instance, so a throttle taken by export is the same entry that the retention
     * and erasure paths later remove.
     */
    public static final ExportCooldown COOLDOWN = new ExportCooldown();

    /** Ticks between capsule-name reclaim sweeps (~10 s). */
    public static final long CAPSULE_NAME_SWEEP_TICKS = 200;

    private CompanionPrivacy() {
    }

    /**
     * Looks the saved-data store up again on every call instead of caching it, so each gate reads
     * the store as it is now.
     */
    public static PrivacyPrefs prefs(MinecraftServer server) {
        return PrivacyPrefs.get(server);
    }

    /** True when creatures' persisted names are shown for this player's companions. */
    public static boolean namesShown(@Nullable MinecraftServer server, @Nullable UUID owner) {
        // When either the server or the owner is unknown, the prefs argument is null and only the
        // config rail decides. For example, allowNames true with a null owner gives true.
        return namesShown(NeroCompanionConfig.allowNames(),
                server == null || owner == null ? null : prefs(server), owner);
    }

    /** Core of the names gate. Two independent switches — the server rail and the
     * owner's own setting — and either one being off hides the name. */
    public static boolean namesShown(boolean serverAllows,
                                     @Nullable PrivacyPrefs prefs,
                                     @Nullable UUID owner) {
        if (!serverAllows) {
            return false;
        }
        // A player with no stored row counts as not opted out, so only an explicit NAMES switch
        // set to off hides the name.
        return prefs == null || owner == null || !prefs.isOff(owner, PrivacyPrefs.Setting.NAMES);
    }

    /** Whether a captured name is hidden when applied:
     * <ul>
     *   <li>not in a server level → not hidden;
     *   <li>off the server thread → hidden;
     *   <li>resolving the names gate throws → hidden.
     * </ul> Otherwise the name is hidden exactly when the names gate says it is not shown. */
    public static boolean hideOnApply(boolean serverLevel,
                                      boolean serverThread,
                                      BooleanSupplier namesShown) {
        // Checked first, so outside a server level the result is false even when the call is also
        // off the server thread.
        if (!serverLevel) {
            return false;
        }
        // Off the server thread the result is true without calling the supplier at all.
        if (!serverThread) {
            return true;
        }
        // Any runtime failure inside the supplier fails closed: the name is hidden.
        try {
            return !namesShown.getAsBoolean();
        } catch (RuntimeException re) {
            return true;
        }
    }

    /** Companion-initiated chat content; allowed when the server or player is unknown. */
    public static boolean chatterAllowed(@Nullable MinecraftServer server, @Nullable UUID player) {
        // Fails open. The prefs store is only read once both the server and the player are known,
        // because the || short-circuits.
        return server == null || player == null
                || !prefs(server).isOff(player, PrivacyPrefs.Setting.CHATTER);
    }

    /** Out-of-session push delivery; refused when the server or owner is unknown. */
    public static boolean pushAllowed(@Nullable MinecraftServer server, @Nullable UUID owner) {
        // Fails closed, the opposite default to chatter: a null server or owner refuses push, and
        // the store is never read.
        return server != null && owner != null
                && !prefs(server).isOff(owner, PrivacyPrefs.Setting.PUSH);
    }

    public static void set(MinecraftServer server, UUID player,
                           PrivacyPrefs.Setting what, boolean off) {
        // Every toggle stamps the current wall time as the row's lastSeen, so changing a setting
        // also counts as activity for retention. It creates the row if none exists.
        prefs(server).set(player, what, off, System.currentTimeMillis());
    }

    /** Login hook: the activity-retention clock ticks for every player who holds
     * something — a privacy row or any store entry. A failure is logged and never
     * fails the join. */
    public static void playerJoined(ServerPlayer player) {
        // Without a server nothing is recorded, and the join proceeds.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        try {
            UUID id = player.getUUID();
            PrivacyPrefs prefs = prefs(server);
            // The guard stops seen() from creating a fresh row for a player who holds nothing,
            // since seen builds on row(), which falls back to DEFAULT. Checking prefs first skips
            // the four store lookups when a row already exists.
            if (prefs.holdsFor(id) || holdsAnything(server, id)) {
                prefs.seen(id, System.currentTimeMillis());
            }
        } catch (RuntimeException re) {
            // Only the exception class name is logged, not its message.
            NeroCompanionCommon.LOGGER.warn(
                    "[NeroCompanion] the privacy activity clock could not be updated ({})",
                    re.getClass().getName());
        }
    }

    private static boolean holdsAnything(MinecraftServer server, UUID owner) {
        // True if any one of the four stores has an entry for the owner; for incubators this means
        // the owner has placed at least one.
        return RecoveryLedger.book(server).holdsFor(owner)
                || CapsuleVault.get(server).holdsFor(owner)
                || SalvageHold.book(server).holdsFor(owner)
                || !IncubatorStore.get(server).placedBy(owner).isEmpty();
    }

    /**
     * A sealed interface, so a switch over the three records can be exhaustive.
     */
    public sealed interface ExportResult {
        record Written(String relativePath) implements ExportResult {
        }

        record Cooldown(long secondsLeft) implements ExportResult {
        }

        record Failed() implements ExportResult {
        }
    }

    /**
     * Reads the config values at call time, so each export reflects the current settings.
     */
    public static CompanionExport.Settings exportSettings() {
        return new CompanionExport.Settings(NeroCompanionConfig.allowNames(),
                NeroCompanionConfig.ledgerRetentionDays(),
                NeroCompanionConfig.lostAfterOfflineDays());
    }

    /** Describes an export item value: item id and count for stacks, the plain string
     * form for anything else. */
    public static JsonElement describeItem(Object value) {
        JsonObject out = new JsonObject();
        if (value instanceof ItemStack stack) {
            // The registry key plus the count, for example {"item":"minecraft:stone","count":3}
            // for a stack of three stone.
            out.addProperty("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            out.addProperty("count", stack.getCount());
            return out;
        }
        // String.valueOf also turns a null value into the text "null" rather than throwing.
        out.addProperty("item", String.valueOf(value));
        return out;
    }

    /**
     * Takes now from the caller, so export stamps the document with the same instant it used for
     * the cooldown.
     */
    static JsonObject document(MinecraftServer server, UUID subject, long now) {
        CompanionExport.Sources sources = new CompanionExport.Sources(
                RecoveryLedger.book(server),
                CapsuleVault.get(server),
                SalvageHold.book(server),
                IncubatorStore.get(server),
                CreaturePets.petsOf(subject),
                CompanionPrivacy.prefs(server));
        return CompanionExport.build(subject, sources, exportSettings(),
                CompanionPrivacy::describeItem, now);
    }

    /** The whole export document as the core content-provider contribution. */
    public static JsonElement coreExport(MinecraftServer server, UUID owner) {
        // Builds the document with no cooldown and without writing any file.
        return document(server, owner, System.currentTimeMillis());
    }

    /** Writes the owner's export file, throttled by {@link #COOLDOWN}. */
    public static ExportResult export(MinecraftServer server, UUID owner) {
        long now = System.currentTimeMillis();
        // Returns whole seconds left. For example, with a 60000 ms cooldown, a previous slot at 0
        // and now at 15000, it computes (45000+999)/1000 = 45, which becomes Cooldown(45). A
        // result of 0 means the slot was taken.
        long wait = COOLDOWN.tryAcquire(owner, now, NeroCompanionConfig.exportCooldownMillis());
        if (wait > 0) {
            return new ExportResult.Cooldown(wait);
        }
        try {
            JsonObject document = document(server, owner, now);
            Path directory = CompanionExport.directory(server);
            // A missing folder is turned into an IOException, so it goes through the same refund
            // and logging path as a failed write.
            if (directory == null) {
                throw new IOException("no export folder");
            }
            return new ExportResult.Written(CompanionExport.write(directory, owner, document));
        } catch (IOException | RuntimeException re) {
            // Any failure ends as a clean Failed result, and the cooldown slot it
            // burned is refunded.
            COOLDOWN.refund(owner);
            NeroCompanionCommon.LOGGER.warn(
                    "[NeroCompanion] a privacy export could not be written ({}).",
                    re.getClass().getName());
            return new ExportResult.Failed();
        }
    }

    /** The stores the periodic retention sweep covers. */
    public static List<RetentionSweep.Store> retentionStores(MinecraftServer server) {
        // Each adapter resolves its store from the server on every call instead of capturing an
        // instance. Methods an adapter does not override fall back to the interface's defaults,
        // such as purgeUntouched for incubators and backup for memory and exports.
        List<RetentionSweep.Store> stores = new ArrayList<>();
        stores.add(new RetentionSweep.Store() {
            @Override public String name() { return "recovery_ledger"; }
            @Override public Set<UUID> owners() { return RecoveryLedger.book(server).owners(); }
            @Override public void purgeOwner(UUID owner) {
                RecoveryLedger.book(server).purgeOwner(owner); }
            @Override public int purgeUntouched(long now, long threshold) {
                return RecoveryLedger.book(server).purgeUntouched(now, threshold); }
            @Override public void backup() { SavedDataRecovery.backupNow(server.overworld(),
                    RecoveryLedger.TYPE,
                    RecoveryLedger.get(server), "nerocompanion:recovery_ledger"); }
        });
        stores.add(new RetentionSweep.Store() {
            @Override public String name() { return "capsule_vault"; }
            @Override public Set<UUID> owners() { return CapsuleVault.get(server).owners(); }
            @Override public void purgeOwner(UUID owner) {
                CapsuleVault.get(server).forgetOwner(owner); }
            @Override public int purgeUntouched(long now, long threshold) {
                return CapsuleVault.get(server).purgeOlderThan(now, threshold); }
            @Override public void backup() { SavedDataRecovery.backupNow(server.overworld(),
                    CapsuleVault.TYPE,
                    CapsuleVault.get(server), "nerocompanion:capsule_vault"); }
        });
        stores.add(new RetentionSweep.Store() {
            @Override public String name() { return "salvage_hold"; }
            @Override public Set<UUID> owners() { return SalvageHold.book(server).owners(); }
            @Override public void purgeOwner(UUID owner) {
                // Clears Salvage's state for the owner before the saved hold, so both forms of
                // salvage data are dropped together.
                Salvage.forgetOwner(owner);
                SalvageHold.book(server).forgetOwner(owner); }
            @Override public int purgeUntouched(long now, long threshold) {
                return SalvageHold.book(server).purgeUntouched(now, threshold); }
            @Override public void backup() { SavedDataRecovery.backupNow(server.overworld(),
                    SalvageHold.TYPE,
                    SalvageHold.get(server), "nerocompanion:salvage_hold"); }
        });
        stores.add(new RetentionSweep.Store() {
            @Override public String name() { return "incubators"; }
            @Override public Set<UUID> owners() {
                return IncubatorStore.get(server).owners(); }
            @Override public void purgeOwner(UUID owner) {
                // Goes through Incubators.forgetOwner with the server instead of editing
                // IncubatorStore directly.
                Incubators.forgetOwner(server,
                        owner); }
            @Override public void backup() { SavedDataRecovery.backupNow(server.overworld(),
                    IncubatorStore.TYPE,
                    IncubatorStore.get(server), "nerocompanion:incubators"); }
        });
        stores.add(new RetentionSweep.Store() {
            @Override public String name() { return "memory"; }
            // Reports no owners, so this entry only acts when asked to purge a given owner: it
            // drops pet memory and the export cooldown entry.
            @Override public Set<UUID> owners() { return Set.of(); }
            @Override public void purgeOwner(UUID owner) {
                CreaturePets.forgetOwner(owner);
                COOLDOWN.forget(owner); }
        });
        stores.add(new RetentionSweep.Store() {
            @Override public String name() { return "exports"; }
            @Override public Set<UUID> owners() { return Set.of(); }
            @Override public void purgeOwner(UUID owner) {
                // The directory may be null; it is passed to delete unchanged.
                CompanionExport.delete(CompanionExport.directory(server), owner); }
            @Override public int purgeUntouched(long now, long threshold) {
                // Expiry of export files is decided by purgeExpired using now only; the threshold
                // argument is not used here.
                return CompanionExport.purgeExpired(CompanionExport.directory(server), now); }
        });
        return stores;
    }

    /** The periodic retention sweep; the prefs store is the activity clock and backs
     * itself up after its own wipes. */
    public static PlayerDataErasure.PurgeResult sweep(MinecraftServer server) {
        PrivacyPrefs store = CompanionPrivacy.prefs(server);
        // The prefs store serves as the activity clock, and the callback lets the sweep back the
        // store up after it wipes rows.
        RetentionSweep.Activity clock = RetentionSweep.activity(store, () -> SavedDataRecovery
                .backupNow(server.overworld(), PrivacyPrefs.TYPE, store, "nerocompanion:privacy"));
        // True while the player is online; the sweep receives this test alongside the store list.
        Predicate<UUID> liveNow =
                id -> server.getPlayerList().getPlayer(id) != null;
        // The retention window comes from config in milliseconds, and unbindLoaded is the hook
        // handed over for acting on an owner's loaded companions.
        return RetentionSweep.run(retentionStores(server), clock,
                liveNow, owner -> CompanionErasure.unbindLoaded(server, owner), System.currentTimeMillis(),
                NeroCompanionConfig.ledgerRetentionMillis());
    }

    /** Companion's erasure participation: the prefs row and the export files together
     * with the in-memory cooldown. */
    static List<CompanionErasure.Store> erasureStores() {
        List<CompanionErasure.Store> stores = new ArrayList<>();
        stores.add(new CompanionErasure.Store() {
            @Override public String name() { return "privacy"; }

            @Override public void erase(@Nullable MinecraftServer server, UUID owner) {
                // With no server there is no prefs store, so both erase and backup do nothing.
                if (server != null) {
                    prefs(server).forget(owner);
                }
            }

            @Override public void backup(@Nullable MinecraftServer server) {
                if (server != null) {
                    SavedDataRecovery.backupNow(
                            server.overworld(), PrivacyPrefs.TYPE, prefs(server),
                            "nerocompanion:privacy");
                }
            }
        });
        stores.add(new CompanionErasure.Store() {
            @Override public String name() { return "exports"; }

            @Override public void erase(@Nullable MinecraftServer server, UUID owner) {
                // The cooldown entry is dropped even when the server is null, before the export
                // files are deleted through directory(server).
                COOLDOWN.forget(owner);
                CompanionExport.delete(CompanionExport.directory(server), owner);
            }
        });
        return stores;
    }

    /** The scrubbed network form of a capsule whose id is tombstoned and which still
     * carries personal data; empty otherwise. */
    public static Optional<CompanionRecord> scrubbedCapsule(
            CompanionRecord capsule,
            Predicate<UUID> tombstoned) {
        // A capsule whose id is not tombstoned is left alone.
        if (!tombstoned.test(capsule.companionId())) {
            return Optional.empty();
        }
        // A capsule counts as personal if it has a name, nonzero bond points, or an owner other
        // than NO_OWNER. A capsule that is already scrubbed fails all three, so it is not
        // rewritten or counted again.
        boolean personal = capsule.name().isPresent() || capsule.bondPoints() != 0
                || !CompanionRecord.NO_OWNER.equals(capsule.ownerId());
        // The record is first turned into its erased form, then converted with forNetwork.
        return personal ? Optional.of(ReclaimRecords.erased(capsule).forNetwork()) : Optional.empty();
    }

    /** Walks online players' inventories and ender chests and scrubs capsules whose id
     * is tombstoned in the ledger. Returns the number scrubbed. */
    public static int sweepCapsuleNames(MinecraftServer server) {
        RecoveryBook book = RecoveryLedger.book(server);
        // When the ledger holds no tombstones, no inventory is walked.
        if (!book.hasTombstones()) {
            return 0;
        }
        int scrubbed = 0;
        // Only online players are walked. Capsules held by offline players are reached on a later
        // sweep, once those players are online.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            scrubbed += scrub(player.getInventory(), book);
            scrubbed += scrub(player.getEnderChestInventory(), book);
        }
        return scrubbed;
    }

    private static int scrub(Container container, RecoveryBook book) {
        int scrubbed = 0;
        for (int index = 0; index < container.getContainerSize(); index++) {
            ItemStack stack = container.getItem(index);
            // Empty slots are skipped before the component lookup.
            if (stack.isEmpty()) {
                continue;
            }
            // A stack with no companion component is not a capsule and is skipped.
            CompanionRecord record = ModDataComponents.COMPANION.get(stack);
            if (record == null) {
                continue;
            }
            Optional<CompanionRecord> cleaned = scrubbedCapsule(record, book::isTombstoned);
            if (cleaned.isPresent()) {
                // The cleaned record is written back onto the same stack in place, and each
                // rewritten stack adds one to the count.
                ModDataComponents.COMPANION.set(stack, cleaned.get());
                scrubbed++;
            }
        }
        return scrubbed;
    }
}
