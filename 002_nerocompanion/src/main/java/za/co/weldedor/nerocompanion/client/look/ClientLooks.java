package za.co.weldedor.nerocompanion.client.look;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.look.Look;
import za.co.weldedor.nerocompanion.look.LookKind;

/** The client's copy of the known skins and hats, and the texture lookups against them. */
public final class ClientLooks {
    private static final Map<Identifier, Look> SKINS = new HashMap<>();
    private static final Map<Identifier, Look> HATS = new HashMap<>();
    /**
     * Resolved texture ids, keyed "type|skinId|base" or "type|skinId|glowN". They depend on the
     * catalogue, so every place that empties SKINS also empties this.
     */
    private static final Map<String, Identifier> FILES = new HashMap<>();

    private ClientLooks() {
    }

    /** Replaces the catalogue and drops the cached texture lookups. */
    public static synchronized void accept(List<Look> looks) {
        SKINS.clear();
        HATS.clear();
        FILES.clear();
        for (Look look : looks) {
            (look.kind() == LookKind.HAT ? HATS : SKINS).put(look.id(), look);
        }
    }

    public static synchronized void clear() {
        SKINS.clear();
        HATS.clear();
        FILES.clear();
    }

    public static synchronized List<Look> all(LookKind kind) {
        // A copy, so callers can iterate it outside the lock while the catalogue is replaced.
        return new ArrayList<>((kind == LookKind.HAT ? HATS : SKINS).values());
    }

    public static synchronized List<Look> forType(LookKind kind, Identifier type) {
        List<Look> out = new ArrayList<>();
        for (Look look : (kind == LookKind.HAT ? HATS : SKINS).values()) {
            if (look.allows(type)) {
                out.add(look);
            }
        }
        return out;
    }

    /** The known skin with this id, or null if it is unknown (or the id is empty). */
    @Nullable
    public static synchronized Look skin(String id) {
        // An empty id, or one tryParse rejects, gives null without a map lookup.
        Identifier parsed = id.isEmpty() ? null : Identifier.tryParse(id);
        return parsed == null ? null : SKINS.get(parsed);
    }

    @Nullable
    public static synchronized Look hat(String id) {
        Identifier parsed = id.isEmpty() ? null : Identifier.tryParse(id);
        return parsed == null ? null : HATS.get(parsed);
    }

    /**
     * The base texture for one type, under a skin. A skin that lacks the file — or a companion
     * with no skin chosen — shows the built-in default, never a hole in the model.
     */
    public static synchronized Identifier texture(String type, String skinId) {
        // Misses are cached too: an unknown skin keeps mapping to the default until accept or
        // clear runs.
        return FILES.computeIfAbsent(type + "|" + skinId + "|base", key -> {
            Look look = skin(skinId);
            Optional<Identifier> file = look == null ? Optional.empty() : look.texture(type);
            return file.orElseGet(() -> standard(type, ""));
        });
    }

    /**
     * The glow overlay, with the animation frame picked from the age in ticks. Null-safe:
     * with no skin, the type's default overlay is used.
     */
    public static synchronized Identifier glow(String type, String skinId, float age) {
        Look look = skin(skinId);
        // Math.max(1, …) keeps a frameTime of 0 from dividing by zero. floorMod keeps the frame
        // non-negative. For example, age 23 with frameTime 5 and 4 frames gives 23/5 = 4, and 4
        // mod 4 = 0.
        int frame = look != null && look.frames() > 0
                ? Math.floorMod((int) (age / Math.max(1, look.frameTime())), look.frames()) : 0;
        // Each frame has its own cache entry, so the cache grows by up to frames() entries per
        // type and skin.
        return FILES.computeIfAbsent(type + "|" + skinId + "|glow" + frame, key -> {
            Optional<Identifier> file = look == null ? Optional.empty() : look.glowFrame(type, frame);
            return file.orElseGet(() -> standard(type, "_glow"));
        });
    }

    /** The skin's eye colour, or the fallback when it has none. */
    public static synchronized int eyeColour(String skinId, int fallback) {
        Look look = skin(skinId);
        // A negative eyeColor means the skin sets none.
        return look != null && look.eyeColor() >= 0 ? look.eyeColor() : fallback;
    }

    /** The model to draw with: the skin's model override when it has one, else the type's own. */
    public static synchronized String variant(String type, String skinId) {
        Look look = skin(skinId);
        return look != null && !look.modelOverride().isEmpty() ? look.modelOverride() : type;
    }

    private static Identifier standard(String type, String suffix) {
        return Identifier.fromNamespaceAndPath("nerocompanion",
                "textures/entity/" + type + "/default" + suffix + ".png");
    }
}
