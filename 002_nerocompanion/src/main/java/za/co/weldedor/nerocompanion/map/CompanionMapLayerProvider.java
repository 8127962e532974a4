package za.co.weldedor.nerocompanion.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerSink;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapScope;
import za.co.weldedor.nerolandcore.map.MapViewer;

/**
 * Feeds the map companion overlays with where the viewer's companions are and,
 * on a separate layer, where that viewer's bays are.
 *
 * <p>This class reads the ledger, settles where each companion stands now, and
 * lists bays; only the viewer's own entries are drawn.
 */
public final class CompanionMapLayerProvider implements MapLayerProvider {

    /**
     * Both layers are OWNER-scoped and match the ids and icons in CompanionMapLayers.
     */
    private static final List<MapLayerInfo> LAYERS = List.of(
            MapLayerInfo.of(CompanionMapLayers.COMPANIONS, "map.layer.nerocompanion.companions", CompanionMapLayers.ICON_COMPANION, MapScope.OWNER),
            MapLayerInfo.of(CompanionMapLayers.HOME_BAYS, "map.layer.nerocompanion.home_bays", CompanionMapLayers.ICON_BAY, MapScope.OWNER));

    private final CompanionMapSource source;

    public CompanionMapLayerProvider(CompanionMapSource source) {
        this.source = source;
    }

    @Override
    public String modId() {
        return "nerocompanion";
    }

    @Override
    public List<MapLayerInfo> layers() {
        return LAYERS;
    }

    /** A marker waiting to be emitted, with the position it is sorted by. */
    private record Placed(MapMarker.Builder marker, BlockPos pos) {}

