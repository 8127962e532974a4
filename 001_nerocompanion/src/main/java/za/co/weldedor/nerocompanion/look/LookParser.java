/*
 * Turns one look file's JSON into a Look, reporting problems into the caller's issue list instead
 * of throwing. parse checks fields in a fixed order: compatible types, texture, the wildcard
 * placeholder rule, glow, unlock rule, colours, animated glow, then model override. The first
 * fatal problem returns empty, while a bad optional field is reset to its default and parsing
 * continues. types, unlock and idRule each record their own DROPPED issue before returning empty,
 * so parse adds none for them. The string, colour and clampInt helpers turn wrong JSON shapes into
 * null, -1 or a minimum rather than exceptions.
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

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.entity.type.ValidationIssue;

/**
 * The validator for skin and hat files.
 * A problem either drops the whole look (it is omitted, with a warning) or, for a single bad field, just resets
 * that field with a warning.
 */
public final class LookParser {
    private LookParser() {
    }

    /**
     * Parse one look file.
     *
     * @param id       the look's id, for messages
     * @param kind     {@link LookKind#SKIN} or {@link LookKind#HAT}
     * @param json     the parsed file
     * @param types    the companion types that actually exist, for {@code types} entries
     * @param overrides the {@code model_override} ids that name a real model variant
     * @param issues   sink for warnings
     * @return the look, or empty when the file is unusable
     */
    public static Optional<Look> parse(ResourceLocation id, LookKind kind, JsonElement json,
            Set<ResourceLocation> types, Set<ResourceLocation> overrides, List<ValidationIssue> issues) {
        // A null element or a non-object such as a top-level array cannot hold any of the fields
        // below.
        if (json == null || !json.isJsonObject()) {
            issues.add(drop(id, "(file)", "is not a JSON object"));
            return Optional.empty();
        }
        JsonObject root = json.getAsJsonObject();

        List<String> compatible = types(id, root, types, issues);
        // types() has already recorded why the list is empty.
        if (compatible.isEmpty()) {
            return Optional.empty();
        }

        String texture = string(root, "texture");
        // Placeholders are swapped for sample path characters before the check, because braces are
        // not allowed in a resource location; for example "mod:skins/{type}_{frame}" is checked as
        // "mod:skins/t_0".
        if (texture == null || ResourceLocation.tryParse(texture.replace("{type}", "t").replace("{frame}", "0")) == null) {
            issues.add(drop(id, "texture", "is missing or not a sprite id"));
            return Optional.empty();
        }
        // types() returns either exactly ["*"] or only concrete type ids, so this test is the
        // whole wildcard check.
        boolean wildcard = compatible.contains("*");
        // Only skins need the placeholder, so a wildcard hat may use one fixed texture.
        if (kind == LookKind.SKIN && wildcard && !texture.contains("{type}")) {
            // Without the placeholder every type the family serves would resolve to the same file.
            issues.add(drop(id, "texture",
                    "a family skin (types [\"*\"]) needs {type} in its texture path"));
            return Optional.empty();
        }

        String glow = string(root, "glow");
        // Only {type} is substituted here, so a glow path containing {frame} fails the check and
        // the glow is dropped.
        if (glow != null && ResourceLocation.tryParse(glow.replace("{type}", "t")) == null) {
            issues.add(field(id, "glow", "is not a sprite id; no glow"));
            glow = null;
        }

        Optional<UnlockRule> unlock = unlock(id, root, issues);
        // unlock() has already recorded the drop reason.
        if (unlock.isEmpty()) {
            return Optional.empty();
        }

        // Each colour is parsed on its own; either can warn and fall back to -1 without affecting
        // the other.
        int eye = colour(id, root, "eye_color", issues);
        int swatch = colour(id, root, "swatch", issues);

        // animated_glow is optional; a broken one loses the animation, not the glow and never the look.
        int frames = 0;
        // With frames at 0 the glow is not animated; frametime keeps 4 even then.
        int frametime = 4;
        String frameTexture = "";
        if (root.has("animated_glow")) {
            JsonElement raw = root.get("animated_glow");
            // Only the shape is checked here: a non-numeric primitive such as "abc" passes, and
            // clampInt then turns it into 0.
            if (!raw.isJsonObject() || !raw.getAsJsonObject().has("frames")
                    || !raw.getAsJsonObject().get("frames").isJsonPrimitive()) {
                issues.add(field(id, "animated_glow", "needs a frames count; glow not animated"));
            } else {
                JsonObject animated = raw.getAsJsonObject();
                // Out-of-range counts are clamped rather than rejected: 100 becomes 64 and -3
                // becomes 0.
                frames = clampInt(animated.get("frames"), 0, 64);
                // A missing frametime keeps 4; 0 becomes 1 and 500 becomes 200.
                frametime = animated.has("frametime") ? clampInt(animated.get("frametime"), 1, 200) : 4;
                String framePath = string(animated, "frame_texture");
                // With frames at 0, a missing frame_texture is not an error and frameTexture stays
                // "".
                if (frames > 0 && (framePath == null || !framePath.contains("{frame}"))) {
                    issues.add(field(id, "animated_glow.frame_texture",
                            "needs {frame}; glow not animated"));
                    frames = 0;
                } else {
                    frameTexture = framePath == null ? "" : framePath;
                }
            }
        }

        String modelOverride = "";
        // A hat carrying model_override is silently ignored.
        if (kind == LookKind.SKIN && root.has("model_override")) {
            String raw = string(root, "model_override");
            ResourceLocation model = raw == null ? null : ResourceLocation.tryParse(raw);
            // The id must be one of the supplied override set; an unparsable or unknown id falls
            // back to the standard model.
            if (model == null || !overrides.contains(model)) {
                issues.add(field(id, "model_override",
                        "names no known model variant; standard model used"));
            } else {
                // Only the path is kept, so "nerocompanion:scrapling/mossback" is stored as
                // "scrapling/mossback".
                modelOverride = model.getPath();
            }
        }

        return Optional.of(new Look(id, kind, compatible, texture, glow, eye, swatch, frames, frametime,
                frameTexture, modelOverride, unlock.get()));
    }

