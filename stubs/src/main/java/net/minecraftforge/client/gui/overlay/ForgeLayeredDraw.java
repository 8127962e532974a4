// Stand-in for Forge's ForgeLayeredDraw (net.minecraftforge.client.gui.overlay): the HUD's layers, to which mods add
// named layers. Written from the project's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.Identifier;

public class ForgeLayeredDraw {

    private final LayeredDraw layers;

    public ForgeLayeredDraw(LayeredDraw layers) {
        this.layers = layers;
    }

    /** Adds {@code layer}, named {@code id}, over the layers added before it. */
    public ForgeLayeredDraw add(Identifier id, LayeredDraw.Layer layer) {
        // Drops id; Forge keeps named layers.
        layers.add(layer);
        return this;
    }
}
