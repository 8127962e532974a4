// Stand-in for Minecraft's Options (net.minecraft.client): the client's settings: the registered key bindings and
// whether the HUD is hidden. Written from the project's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {

    private final List<KeyMapping> keyMappings = new ArrayList<>();
    public boolean hideGui;

    /** Adds a binding (the loaders' key mapping events do). */
    public void addKeyMapping(KeyMapping mapping) {
        if (!keyMappings.contains(mapping)) {
            keyMappings.add(mapping);
        }
    }

    public List<KeyMapping> keyMappings() {
        return List.copyOf(keyMappings);
    }
}
