// Stand-in for Minecraft's ServerAdvancementManager (net.minecraft.server): the advancements the data packs define
// (data/<ns>/advancement/<path>.json on the class path). Written from the project's calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {

    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager(ResourceManager resources) {
        resources.listResources("advancement", id -> id.getPath().endsWith(".json")).keySet().forEach(file -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    path.substring("advancement/".length(), path.length() - ".json".length()));
            // Only the id is kept and the file is never parsed; Minecraft reads each advancement's
            // criteria and rewards.
            advancements.put(id, new AdvancementHolder(id));
        });
    }

    public @Nullable AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