    @Override
    public void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink) {
        // A missing viewer, dimension or window emits nothing rather than failing.
        if (viewer == null || dimension == null || bounds == null) {
            return;
        }
        // Entries are filtered by owner again after the source's per-viewer lookup, so only the
        // viewer's own entries reach either layer.
        List<LedgerEntry> entries = own(source.entriesOf(viewer), viewer.id());
        if (entries.isEmpty()) {
            return;
        }
        Identifier dim = dimension.identifier();
        // Markers are ordered by distance from the viewer, or from the window's centre when the viewer has no position.
        int originX = viewer.position().map(pos -> pos.getX()).orElse(bounds.centreX());
        int originZ = viewer.position().map(pos -> pos.getZ()).orElse(bounds.centreZ());

        // A layer the sink already reports full is skipped entirely, which saves the live lookups
        // and bay checks.
        if (!sink.isFull(CompanionMapLayers.COMPANIONS)) {
            List<Placed> companions = new ArrayList<>();
            for (LedgerEntry entry : entries) {
                Placed placed = companion(viewer, entry, dimension, dim, bounds);
                if (placed != null) {
                    companions.add(placed);
                }
            }
            emit(companions, CompanionMapLayers.COMPANIONS, originX, originZ, sink);
        }
        if (!sink.isFull(CompanionMapLayers.HOME_BAYS)) {
            List<HomePos> bays = bays(viewer, entries);
            List<Placed> placed = new ArrayList<>();
            // The label number is the bay's index in the full sorted list, counted before the
            // window filter. A bay therefore keeps its number as the window moves.
            for (int i = 0; i < bays.size(); i++) {
                HomePos bay = bays.get(i);
                if (!bay.dimension().equals(dim) || !bounds.contains(bay.pos().getX(), bay.pos().getZ())) {
                    continue;
                }
                int parked = 0;
                for (LedgerEntry entry : entries) {
                    // This counts only PARKED entries whose bay equals this one. It runs once per
                    // drawn bay over all entries.
                    if (entry.is(LedgerEntry.State.PARKED) && entry.bay().filter(bay::equals).isPresent()) {
                        parked++;
                    }
                }
                placed.add(new Placed(MapMarker.builder(bayId(bay), CompanionMapLayers.HOME_BAYS, dimension, bay.pos())
                        .label(MapLabel.translatable("map.nerocompanion.home_bay", new String[]{Integer.toString(i + 1)}))
                        .detail(MapLabel.translatable("map.nerocompanion.home_bay.parked", new String[]{Integer.toString(parked)})),
                        bay.pos()));
            }
            emit(placed, CompanionMapLayers.HOME_BAYS, originX, originZ, sink);
        }
    }

    /**
     * A companion's marker, or nothing when it has no spot in this window.
     *
     * <p>Only LIVE and LOST entries are drawn. A live position wins over the ledger's
     * last known one; a lost companion is drawn at its last known spot with the lost
     * icon, and a live one without a current position is marked as last seen.
     */
    private Placed companion(
            MapViewer viewer, LedgerEntry entry, ResourceKey<Level> dimension, Identifier dim, MapBounds bounds) {
        // Entries in any state other than LIVE or LOST get no marker. Lost companions never get a
        // live lookup.
        boolean lost = entry.is(LedgerEntry.State.LOST);
        if (!lost && !entry.is(LedgerEntry.State.LIVE)) {
            return null;
        }
        Optional<HomePos> live = lost ? Optional.empty() : source.liveAt(viewer, entry);
        // A live position replaces the ledger's last known one; only without it does the marker
        // fall back to the ledger.
        Optional<HomePos> at = live.isPresent() ? live : entry.lastKnown();
        if (at.isEmpty() || !at.get().dimension().equals(dim)) {
            return null;
        }
        BlockPos pos = at.get().pos();
        if (!bounds.contains(pos.getX(), pos.getZ())) {
            return null;
        }
        CompanionRecord record = entry.snapshot();
        MapMarker.Builder marker = MapMarker.builder(companionId(entry), CompanionMapLayers.COMPANIONS, dimension, pos)
                .label(name(record));
        if (lost) {
            marker.icon(CompanionMapLayers.ICON_LOST)
                    .detail(MapLabel.translatable("map.nerocompanion.companion.lost", new String[0]));
        } else if (live.isEmpty()) {
            marker.detail(MapLabel.translatable("map.nerocompanion.companion.last_seen", new String[0]));
        }
        return new Placed(marker, pos);
    }

    /**
     * Emits nearest first, stopping once the sink reports the layer full.
     */
    private static void emit(List<Placed> placed, Identifier layer, int x, int z, MapLayerSink sink) {
        // List.sort is stable, so markers at equal distance keep their input order.
        placed.sort(Comparator.comparingLong(item -> distanceSq(item.pos(), x, z)));
        for (Placed p : placed) {
            // Fullness is checked before every marker, so the sink's limit cuts off the farthest
            // markers first.
            if (sink.isFull(layer)) {
                return;
            }
            sink.marker(p.marker().build());
        }
    }

    /**
     * Keeps only the entries owned by the viewer.
     */
    static List<LedgerEntry> own(List<LedgerEntry> entries, UUID viewer) {
        List<LedgerEntry> out = new ArrayList<>();
        for (LedgerEntry entry : entries) {
            // An entry with a null owner never matches and is dropped.
            if (viewer.equals(entry.owner())) {
                out.add(entry);
            }
        }
        return out;
    }

    /** Every bay of the viewer: bays holding parked entries, then snapshot homes the source confirms as bays; sorted by dimension and position. */
    List<HomePos> bays(MapViewer viewer, List<LedgerEntry> entries) {
        // Insertion order is kept and duplicate bays collapse, relying on HomePos equality.
        Set<HomePos> found = new LinkedHashSet<>();
        for (LedgerEntry entry : entries) {
            if (entry.is(LedgerEntry.State.PARKED) && entry.bay().isPresent()) {
                found.add(entry.bay().get());
            }
        }
        for (LedgerEntry entry : entries) {
            Optional<HomePos> home = entry.snapshot().home();
            // Homes already found as parked bays skip the isBay check. A home becomes a bay only
            // when the source confirms it.
            if (home.isPresent() && !found.contains(home.get()) && source.isBay(viewer, home.get())) {
                found.add(home.get());
            }
        }
        List<HomePos> ordered = new ArrayList<>(found);
        // A fixed order (dimension id as text, then x, y, z) keeps bay numbering the same between
        // queries.
        ordered.sort(Comparator.comparing((HomePos p) -> p.dimension().toString())
                .thenComparingInt(p -> p.pos().getX())
                .thenComparingInt(p -> p.pos().getY())
                .thenComparingInt(p -> p.pos().getZ()));
        return ordered;
    }

    static MapLabel name(CompanionRecord record) {
        // A blank or absent name falls back to the type's translation key. Type
        // nerocompanion:robot/small gives "entity.nerocompanion.robot.small".
        Optional<String> name = record.name().filter(n -> !n.isBlank());
        if (name.isPresent()) {
            return MapLabel.literal(name.get());
        }
        Identifier type = record.type();
        return MapLabel.translatable("entity." + type.getNamespace() + "." + type.getPath().replace('/', '.'),
                new String[0]);
    }

    static String companionId(LedgerEntry entry) {
        return "companion/" + entry.companionId();
    }

    static String bayId(HomePos bay) {
        // The id is built from coordinates alone, e.g. a bay at (10, 64, -3) gives "bay/10_64_-3".
        return "bay/" + bay.pos().getX() + "_" + bay.pos().getY() + "_" + bay.pos().getZ();
    }

    private static long distanceSq(BlockPos pos, int x, int z) {
        // Widening to long before subtracting keeps the coordinate difference from wrapping in int
        // arithmetic.
        long dx = pos.getX() - (long) x;
        long dz = pos.getZ() - (long) z;
        return dx * dx + dz * dz;
    }
}
