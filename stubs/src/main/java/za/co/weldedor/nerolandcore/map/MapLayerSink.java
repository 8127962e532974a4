// Stand-in for the NeroLand core library's MapLayerSink (za.co.weldedor.nerolandcore.map): where a layer provider
// puts its markers during a query. Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

public interface MapLayerSink {

    /** True once the layer takes no more markers in this query. */
    boolean isFull(Identifier layer);

    void marker(MapMarker marker);
}
