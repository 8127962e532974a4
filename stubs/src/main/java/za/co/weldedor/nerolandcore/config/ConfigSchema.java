// Stand-in for the NeroLand core library's ConfigSchema (za.co.weldedor.nerolandcore.config): a mod's set of typed
// options (booleans, bounded integers, strings) with defaults and comments. Written from the project's calls.
package za.co.weldedor.nerolandcore.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ConfigSchema {

    private final String id;
    private final String description;
    private final List<ConfigValue<?>> values = new ArrayList<>();

    private ConfigSchema(String id, String description) {
        this.id = id;
        this.description = description == null ? "" : description;
    }

    /** A new, empty schema; {@code id} names the file the values are kept in. */
    public static ConfigSchema create(String id, String description) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("config id must not be blank");
        }
        return new ConfigSchema(id, description);
    }

    /** A true/false option. {@code synced} false marks a local (per-game) setting. */
    public ConfigValue<Boolean> bool(String key, boolean defaultValue, boolean synced, String comment) {
        return add(new ConfigValue<>(key, defaultValue, synced, comment, "true or false",
                ConfigSchema::parseBoolean, v -> v));
    }

    /** A whole number kept within {@code [min, max]}; a value outside is clamped when read. */
    public ConfigValue<Integer> intRange(String key, int defaultValue, int min, int max, boolean synced,
            String comment) {
        if (min > max || defaultValue < min || defaultValue > max) {
            throw new IllegalArgumentException("config " + id + ":" + key + " default " + defaultValue
                    + " outside [" + min + ", " + max + "]");
        }
        return add(new ConfigValue<>(key, defaultValue, synced, comment, min + " to " + max,
                Integer::valueOf, v -> Math.max(min, Math.min(max, v))));
    }

    /** A free text option. */
    public ConfigValue<String> string(String key, String defaultValue, boolean synced, String comment) {
        return add(new ConfigValue<>(key, defaultValue == null ? "" : defaultValue, synced, comment, "text",
                text -> text, v -> v));
    }

    public String id() {
        return id;
    }

    public String description() {
        return description;
    }

    public List<ConfigValue<?>> values() {
        return Collections.unmodifiableList(values);
    }

    private synchronized <T> ConfigValue<T> add(ConfigValue<T> value) {
        if (value.key() == null || value.key().isBlank()) {
            throw new IllegalArgumentException("config key must not be blank in " + id);
        }
        for (ConfigValue<?> existing : values) {
            if (existing.key().equals(value.key())) {
                throw new IllegalArgumentException("config key " + value.key() + " declared twice in " + id);
            }
        }
        values.add(value);
        return value;
    }

    private static Boolean parseBoolean(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        if (t.equals("true")) {
            return Boolean.TRUE;
        }
        if (t.equals("false")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }
}
