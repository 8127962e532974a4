/*
 * Turns one parsed JSON look file into a Look, appending every problem it finds to the caller's
 * issue list. parse checks fields in a fixed order: types, texture, the family-skin rule, glow,
 * unlock, colours, animated glow, then model override. A DROPPED problem ends the parse with an
 * empty result, while a FIELD_DEFAULTED problem only resets that field and parsing goes on. The
 * helpers share no state; each reads the JsonObject and reports through drop or field. Looks.load
 * calls parse once per file with the registered companion types and MODEL_OVERRIDES.
 */
package za.co.weldedor.nerocompanion.look;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.type.ValidationIssue;

/** One look file, checked and in memory. A file that cannot stand returns empty; every problem is noted as an issue. */
public final class LookParser {

    /**
     * Static helpers only; never instantiated.
     */
    private LookParser() {}

    /**
     * Issues are only appended to out, never cleared, so one list can collect a whole reload. Each
     * empty result comes with exactly one DROPPED issue, since every early return follows a drop
     * from here, types or unlock; a returned Look carries at most FIELD_DEFAULTED issues.
     */
    public static Optional<Look> parse(Identifier id,
                                       LookKind kind,
                                       JsonElement json,
                                       Set<Identifier> knownTypes,
                                       Set<Identifier> knownOverrides,
                                       List<ValidationIssue> out) {
        // An array, a primitive or a JsonNull is rejected here, before any field is read.
        if (json == null || !json.isJsonObject()) {
            out.add(drop(id, "(file)", "is not a JSON object"));
            return Optional.empty();
        }
        JsonObject o = json.getAsJsonObject();

        // Either exactly ["*"] or canonical namespace:path strings of known types; empty already
        // means a drop was recorded.
        List<String> types = types(id, o, knownTypes, out);
        if (types.isEmpty()) {
            return Optional.empty();
        }

        // Placeholders are substituted with sample values before the sprite-id probe.
        String texture = string(o, "texture");
        // The stored texture keeps its placeholders. The probe uses substituted text because
        // braces are not legal in an id, so "nerocompanion:skins/{type}" only parses as
        // "nerocompanion:skins/t".
        if (texture == null || Identifier.tryParse(texture.replace("{type}", "t").replace("{frame}", "0")) == null) {
            out.add(drop(id, "texture", "is missing or not a sprite id"));
            return Optional.empty();
        }
        // "*" never shares the list with real types, because types returns it on its own.
        boolean family = types.contains("*");
        // Only skins need {type}; a family hat passes with a fixed texture path.
        if (kind == LookKind.SKIN && family && !texture.contains("{type}")) {
            out.add(drop(id, "texture", "a family skin (types [\"*\"]) needs {type} in its texture path"));
            return Optional.empty();
        }

        String glow = string(o, "glow");
        // Only {type} is substituted here, so a glow path containing {frame} fails the probe and
        // is discarded. Glow is optional: an absent key stays null without any issue.
        if (glow != null && Identifier.tryParse(glow.replace("{type}", "t")) == null) {
            out.add(field(id, "glow", "is not a sprite id; no glow"));
            glow = null;
        }

        // Unlike glow or colours, a bad unlock rule rejects the whole file.
        Optional<UnlockRule> unlock = unlock(id, o, out);
        if (unlock.isEmpty()) {
            return Optional.empty();
        }

        // -1 means no colour. A parsed six-digit value is at most 0xFFFFFF, so -1 cannot clash
        // with a real colour.
        int eye = colour(id, o, "eye_color", out);
        int swatch = colour(id, o, "swatch", out);

        // Defaults when there is no animated_glow: 0 frames means not animated, with frametime 4
        // and an empty frame texture.
        int frames = 0;
        int frameTime = 4;
        String frameTexture = "";
        if (o.has("animated_glow")) {
            JsonElement a = o.get("animated_glow");
            // A string such as "8" is also a primitive and is parsed by clampInt; a non-numeric
            // string there reads as 0 frames.
            if (a.isJsonObject() && a.getAsJsonObject().has("frames") && a.getAsJsonObject().get("frames").isJsonPrimitive()) {
                JsonObject anim = a.getAsJsonObject();
                // Clamped into 0..64, so 100 becomes 64 and -3 becomes 0.
                frames = clampInt(anim.get("frames"), 0, 64);
                // Clamped into 1..200 ticks, so 0 becomes 1 and 500 becomes 200; a missing key
                // keeps 4.
                frameTime = anim.has("frametime") ? clampInt(anim.get("frametime"), 1, 200) : 4;
                String ft = string(anim, "frame_texture");
                // With 0 frames the {frame} check is skipped, and frame_texture is stored as given
                // or as "". When the check fails, frames falls back to 0 and frameTexture stays
                // "".
                if (frames > 0 && (ft == null || !ft.contains("{frame}"))) {
                    out.add(field(id, "animated_glow.frame_texture", "needs {frame}; glow not animated"));
                    frames = 0;
                } else {
                    frameTexture = ft == null ? "" : ft;
                }
            } else {
                out.add(field(id, "animated_glow", "needs a frames count; glow not animated"));
            }
        }

        String override = "";
        // Hats ignore model_override without recording an issue.
        if (kind == LookKind.SKIN && o.has("model_override")) {
            String raw = string(o, "model_override");
            Identifier parsed = raw == null ? null : Identifier.tryParse(raw);
            if (parsed != null && knownOverrides.contains(parsed)) {
                // Only the path is kept, so "nerocompanion:scrapling/mossback" is stored as
                // "scrapling/mossback".
                override = parsed.getPath();
            } else {
                out.add(field(id, "model_override", "names no known model variant; standard model used"));
            }
        }

        return Optional.of(new Look(id, kind, types, texture, glow, eye, swatch,
                frames, frameTime, frameTexture, override, unlock.get()));
    }

