package za.co.weldedor.nerocompanion.privacy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.compat.creatures.CreaturePets;
import za.co.weldedor.nerocompanion.data.CapsuleVault;
import za.co.weldedor.nerocompanion.data.RecoveryLedger;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.hud.HudBoard;
import za.co.weldedor.nerocompanion.incubation.IncubatorStore;
import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.link.CompanionLinkEvents;
import za.co.weldedor.nerocompanion.mining.BotFocus;
import za.co.weldedor.nerocompanion.mining.MiningCorners;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.salvage.Salvage;
import za.co.weldedor.nerocompanion.salvage.SalvageHold;
import za.co.weldedor.nerocompanion.scheduler.CompanionIndex;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Forgets a player across every NeroCompanion store.
 *
 * <p>Loaded companions owned by the player are unbound first, then each registered store erases what it
 * keeps about the player.
 */
public final class CompanionErasure {

    /**
     * One place personal data can live.
     */
    public interface Store {
        String name();

        void erase(@Nullable MinecraftServer server, UUID player);

        /** Backs up the store after erasing; stores without saved data do nothing. */
        default void backup(@Nullable MinecraftServer server) {
        }
    }

    /**
     * Insertion order is the order stores are erased in.
     */
    private static final List<Store> STORES = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private CompanionErasure() {
    }

    /** Install the stores and register with the core erasure and export hooks. Runs only once. */
    public static void init() {
        // compareAndSet keeps a second or concurrent call from adding the stores twice.
        if (!REGISTERED.compareAndSet(false, true)) {
            // Already registered; a second call must not add the stores twice.
            return;
        }

        // Each store erases and then backs up, so the backup holds the erased state.
        STORES.add(new Store() {
            @Override
            public String name() {
                return "recovery_ledger";
            }

            @Override
            public void erase(@Nullable MinecraftServer server, UUID player) {
                if (server != null) {
                    RecoveryLedger.book(server).forgetOwner(player);
                }
            }

            @Override
            public void backup(@Nullable MinecraftServer server) {
                if (server != null) {
                    net.minecraft.server.level.ServerLevel overworld = server.overworld();
                    SavedDataRecovery.backupNow(overworld, RecoveryLedger.TYPE,
                            RecoveryLedger.get(server), "nerocompanion:recovery_ledger");
                }
            }
        });
        STORES.add(new Store() {
            @Override
            public String name() {
                return "salvage_hold";
            }

            @Override
            public void erase(@Nullable MinecraftServer server, UUID player) {
                // Clear the in-memory cache as well as the saved book.
                Salvage.forgetOwner(player);
                if (server != null) {
                    SalvageHold.book(server).forgetOwner(player);
                }
            }

            @Override
            public void backup(@Nullable MinecraftServer server) {
                if (server != null) {
                    net.minecraft.server.level.ServerLevel overworld = server.overworld();
                    SavedDataRecovery.backupNow(overworld, SalvageHold.TYPE,
                            SalvageHold.get(server), "nerocompanion:salvage_hold");
                }
            }
        });
        STORES.add(new Store() {
            @Override
            public String name() {
                return "capsule_vault";
            }

            @Override
            public void erase(@Nullable MinecraftServer server, UUID player) {
                if (server != null) {
                    CapsuleVault.get(server).forgetOwner(player);
                }
            }

            @Override
            public void backup(@Nullable MinecraftServer server) {
                if (server != null) {
                    net.minecraft.server.level.ServerLevel overworld = server.overworld();
                    SavedDataRecovery.backupNow(overworld, CapsuleVault.TYPE,
                            CapsuleVault.get(server), "nerocompanion:capsule_vault");
                }
            }
        });
        STORES.add(new Store() {
            @Override
            public String name() {
                return "incubators";
            }

            @Override
            public void erase(@Nullable MinecraftServer server, UUID player) {
                if (server != null) {
                    Incubators.forgetOwner(server, player);
                }
            }

            @Override
            public void backup(@Nullable MinecraftServer server) {
                if (server != null) {
                    net.minecraft.server.level.ServerLevel overworld = server.overworld();
                    SavedDataRecovery.backupNow(overworld, IncubatorStore.TYPE,
                            IncubatorStore.get(server), "nerocompanion:incubators");
                }
            }
        });
        // Ignores the server, so it is cleared even when the server is null.
        STORES.add(memory("creature_pets", (server, player) -> CreaturePets.forgetOwner(player)));
        STORES.add(memory("session_memory", (server, player) -> {
            // In-memory state keyed by the player.
            BotFocus.forget(player);
            MiningCorners.forget(player);
            CompanionLinkEvents.forget(player);
            if (server != null) {
                CompanionIndex.forServer(server).removeOwner(player);
                HudBoard.forServer(server).entriesFor(player)
                        .forEach(e -> HudBoard.forServer(server).remove(e.companionId()));
            }
        }));

        // Stores kept by CompanionPrivacy.
        STORES.addAll(CompanionPrivacy.erasureStores());

        // Registered only after STORES is filled, so a hook call never sees a partial list.
        PlayerDataErasure.register(CompanionErasure::erase);

        PlayerDataExport.register("nerocompanion", CompanionPrivacy::coreExport);
    }