    /** The compatible types -- dropped when there is none. {@code *} collapses the list to just itself. */
    private static List<String> types(ResourceLocation id, JsonObject root, Set<ResourceLocation> types,
            List<ValidationIssue> issues) {
        JsonElement raw = root.get("types");
        // An empty array is treated the same as a missing or non-array field.
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()) {
            issues.add(drop(id, "types", "needs a non-empty list of companion types or [\"*\"]"));
            return List.of();
        }
        List<String> clean = new ArrayList<>();
        for (JsonElement element : (JsonArray) raw) {
            // Objects and arrays in the list become an empty string and go through the same lookup
            // as any other entry.
            String entry = element.isJsonPrimitive() ? element.getAsString() : "";
            // Entries before the wildcard have already been warned about, and entries after it are
            // never examined. For example, ["bogus", "*"] warns about "bogus" and then returns
            // ["*"].
            if ("*".equals(entry)) {
                // A wildcard means everything, so nothing else in the list can mean anything more.
                return List.of("*");
            }
            // tryParse puts a bare name in the minecraft namespace, so "fox" is looked up as
            // minecraft:fox.
            ResourceLocation parsed = ResourceLocation.tryParse(entry);
            if (parsed == null || !types.contains(parsed)) {
                // An unknown entry only warns; the rest of the list still counts.
                issues.add(field(id, "types", "'" + entry + "' is not a companion type; ignored"));
                continue;
            }
            // Entries are compared in normalized form, so "fox" and "minecraft:fox" count as one
            // entry.
            if (!clean.contains(parsed.toString())) {
                clean.add(parsed.toString());
            }
        }
        // Reached when every entry was unknown; the empty list makes parse stop.
        if (clean.isEmpty()) {
            issues.add(drop(id, "types", "lists no known companion type"));
        }
        return clean;
    }

    /** The unlock rule. There is no default -- a look whose file states no valid rule is dropped. */
    static Optional<UnlockRule> unlock(ResourceLocation id, JsonObject root, List<ValidationIssue> issues) {
        JsonElement raw = root.get("unlock");
        if (raw == null || !raw.isJsonObject()) {
            issues.add(drop(id, "unlock", "is missing"));
            return Optional.empty();
        }
        JsonObject rule = raw.getAsJsonObject();
        String ruleName = string(rule, "rule");
        // Rule names are matched case-insensitively, so "Bond" selects the bond rule.
        Optional<UnlockRule.Kind> kind = ruleName == null ? Optional.empty()
                : UnlockRule.Kind.byId(ruleName.toLowerCase(Locale.ROOT));
        if (kind.isEmpty()) {
            issues.add(drop(id, "unlock.rule",
                    "must be default, bond, advancement, item, shop, season or hook"));
            return Optional.empty();
        }
        return switch (kind.get()) {
            case DEFAULT -> Optional.of(UnlockRule.ALWAYS);
            case BOND -> {
                JsonElement level = rule.get("level");
                // A missing or non-numeric level becomes -1, which fails the range check below.
                int value = level != null && level.isJsonPrimitive() && level.getAsJsonPrimitive().isNumber()
                        ? level.getAsInt() : -1;
                // The level must be between 1 and 4, inclusive; it is stored as the rule's string
                // argument.
                if (value < 1 || value > 4) {
                    issues.add(drop(id, "unlock.level", "a bond rule needs a level from 1 to 4"));
                    yield Optional.empty();
                }
                yield Optional.of(new UnlockRule(UnlockRule.Kind.BOND, Integer.toString(value)));
            }
            case ADVANCEMENT -> idRule(id, rule, "id", UnlockRule.Kind.ADVANCEMENT, issues);
            case ITEM -> idRule(id, rule, "item", UnlockRule.Kind.ITEM, issues);
            case HOOK -> idRule(id, rule, "hook", UnlockRule.Kind.HOOK, issues);
            case SEASON -> {
                String season = string(rule, "season");
                String value = season == null ? "" : season.toLowerCase(java.util.Locale.ROOT);
                // A value must be in SEASONS and must not be "none", so no rule can be tied to the
                // no-season value.
                if (!UnlockRule.SEASONS.contains(value) || "none".equals(value)) {
                    issues.add(drop(id, "unlock.season",
                            "must be spring, summer, autumn, winter or festive"));
                    yield Optional.empty();
                }
                yield Optional.of(new UnlockRule(UnlockRule.Kind.SEASON, value));
            }
            case SHOP -> {
                JsonElement price = rule.get("price");
                long value = price != null && price.isJsonPrimitive() && price.getAsJsonPrimitive().isNumber()
                        ? price.getAsLong() : -1;
                // A price of 0 is allowed. A missing or non-numeric price becomes -1 and drops the
                // look.
                if (value < 0) {
                    issues.add(drop(id, "unlock.price", "a shop rule needs a price of 0 or more"));
                    yield Optional.empty();
                }
                yield Optional.of(new UnlockRule(UnlockRule.Kind.SHOP, Long.toString(value)));
            }
        };
    }

    /**
     * Advancement, item and hook rules differ only in which key holds the id, and each stores the
     * id in normalized string form.
     */
    private static Optional<UnlockRule> idRule(ResourceLocation id, JsonObject rule, String field,
            UnlockRule.Kind kind, List<ValidationIssue> issues) {
        String raw = string(rule, field);
        ResourceLocation parsed = raw == null ? null : ResourceLocation.tryParse(raw);
        if (parsed == null) {
            issues.add(drop(id, "unlock." + field,
                    "a " + kind.id() + " rule needs a valid '" + field + "'"));
            return Optional.empty();
        }
        return Optional.of(new UnlockRule(kind, parsed.toString()));
    }

    /** A colour, or {@code -1} for absent. A malformed one falls back to -1; noisy, not dooming. */
    private static int colour(ResourceLocation id, JsonObject root, String key, List<ValidationIssue> issues) {
        String raw = string(root, key);
        if (raw == null) {
            return -1;
        }
        // The leading # is optional: "#ff8800" and "ff8800" both give 0xFF8800 (16746496).
        // Three-digit shorthand such as "#f80" fails the length test and warns.
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        if (hex.length() == 6) {
            try {
                return Integer.parseInt(hex, 16);
            } catch (NumberFormatException ignored) {
                // Falls through to the warning below.
            }
        }
        issues.add(field(id, key, "is not a #RRGGBB colour; default used"));
        return -1;
    }

    private static int clampInt(JsonElement element, int min, int max) {
        try {
            // A non-numeric primitive throws in getAsInt and lands in the catch below.
            return Math.max(min, Math.min(max, element.getAsInt()));
        } catch (RuntimeException ignored) {
            // Returning the minimum means an unreadable frame count turns animation off, and an
            // unreadable frametime becomes 1.
            return min;
        }
    }

    private static String string(JsonObject root, String key) {
        JsonElement element = root.get(key);
        // Numbers and booleans come back as their text, for example true as "true", so they are
        // not reported as missing.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * DROPPED marks an issue that removed the whole look.
     */
    private static ValidationIssue drop(ResourceLocation id, String field, String message) {
        return new ValidationIssue(ValidationIssue.Severity.DROPPED, id, field, message);
    }

    /**
     * FIELD_DEFAULTED marks an issue that only reset one field.
     */
    private static ValidationIssue field(ResourceLocation id, String field, String message) {
        return new ValidationIssue(ValidationIssue.Severity.FIELD_DEFAULTED, id, field, message);
    }
}
