// Stand-in for Minecraft's LayeredDraw (net.minecraft.client.gui): the HUD as an ordered list of layers, each drawn
// over the ones before it every frame. Written from the project's calls (the loaders' GUI layer events add to it).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {

    /** One HUD layer. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : layers) {
            layer.render(graphics, deltaTracker);
        }
    }
}
