// Stand-in for the NeroLand core library's PlayerDataExport (za.co.weldedor.nerolandcore.data): the registry of
// per-mod exporters that together answer a player's data request. Written from the project's calls.
package za.co.weldedor.nerolandcore.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiFunction;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerDataExport {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/Export");
    private static final Map<String, BiFunction<MinecraftServer, UUID, JsonElement>> EXPORTERS =
            new ConcurrentSkipListMap<>();

    private PlayerDataExport() {
    }

    /** Sets the mod's exporter (one per mod id; a later registration replaces the earlier one). */
    public static void register(String modId, BiFunction<MinecraftServer, UUID, JsonElement> exporter) {
        EXPORTERS.put(modId, exporter);
    }

    /**
     * The player's data from every registered mod, keyed by mod id. A failing exporter contributes
     * {@code {"error": "<exception class>"}} instead.
     */
    public static JsonObject export(MinecraftServer server, UUID player) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, BiFunction<MinecraftServer, UUID, JsonElement>> e : EXPORTERS.entrySet()) {
            try {
                JsonElement part = e.getValue().apply(server, player);
                out.add(e.getKey(), part == null ? JsonNull.INSTANCE : part);
            } catch (RuntimeException failure) {
                LOGGER.warn("Export from {} failed ({})", e.getKey(), failure.getClass().getName());
                JsonObject error = new JsonObject();
                error.addProperty("error", failure.getClass().getName());
                out.add(e.getKey(), error);
            }
        }
        return out;
    }
}
