// Stand-in for the NeroLand core library's MapLayerProvider (za.co.weldedor.nerolandcore.map): a mod's source of map
// layers and their markers. Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface MapLayerProvider {

    String modId();

    List<MapLayerInfo> layers();

    void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink);
}
