// Stand-in for Minecraft's Identifier (net.minecraft.resources): a namespaced id "namespace:path".
// Written from the project's calls.
package net.minecraft.resources;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class Identifier implements Comparable<Identifier> {

    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);
    public static final StreamCodec<FriendlyByteBuf, Identifier> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> buf.writeUtf(id.toString()), buf -> parse(buf.readUtf()));

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        if (id == null) {
            // The game throws its own exception type here, not IllegalArgumentException.
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
        return id;
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) {
            throw new IllegalArgumentException("Invalid id: " + text);
        }
        return id;
    }

    public static @Nullable Identifier tryParse(String text) {
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        // A text with an empty part before the colon, such as ":stone", gives null here; the game
        // reads it as minecraft:stone.
        return colon < 0 ? tryBuild("minecraft", text) : tryBuild(text.substring(0, colon), text.substring(colon + 1));
    }

    public static @Nullable Identifier tryBuild(String namespace, String path) {
        if (namespace == null || path == null || namespace.isEmpty() || path.isEmpty()) {
            return null;
        }
        return valid(namespace, "_-.") && valid(path, "_-./") ? new Identifier(namespace, path) : null;
    }

    private static boolean valid(String text, String extra) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    private static DataResult<Identifier> read(String text) {
        Identifier id = tryParse(text);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid id: " + text);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    public String toLanguageKey(String kind) {
        return kind + "." + namespace + "." + path.replace('/', '.');
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(Identifier other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
