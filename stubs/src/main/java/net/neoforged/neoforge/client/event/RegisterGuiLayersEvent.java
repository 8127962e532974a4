// Stand-in for NeoForge's RegisterGuiLayersEvent (net.neoforged.neoforge.client.event): mods add HUD layers; posted
// on each mod's bus. Written from the project's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {

    private final Gui gui;

    public RegisterGuiLayersEvent(Gui gui) {
        this.gui = gui;
    }

    /** Adds {@code layer} (named {@code id}) over every layer there is. */
    public void registerAboveAll(Identifier id, LayeredDraw.Layer layer) {
        // The id is ignored here; NeoForge keys layers by it.
        gui.layers().add(layer);
    }
}