    /**
     * Validates the types array. Unknown entries are reported and skipped; the file is dropped
     * only if the key is unusable or nothing valid remains.
     */
    private static List<String> types(Identifier id, JsonObject o, Set<Identifier> known, List<ValidationIssue> out) {
        JsonElement raw = o.get("types");
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()) {
            out.add(drop(id, "types", "needs a non-empty list of companion types or [\"*\"]"));
            return List.of();
        }
        List<String> found = new ArrayList<>();
        // The cast holds because the array check above has passed.
        for (JsonElement el : (JsonArray) raw) {
            // Objects, arrays and nulls inside the list read as "" and so are reported as not a
            // companion type.
            String s = el.isJsonPrimitive() ? el.getAsString() : "";
            // "*" wins wherever it appears. Issues already recorded for earlier entries stay, so
            // ["bad", "*"] gives one issue and ["*"].
            if ("*".equals(s)) {
                return List.of("*");
            }
            Identifier type = Identifier.tryParse(s);
            if (type == null || !known.contains(type)) {
                out.add(field(id, "types", "'" + s + "' is not a companion type; ignored"));
                continue;
            }
            // Duplicates collapse on canonical text, so the same type listed twice is kept once.
            if (!found.contains(type.toString())) {
                found.add(type.toString());
            }
        }
        // Every entry was rejected, so the caller sees an empty list and drops the file.
        if (found.isEmpty()) {
            out.add(drop(id, "types", "lists no known companion type"));
        }
        return found;
    }

    /**
     * The rule name is lowercased before lookup, so "Bond" and "BOND" both select the bond rule.
     */
    static Optional<UnlockRule> unlock(Identifier id, JsonObject o, List<ValidationIssue> out) {
        JsonElement raw = o.get("unlock");
        if (raw == null || !raw.isJsonObject()) {
            out.add(drop(id, "unlock", "is missing"));
            return Optional.empty();
        }
        JsonObject u = raw.getAsJsonObject();
        String ruleName = string(u, "rule");
        Optional<UnlockRule.Kind> rule = ruleName == null
                ? Optional.empty()
                : UnlockRule.Kind.byId(ruleName.toLowerCase(Locale.ROOT));
        if (rule.isEmpty()) {
            out.add(drop(id, "unlock.rule", "must be default, bond, advancement, item, shop, season or hook"));
            return Optional.empty();
        }
        return switch (rule.get()) {
            case DEFAULT -> Optional.of(UnlockRule.ALWAYS);
            case BOND -> {
                JsonElement level = u.get("level");
                // Only a JSON number counts, so "level": "3" as a string becomes -1 and is
                // dropped, as is 5.
                int n = level != null && level.isJsonPrimitive() && level.getAsJsonPrimitive().isNumber()
                        ? level.getAsInt()
                        : -1;
                if (n < 1 || n > 4) {
                    out.add(drop(id, "unlock.level", "a bond rule needs a level from 1 to 4"));
                    yield Optional.empty();
                }
                // The level is kept as text in the rule's argument, e.g. "3".
                yield Optional.of(new UnlockRule(UnlockRule.Kind.BOND, Integer.toString(n)));
            }
            // Advancement, item and hook rules differ only in which key holds the id.
            case ADVANCEMENT -> idRule(id, u, "id", UnlockRule.Kind.ADVANCEMENT, out);
            case ITEM -> idRule(id, u, "item", UnlockRule.Kind.ITEM, out);
            case HOOK -> idRule(id, u, "hook", UnlockRule.Kind.HOOK, out);
            case SHOP -> {
                JsonElement price = u.get("price");
                // A string price reads as -1 and is rejected. 0 passes here, but LookUnlocks only
                // lets shopCanSell apply above 0, so a price-0 look unlocks only once it is owned.
                long p = price != null && price.isJsonPrimitive() && price.getAsJsonPrimitive().isNumber()
                        ? price.getAsLong()
                        : -1L;
                if (p < 0) {
                    out.add(drop(id, "unlock.price", "a shop rule needs a price of 0 or more"));
                    yield Optional.empty();
                }
                yield Optional.of(new UnlockRule(UnlockRule.Kind.SHOP, Long.toString(p)));
            }
            case SEASON -> {
                String season = string(u, "season");
                // Lowercased so "Winter" matches, and "none" is refused even though the season set
                // may list it.
                String s = season == null ? "" : season.toLowerCase(Locale.ROOT);
                if (!UnlockRule.SEASONS.contains(s) || "none".equals(s)) {
                    out.add(drop(id, "unlock.season", "must be spring, summer, autumn, winter or festive"));
                    yield Optional.empty();
                }
                yield Optional.of(new UnlockRule(UnlockRule.Kind.SEASON, s));
            }
        };
    }

    /**
     * The rule argument is the parsed id's full namespace:path text, not the raw string.
     */
    private static Optional<UnlockRule> idRule(Identifier id, JsonObject u, String key,
                                               UnlockRule.Kind kind, List<ValidationIssue> out) {
        String raw = string(u, key);
        Identifier target = raw == null ? null : Identifier.tryParse(raw);
        if (target == null) {
            out.add(drop(id, "unlock." + key, "a " + kind.id() + " rule needs a valid '" + key + "'"));
            return Optional.empty();
        }
        return Optional.of(new UnlockRule(kind, target.toString()));
    }

    /**
     * An absent key returns -1 without an issue. "#ff8800" and "ff8800" both give 0xFF8800
     * (16746496), while "#fff" fails the length test and is reported.
     */
    private static int colour(Identifier id, JsonObject o, String key, List<ValidationIssue> out) {
        String raw = string(o, key);
        if (raw == null) {
            return -1;
        }
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        if (hex.length() == 6) {
            try {
                return Integer.parseInt(hex, 16);
            } catch (NumberFormatException ignored) {
            }
        }
        out.add(field(id, key, "is not a #RRGGBB colour; default used"));
        return -1;
    }

    /**
     * Any failure of getAsInt, such as a non-numeric string or an object, yields min rather than
     * throwing.
     */
    private static int clampInt(JsonElement e, int min, int max) {
        try {
            return Math.max(min, Math.min(max, e.getAsInt()));
        } catch (RuntimeException ignored) {
            return min;
        }
    }

    /** A missing or mis-typed key reads as absent rather than throwing. */
    private static String string(JsonObject o, String key) {
        // Numbers and booleans are primitives too, so "texture": 5 reads as the text "5".
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * DROPPED: the whole file is rejected.
     */
    private static ValidationIssue drop(Identifier id, String field, String message) {
        return new ValidationIssue(ValidationIssue.Severity.DROPPED, id, field, message);
    }

    /**
     * FIELD_DEFAULTED: the file is kept, with this field at its default.
     */
    private static ValidationIssue field(Identifier id, String field, String message) {
        return new ValidationIssue(ValidationIssue.Severity.FIELD_DEFAULTED, id, field, message);
    }
}
