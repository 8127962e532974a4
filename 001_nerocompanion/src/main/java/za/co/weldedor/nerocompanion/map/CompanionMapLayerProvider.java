package za.co.weldedor.nerocompanion.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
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
 * Publishes companion (bot) markers ({@link CompanionMapLayers}).
 *
 * <ul>
 *   <li><b>Companions</b> - each ledger entry that is
 *       {@link LedgerEntry.State#LIVE live} (its live position from
 *       {@link CompanionMapSource#liveAt}, falling back to its last known
 *       position) or {@link LedgerEntry.State#LOST lost} (its last known
 *       position, shown under a lost icon). Entries in any other state
 *       contribute nothing.</li>
 *   <li><b>Home bays</b> - one marker per distinct bay: every
 *       {@link LedgerEntry#bay()} of a parked entry, plus every
 *       {@link CompanionRecord#home()} the source accepts as a bay. Each bay
 *       shows how many companions are parked in it.</li>
 * </ul>
 *
 * <p>The provider is stateless apart from its injected {@link CompanionMapSource}:
 * storage changes are picked up per {@link #query} call with no caching.
 */
public final class CompanionMapLayerProvider implements MapLayerProvider {

    /**
     * Both layers are OWNER-scoped, matching query(), which only publishes the viewer's own
     * companions. The list is immutable, so layers() can hand out the same instance on every call.
     */
    private static final List<MapLayerInfo> LAYERS = List.of(
            MapLayerInfo.of(CompanionMapLayers.COMPANIONS, "map.layer.nerocompanion.companions",
                    CompanionMapLayers.ICON_COMPANION, MapScope.OWNER),
            MapLayerInfo.of(CompanionMapLayers.HOME_BAYS, "map.layer.nerocompanion.home_bays",
                    CompanionMapLayers.ICON_BAY, MapScope.OWNER));

    private final CompanionMapSource source;

    /**
     * @param source server-side companion storage; must not be {@code null}
     *               ({@link CompanionMapLayers#register} passes
     *               {@link CompanionMapSource#SERVER})
     */
    public CompanionMapLayerProvider(CompanionMapSource source) {
        // Not null-checked here. A null source fails at the first query, when entriesOf is called.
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

    /**
     * A marker staged with its block position so a capped layer can publish its
     * nearest markers first.
     */
    private record Placed(MapMarker.Builder marker, BlockPos pos) {
    }

    @Override
    public void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink) {
        // A missing viewer, dimension or bounds publishes nothing rather than throwing.
        if (viewer == null || dimension == null || bounds == null) {
            return;
        }
        // Own companions only, filtered once.
        List<LedgerEntry> entries = own(source.entriesOf(viewer), viewer.id());
        if (entries.isEmpty()) {
            return; // nothing owned: nothing to publish
        }
        // HomePos dimensions are compared as ResourceLocations, while the marker builders still
        // take the ResourceKey.
        ResourceLocation dim = dimension.location();
        // Nearest-first (within each layer) when a shared cap drops anything,
        // keyed on the signed-in player; fall back to the view centre headless.
        int originX = viewer.position().map(Vec3i::getX).orElse(bounds.centreX());
        int originZ = viewer.position().map(Vec3i::getZ).orElse(bounds.centreZ());

        // Each layer checks the sink before doing any work, so a layer already at its cap skips
        // building its markers.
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
            // The label number comes from the position in the full sorted list, so skipped bays
            // still use up an index. With sorted bays [A in another dimension, B], B is labelled
            // "2".
            for (int i = 0; i < bays.size(); i++) {
                HomePos bay = bays.get(i);
                if (!bay.dimension().equals(dim) || !bounds.contains(bay.pos().getX(), bay.pos().getZ())) {
                    continue; // another dimension or off-screen
                }
                int parked = 0; // labels carry a 1-based index plus a parked count
                // Only PARKED entries whose bay equals this one are counted. A bay that comes only
                // from a record's home shows 0 parked.
                for (LedgerEntry entry : entries) {
                    if (entry.is(LedgerEntry.State.PARKED)
                            && entry.bay().filter(bay::equals).isPresent()) {
                        parked++;
                    }
                }
                placed.add(new Placed(MapMarker.builder(bayId(bay), CompanionMapLayers.HOME_BAYS,
                                dimension, bay.pos())
                        .label(MapLabel.translatable("map.nerocompanion.home_bay", Integer.toString(i + 1)))
                        .detail(MapLabel.translatable("map.nerocompanion.home_bay.parked",
                                Integer.toString(parked)))
                        , bay.pos()));
            }
            emit(placed, CompanionMapLayers.HOME_BAYS, originX, originZ, sink);
        }
    }

    /**
     * One companion marker, or {@code null} when the entry publishes nothing as
     * seen from {@code dimension}: neither live nor lost, no known position,
     * another dimension, or outside the bounds.
     */
    private Placed companion(MapViewer viewer, LedgerEntry entry, ResourceKey<Level> dimension,
                         ResourceLocation dim, MapBounds bounds) {
        // The LOST state is checked first. It takes the lost icon and never asks the source for a
        // live position.
        boolean lost = entry.is(LedgerEntry.State.LOST);
        if (!lost && !entry.is(LedgerEntry.State.LIVE)) {
            return null;
        }
        // Lost entries skip the live lookup and use the last known position.
        Optional<HomePos> live = lost ? Optional.empty()
                : source.liveAt(viewer, entry);
        // A LIVE entry with no live position falls back to its last known position and gets the
        // "last seen" detail.
        Optional<HomePos> at = live.isPresent() ? live : entry.lastKnown();
        if (at.isEmpty() || !at.get().dimension().equals(dim)) {
            return null;
        }
        BlockPos pos = at.get().pos();
        if (!bounds.contains(pos.getX(), pos.getZ())) {
            return null;
        }
        // The snapshot is used here only for the label.
        CompanionRecord record = entry.snapshot();
        MapMarker.Builder marker = MapMarker.builder(companionId(entry), CompanionMapLayers.COMPANIONS,
                        dimension, pos)
                .label(name(record));
        if (lost) {
            marker.icon(CompanionMapLayers.ICON_LOST)
                    .detail(MapLabel.translatable("map.nerocompanion.companion.lost"));
        } else if (live.isEmpty()) {
            // Known only from the ledger's last-known position.
            marker.detail(MapLabel.translatable("map.nerocompanion.companion.last_seen"));
        }
        return new Placed(marker, pos);
    }

    /**
     * Sort {@code placed} nearest-first (squared X/Z distance to {@code x, z}),
     * then publish through the sink in order. The sink enforces the per-layer
     * cap, so the cap cuts the FAR end and only the most distant markers are
     * dropped. The sort is stable, so ties keep input order.
     */
    private static void emit(List<Placed> placed, ResourceLocation layer, int x, int z, MapLayerSink sink) {
        // Sorting reorders the caller's list in place. Distance ignores Y, so a bay straight
        // overhead counts as nearest.
        placed.sort(Comparator.comparingLong(p -> distanceSq(p.pos(), x, z)));
        for (Placed p : placed) {
            // The sink is checked before every marker, not only once. If the sink is full at the
            // start, nothing is published.
            if (sink.isFull(layer)) {
                return; // cap hit: everything left is farther (the far end)
            }
            sink.marker(p.marker().build());
        }
    }

    /**
     * Entries owned by {@code viewer}; entries without an owner are dropped.
     */
    static List<LedgerEntry> own(List<LedgerEntry> entries, UUID viewer) {
        List<LedgerEntry> out = new ArrayList<>();
        for (LedgerEntry entry : entries) {
            // Calling equals on the viewer means a null owner just fails the match. The viewer id
            // itself must not be null.
            if (viewer.equals(entry.owner())) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Distinct bays: the bay of every parked entry plus every record's
     * {@link CompanionRecord#home()} the source accepts as a bay, in one
     * canonical order (dimension, then x, y, z).
     */
    List<HomePos> bays(MapViewer viewer, List<LedgerEntry> entries) {
        // The set removes duplicates by HomePos equality. Parked bays go in first, and the
        // contains check skips the isBay call for homes that are already known.
        Set<HomePos> found = new LinkedHashSet<>();
        for (LedgerEntry entry : entries) {
            if (entry.is(LedgerEntry.State.PARKED) && entry.bay().isPresent()) {
                found.add(entry.bay().get());
            }
        }
        for (LedgerEntry entry : entries) {
            entry.snapshot().home()
                    .filter(h -> !found.contains(h) && source.isBay(viewer, h))
                    .ifPresent(found::add);
        }
        // Canonical order - pin it so label indices are stable across queries.
        List<HomePos> ordered = new ArrayList<>(found);
        // Dimensions sort by their string form, then X, Y and Z. In one dimension, a bay at x=-3
        // comes before one at x=5 and is labelled 1.
        ordered.sort(Comparator.<HomePos, String>comparing(p -> p.dimension().toString())
                .thenComparingInt(p -> p.pos().getX())
                .thenComparingInt(p -> p.pos().getY())
                .thenComparingInt(p -> p.pos().getZ()));
        return ordered;
    }

    /** The companion's custom name, or the translated entity-type name when unnamed. */
    static MapLabel name(CompanionRecord record) {
        // A blank custom name counts as no name.
        Optional<String> name = record.name().filter(n -> !n.isBlank());
        if (name.isPresent()) {
            return MapLabel.literal(name.get());
        }
        ResourceLocation type = record.type();
        // For example, type nerocompanion:bots/miner becomes the key
        // "entity.nerocompanion.bots.miner".
        return MapLabel.translatable(
                "entity." + type.getNamespace() + "." + type.getPath().replace('/', '.'));
    }

    /** Namespaced companion marker id, from the companion id. */
    static String companionId(LedgerEntry entry) {
        return "companion/" + entry.companionId();
    }

    /** Bay marker id, from the bay's block position. */
    static String bayId(HomePos bay) {
        // For example, a bay at (10, 64, -3) gets the id "bay/10_64_-3". The dimension is not part
        // of the id.
        return "bay/" + bay.pos().getX() + "_" + bay.pos().getY() + "_" + bay.pos().getZ();
    }

    /** Squared horizontal distance; {@code long} so no int overflow. */
    private static long distanceSq(BlockPos pos, int x, int z) {
        // The cast comes before the subtraction. In int, 2,000,000,000 - (-2,000,000,000) would
        // already wrap.
        long dx = pos.getX() - (long) x;
        long dz = pos.getZ() - (long) z;
        return dx * dx + dz * dz;
    }
}
