// Stand-in for the NeroLand core library's ConfigValue (za.co.weldedor.nerolandcore.config): one typed option of a
// config schema with its default, its allowed range and its current value. Written from the project's calls.
package za.co.weldedor.nerolandcore.config;

import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class ConfigValue<T> {

    private final String key;
    private final T defaultValue;
    private final boolean synced;
    private final String comment;
    private final String range;
    private final Function<String, T> parser;
    private final UnaryOperator<T> clamp;
    private volatile T value;

    ConfigValue(String key, T defaultValue, boolean synced, String comment, String range,
            Function<String, T> parser, UnaryOperator<T> clamp) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.synced = synced;
        this.comment = comment == null ? "" : comment;
        this.range = range;
        this.parser = parser;
        this.clamp = clamp;
        this.value = defaultValue;
    }

    /** The current value: the default until the schema is registered, then the file's (clamped) value. */
    public T get() {
        return value;
    }

    public String key() {
        return key;
    }

    public T defaultValue() {
        return defaultValue;
    }

    String comment() {
        return comment;
    }

    String range() {
        return range;
    }

    /** True for values that hold for the whole server; false for each game's own (local) settings. */
    boolean synced() {
        return synced;
    }

    /**
     * Takes a value read from the file: parsed, then brought into range. Returns false when the text was not
     * usable as written (unparsable, so the default is used, or out of range, so it was clamped).
     */
    boolean load(String text) {
        T parsed;
        try {
            parsed = parser.apply(text.strip());
        } catch (RuntimeException bad) {
            value = defaultValue;
            return false;
        }
        T clamped = clamp.apply(parsed);
        value = clamped;
        return clamped.equals(parsed);
    }

    void reset() {
        value = defaultValue;
    }

    String encoded() {
        return String.valueOf(value);
    }
}
