// Stand-in for the NeroLand core library's MapLayerInfo (za.co.weldedor.nerolandcore.map): a map layer's id, name
// key, icon and scope. Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

public record MapLayerInfo(Identifier layer, String nameKey, Identifier icon, MapScope scope) {

    public static MapLayerInfo of(Identifier layer, String nameKey, Identifier icon, MapScope scope) {
        return new MapLayerInfo(layer, nameKey, icon, scope);
    }
}