    /** A store with no saved data, so it has nothing to back up. */
    private static Store memory(String name, BiConsumer<MinecraftServer, UUID> clear) {
        return new Store() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public void erase(@Nullable MinecraftServer server, UUID player) {
                clear.accept(server, player);
            }
        };
    }

    public static List<Store> stores() {
        // Callers get a copy and cannot change the registered list.
        return List.copyOf(STORES);
    }

    /**
     * Forget the player. Loaded companions are unbound before the stores are erased.
     */
    public static void erase(@Nullable MinecraftServer server, UUID player) {
        if (server != null) {
            // Must run before the stores are erased. The recovery ledger and the companion index
            // are what it uses to find companions, and erasing clears the player from both.
            unbindLoaded(server, player);
        }
        // Every store is attempted before anything is allowed to throw, so one failing store does not
        // stop the others, and a partial erase never reports success.
        eraseStores(STORES, server, player);
    }

    /**
     * Erase across {@code stores}, attempting each and backing it up, then refusing to report success if
     * any attempt failed.
     */
    public static void eraseStores(List<Store> stores, @Nullable MinecraftServer server, UUID player) {
        int failed = 0;
        for (Store store : stores) {
            try {
                store.erase(server, player);
                // Runs only when erase did not throw.
                store.backup(server);
            } catch (Throwable t) {
                // Name, not cause: a store's message could embed the very id being erased.
                failed++;
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] erasing player data failed in store '{}' ({})",
                        store.name(), t.getClass().getName());
            }
        }
        if (failed > 0) {
            // The message carries only the count, never the player id.
            throw new IllegalStateException(
                    "NeroCompanion could not erase " + failed + " store(s)");
        }
    }

    /**
     * Unbind the player's companions found through the recovery ledger and the companion index.
     */
    public static void unbindLoaded(MinecraftServer server, UUID player) {
        // Works on a copy, so the loop does not depend on the ledger's list staying the same while
        // companions are unbound.
        List<LedgerEntry> entries = new ArrayList<>(RecoveryLedger.book(server).entriesOf(player));
        for (LedgerEntry entry : entries) {
            try {
                // Only LIVE entries with an entity and PARKED entries with a bay are acted on.
                // Other entries are skipped.
                if (entry.is(LedgerEntry.State.LIVE) && entry.entity().isPresent()) {
                    unbindEntity(server, entry.entity().get(), player);
                } else if (entry.is(LedgerEntry.State.PARKED) && entry.bay().isPresent()) {
                    CompanionBayBlockEntity bay = Recovery.loadedBay(server, entry.bay().get());
                    // null when the bay is not loaded.
                    if (bay != null) {
                        bay.unbindOwner(player);
                    }
                }
            } catch (RuntimeException failed) {
                // One companion failing must not stop the rest.
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] a companion could not be unbound during erasure ({})",
                        failed.getClass().getName());
            }
        }

        // The index can also list companions the ledger does not.
        for (UUID id : CompanionIndex.forServer(server).entitiesOf(player)) {
            try {
                unbindEntity(server, id, player);
            } catch (RuntimeException failed) {
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] a companion could not be unbound during erasure ({})",
                        failed.getClass().getName());
            }
        }
    }

    private static void unbindEntity(MinecraftServer server, UUID id, UUID player) {
        // Only loaded entities can be found. A companion that is not loaded is passed over without
        // a warning.
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
            net.minecraft.world.entity.Entity entity = level.getEntity(id);
            if (entity instanceof CompanionEntity companion && !companion.isRemoved()
                    && player.equals(companion.ownerId())) {
                companion.unbindForErasure();
                return;
            }
        }
    }
}
