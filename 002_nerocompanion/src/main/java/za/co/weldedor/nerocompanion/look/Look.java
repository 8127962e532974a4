package za.co.weldedor.nerocompanion.look;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.network.payload.Wire;

/**
 * A skin or a hat: its textures, which body types can wear it, and how it is unlocked.
 *
 * <p>Texture templates may carry a {@code {type}} placeholder, filled with the companion type, and a
 * {@code {frame}} placeholder, filled with the frame index.</p>
 */
public record Look(
        Identifier id,
        LookKind kind,
        List<String> types,
        String texture,
        String glow,
        int eyeColor,
        int swatch,
        int frames,
        int frameTime,
        String frameTexture,
        String modelOverride,
        UnlockRule unlock) {

    public static final String ANY_TYPE = "*";

    /**
     * The types list is copied so the record cannot change. Null glow, frame texture and model
     * override become "", which the isEmpty checks rely on. texture is not normalised.
     */
    public Look {
        types = List.copyOf(types);
        glow = glow == null ? "" : glow;
        frameTexture = frameTexture == null ? "" : frameTexture;
        modelOverride = modelOverride == null ? "" : modelOverride;
    }

    public boolean allows(Identifier type) {
        // Types are held as identifier strings or "*", so the identifier is compared in string
        // form.
        return types.contains(ANY_TYPE) || types.contains(type.toString());
    }

    /** A family look fits every companion type. */
    public boolean family() {
        return types.contains(ANY_TYPE);
    }

    /** The free default look: a DEFAULT unlock rule and an id path ending in "/default". */
    public boolean isDefault() {
        // Both are required: a DEFAULT rule under another path is not the default look.
        return unlock.kind() == UnlockRule.Kind.DEFAULT
                && id.getPath().endsWith("/default");
    }

    /** The body texture for {@code type}. */
    public Optional<Identifier> texture(String type) {
        return file(texture, type, 0);
    }

    /** The body glow, if this look has one. */
    public Optional<Identifier> glow(String type) {
        return glow.isEmpty() ? Optional.empty() : file(glow, type, 0);
    }

    /** The glow for the given frame, wrapped into range; falls back to the plain glow without frames. */
    public Optional<Identifier> glowFrame(String type, int frame) {
        if (frames <= 0 || frameTexture.isEmpty()) {
            return glow(type);
        }
        // floorMod keeps negative frames in range. With 4 frames, frame -1 gives 3 and frame 9
        // gives 1.
        return file(frameTexture, type, Math.floorMod(frame, frames));
    }

    /** {@code skin.<namespace>.<path>} or {@code hat.<namespace>.<path>}, slashes turned into dots. */
    public String nameKey() {
        return kind.langPrefix() + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public String unlockKey() {
        return nameKey() + ".unlock";
    }

    /** Fills {@code {type}}/{@code {frame}} in a template and turns it into a texture PNG location. */
    static Optional<Identifier> file(String template, String type, int frame) {
        // For example, "a:b/{type}_{frame}" with type "c" and frame 2 gives a:textures/b/c_2.png.
        // A template that does not parse gives empty.
        String filled = template.replace("{type}", type).replace("{frame}", Integer.toString(frame));
        Identifier sprite = Identifier.tryParse(filled);
        if (sprite == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(Identifier.tryBuild(sprite.getNamespace(), "textures/" + sprite.getPath() + ".png"));
    }

    /**
     * The field order must match read exactly. Kind goes as one boolean, so only SKIN and HAT
     * survive. The unlock kind goes by ordinal, so reordering UnlockRule.Kind changes what is
     * read.
     */
    public static void write(FriendlyByteBuf buf, Look look) {
        Wire.id(buf, Optional.of(look.id));
        buf.writeBoolean(look.kind == LookKind.HAT);
        Wire.list(buf, look.types, Wire::string);
        Wire.string(buf, look.texture);
        Wire.string(buf, look.glow);
        buf.writeInt(look.eyeColor);
        buf.writeInt(look.swatch);
        buf.writeVarInt(look.frames);
        buf.writeVarInt(look.frameTime);
        Wire.string(buf, look.frameTexture);
        Wire.string(buf, look.modelOverride);
        buf.writeVarInt(look.unlock.kind().ordinal());
        Wire.string(buf, look.unlock.arg());
    }

    public static Look read(FriendlyByteBuf buf) {
        // A missing id becomes a placeholder instead of failing the read.
        Identifier id = Wire.id(buf).orElseGet(() -> Identifier.fromNamespaceAndPath("nerocompanion", "invalid"));
        LookKind kind = buf.readBoolean() ? LookKind.HAT : LookKind.SKIN;
        List<String> types = Wire.list(buf, Wire::string);
        String texture = Wire.string(buf);
        String glow = Wire.string(buf);
        int eye = buf.readInt();
        int swatch = buf.readInt();
        // Clamping happens only on read: frames to 0..64 and frameTime to 1..200. write sends the
        // raw values.
        int frames = Math.max(0, Math.min(64, buf.readVarInt()));
        int frameTime = Math.max(1, Math.min(200, buf.readVarInt()));
        String frameTexture = Wire.string(buf);
        String modelOverride = Wire.string(buf);
        int rule = buf.readVarInt();
        UnlockRule.Kind[] kinds = UnlockRule.Kind.values();
        UnlockRule unlock = new UnlockRule(
                rule >= 0 && rule < kinds.length ? kinds[rule] : UnlockRule.Kind.HOOK,
                Wire.string(buf));
        return new Look(id, kind, types, texture, glow, eye, swatch, frames, frameTime, frameTexture, modelOverride, unlock);
    }
}
