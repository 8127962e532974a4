package za.co.weldedor.nerocompanion.map;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.network.ServerActions;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerolandcore.map.MapViewer;

/**
 * Where the map asks about companions: the ledger entries, live positions, and bays.
 *
 * <p>The interface is the test seam; {@link #SERVER} reads a live server.
 */
public interface CompanionMapSource {

    /** This viewer's ledger entries, or none without a server. */
    List<LedgerEntry> entriesOf(MapViewer viewer);

    /**
     * The companion's live position, when it is found on the server, not inert, and
     * still owned by the entry's owner.
     */
    Optional<HomePos> liveAt(MapViewer viewer, LedgerEntry entry);

    /**
     * Whether there is a bay at this home.
     *
     * <p>An unloaded spot counts as a bay; a loaded spot counts only when it holds a
     * bay block entity.
     */
    boolean isBay(MapViewer viewer, HomePos home);

    /** The live server. */
    CompanionMapSource SERVER = new CompanionMapSource() {
        @Override
        public List<LedgerEntry> entriesOf(MapViewer viewer) {
            MinecraftServer server = viewer.server();
            // Without a server this yields an empty list, so the provider draws nothing.
            return server == null ? List.of() : Recovery.book(server).entriesOf(viewer.id());
        }

        @Override
        public Optional<HomePos> liveAt(MapViewer viewer, LedgerEntry entry) {
            MinecraftServer server = viewer.server();
            if (server == null) {
                return Optional.empty();
            }
            CompanionEntity companion = ServerActions.find(server, entry.companionId());
            UUID owner = entry.owner();
            // A missing companion, an inert one, or one whose owner differs from the entry's gives
            // empty. The provider then falls back to the ledger's last known spot and marks it
            // last seen; a null current owner also counts as a mismatch.
            if (companion == null || companion.isInert() || !owner.equals(companion.ownerId())) {
                return Optional.empty();
            }
            return Optional.of(Recovery.at(companion));
        }

        @Override
        public boolean isBay(MapViewer viewer, HomePos home) {
            MinecraftServer server = viewer.server();
            if (server == null) {
                return false;
            }
            // Only the level the home belongs to is consulted; the loop ends at the first match.
            for (ServerLevel level : server.getAllLevels()) {
                if (!home.isIn(level)) {
                    continue;
                }
                if (!level.isLoaded(home.pos())) {
                    // An unloaded spot is answered without reading its block, so a bay in an
                    // unloaded chunk stays listed.
                    return true;
                }
                BlockEntity block = level.getBlockEntity(home.pos());
                // A loaded spot counts only when its block entity is a bay; anything else,
                // including no block entity, gives false.
                return block instanceof CompanionBayBlockEntity;
            }
            // A home whose level is not on this server is not a bay.
            return false;
        }
    };
}
