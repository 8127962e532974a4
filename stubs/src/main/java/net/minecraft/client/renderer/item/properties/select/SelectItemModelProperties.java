// Stand-in for Minecraft's SelectItemModelProperties (net.minecraft.client.renderer.item.properties.select): the id
// of each select-property type, in a late-bound id mapper that mods add to. Written from the project's calls (the
// project finds the mapper field by its type).
package net.minecraft.client.renderer.item.properties.select;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public final class SelectItemModelProperties {

    static final ExtraCodecs.LateBoundIdMapper<Identifier, SelectItemModelProperty.Type<?, ?>> ID_MAPPER =
            new ExtraCodecs.LateBoundIdMapper<>();

    private SelectItemModelProperties() {
    }
}
