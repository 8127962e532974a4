// Stand-in for the NeroLand core library's MapLayerRegistry (za.co.weldedor.nerolandcore.map): the registered layer
// providers, and the query that asks each of them for the markers in a window, up to a per-layer limit. Written
// from the project's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MapLayerRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/Map");
    private static final List<MapLayerProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private MapLayerRegistry() {
    }

    /** Adds a provider; its layer ids must not be taken by another provider. */
    public static synchronized void register(MapLayerProvider provider) {
        Set<Identifier> taken = layers().stream().map(MapLayerInfo::layer).collect(Collectors.toSet());
        for (MapLayerInfo info : provider.layers()) {
            if (taken.contains(info.layer())) {
                throw new IllegalArgumentException("map layer " + info.layer() + " is already registered");
            }
        }
        PROVIDERS.add(provider);
    }

    /** Every registered layer. */
    public static List<MapLayerInfo> layers() {
        List<MapLayerInfo> out = new ArrayList<>();
        for (MapLayerProvider provider : PROVIDERS) {
            out.addAll(provider.layers());
        }
        return out;
    }

    /**
     * The markers every provider places in the window for the viewer, at most {@code perLayer} on each layer.
     * Markers on a layer their provider did not declare, or outside the dimension or window, are dropped.
     */
    public static List<MapMarker> query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds,
            int perLayer) {
        List<MapMarker> out = new ArrayList<>();
        for (MapLayerProvider provider : PROVIDERS) {
            Set<Identifier> own = provider.layers().stream().map(MapLayerInfo::layer).collect(Collectors.toSet());
            Map<Identifier, Integer> counts = new HashMap<>();
            MapLayerSink sink = new MapLayerSink() {
                @Override
                public boolean isFull(Identifier layer) {
                    return !own.contains(layer) || counts.getOrDefault(layer, 0) >= perLayer;
                }

                @Override
                public void marker(MapMarker marker) {
                    if (marker == null || isFull(marker.layer()) || !marker.dimension().equals(dimension)
                            || !bounds.contains(marker.pos().getX(), marker.pos().getZ())) {
                        return;
                    }
                    counts.merge(marker.layer(), 1, Integer::sum);
                    out.add(marker);
                }
            };
            try {
                provider.query(viewer, dimension, bounds, sink);
            } catch (RuntimeException failure) {
                LOGGER.warn("Map layer provider {} failed ({})", provider.modId(), failure.getClass().getName());
            }
        }
        return out;
    }
}
