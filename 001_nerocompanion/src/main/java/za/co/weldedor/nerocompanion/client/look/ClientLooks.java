package za.co.weldedor.nerocompanion.client.look;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.look.Look;
import za.co.weldedor.nerocompanion.look.LookKind;

/**
 * The client's cache of looks (skins and hats). Textures resolve through a look when
 * it provides one, otherwise fall back to the standard path.
 */
public final class ClientLooks {
    private static final Map<ResourceLocation, Look> SKINS = new HashMap<>();
    private static final Map<ResourceLocation, Look> HATS = new HashMap<>();
    /** Resolved texture locations, keyed by type, skin and layer. */
    private static final Map<String, ResourceLocation> FILES = new HashMap<>();

    private ClientLooks() {}

    /** Replaces the cache with a new catalogue. */
    public static synchronized void accept(List<Look> looks) {
        SKINS.clear();
        HATS.clear();
        FILES.clear();
        for (Look look : looks) {
            (look.kind() == LookKind.HAT ? HATS : SKINS).put(look.id(), look);
        }
    }

    /** Empties the cache. */
    public static synchronized void clear() {
        SKINS.clear();
        HATS.clear();
        FILES.clear();
    }

    public static synchronized List<Look> all(LookKind kind) {
        // Returns a copy, so callers iterate outside the lock without touching the map.
        return new ArrayList<>((kind == LookKind.HAT ? HATS : SKINS).values());
    }

    /** The looks of a kind that allow the given type. */
    public static synchronized List<Look> forType(LookKind kind, ResourceLocation type) {
        List<Look> out = new ArrayList<>();
        for (Look look : (kind == LookKind.HAT ? HATS : SKINS).values()) {
            if (look.allows(type)) {
                out.add(look);
            }
        }
        return out;
    }

    @Nullable
    public static synchronized Look skin(String id) {
        // An empty or unparseable id yields null instead of a lookup.
        ResourceLocation parsed = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        return parsed == null ? null : SKINS.get(parsed);
    }

    @Nullable
    public static synchronized Look hat(String id) {
        ResourceLocation parsed = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        return parsed == null ? null : HATS.get(parsed);
    }

    /** The base texture for a type under a skin, falling back to the standard path. */
    public static synchronized ResourceLocation texture(String type, String skinId) {
        // The mapping function reads only SKINS. Changing FILES inside it would break the
        // HashMap's computeIfAbsent.
        return FILES.computeIfAbsent(type + "|" + skinId + "|base", key -> {
            Look skin = skin(skinId);
            Optional<ResourceLocation> file = skin == null ? Optional.empty() : skin.texture(type);
            // For example, type "combat_bot" falls back to
            // nerocompanion:textures/entity/combat_bot/default.png.
            return file.orElseGet(() -> standard(type, ""));
        });
    }

    /** The glow texture for the current animation frame, honouring the skin's frame time. */
    public static synchronized ResourceLocation glow(String type, String skinId, float ageInTicks) {
        Look skin = skin(skinId);
        // With frameTime 4 and 3 frames, tick 25 gives 25 / 4 = 6, and 6 mod 3 = frame 0. The max
        // keeps the divisor at least 1, and floorMod keeps the frame non-negative.
        int frame = skin != null && skin.frames() > 0
                ? Math.floorMod((int) (ageInTicks / Math.max(1, skin.frameTime())), skin.frames()) : 0;
        return FILES.computeIfAbsent(type + "|" + skinId + "|glow" + frame, key -> {
            Optional<ResourceLocation> file = skin == null ? Optional.empty() : skin.glowFrame(type, frame);
            return file.orElseGet(() -> standard(type, "_glow"));
        });
    }

    /** The skin's eye colour when it sets one, else the supplied fallback colour. */
    public static synchronized int eyeColour(String skinId, int fallback) {
        Look skin = skin(skinId);
        // A negative eyeColor means the skin sets none.
        return skin != null && skin.eyeColor() >= 0 ? skin.eyeColor() : fallback;
    }

    /** The skin's model override when it has one, else the type itself. */
    public static synchronized String variant(String type, String skinId) {
        Look skin = skin(skinId);
        return skin != null && !skin.modelOverride().isEmpty() ? skin.modelOverride() : type;
    }

    private static ResourceLocation standard(String type, String suffix) {
        return ResourceLocation.fromNamespaceAndPath("nerocompanion",
                "textures/entity/" + type + "/default" + suffix + ".png");
    }
}
