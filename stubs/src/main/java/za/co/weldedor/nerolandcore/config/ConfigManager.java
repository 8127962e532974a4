// Stand-in for the NeroLand core library's ConfigManager (za.co.weldedor.nerolandcore.config): loads a schema's values
// from a plain properties file, config/<id>.properties under the working directory (or the directory named by the
// system property "nerolandcore.configDir"). Without a file every value keeps its default; a file with a missing,
// unreadable or out-of-range value is rewritten with the corrected values. Written from the project's calls.
package za.co.weldedor.nerolandcore.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/Config");
    private static final Map<String, ConfigSchema> REGISTERED = new ConcurrentHashMap<>();

    private ConfigManager() {
    }

    /** Registers the schema and (re)loads its values from its file. Registering again reloads. */
    public static synchronized void register(ConfigSchema schema) {
        ConfigSchema earlier = REGISTERED.putIfAbsent(schema.id(), schema);
        if (earlier != null && earlier != schema) {
            throw new IllegalStateException("config " + schema.id() + " is already registered by another schema");
        }
        load(schema);
    }

    /** The file a schema is kept in. */
    public static Path fileFor(ConfigSchema schema) {
        return Path.of(System.getProperty("nerolandcore.configDir", "config")).resolve(schema.id() + ".properties");
    }

    private static void load(ConfigSchema schema) {
        Path file = fileFor(schema);
        if (!Files.isRegularFile(file)) {
            schema.values().forEach(ConfigValue::reset);
            return;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException | IllegalArgumentException failure) {
            LOGGER.warn("Config {} could not be read ({}); using defaults", file, failure.getMessage());
            schema.values().forEach(ConfigValue::reset);
            return;
        }
        boolean rewrite = false;
        for (ConfigValue<?> value : schema.values()) {
            String text = props.getProperty(value.key());
            if (text == null) {
                value.reset();
                rewrite = true;
            } else if (!value.load(text)) {
                LOGGER.warn("Config {}: {}={} is not valid ({}); using {}", schema.id(), value.key(), text,
                        value.range(), value.get());
                rewrite = true;
            }
        }
        if (rewrite) {
            write(schema, file);
        }
    }

    private static void write(ConfigSchema schema, Path file) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                out.write("# " + oneLine(schema.description()) + "\n");
                for (ConfigValue<?> value : schema.values()) {
                    out.write("\n# " + oneLine(value.comment()) + "\n");
                    out.write("# " + value.range() + ", default " + value.defaultValue()
                            + (value.synced() ? "" : " (local setting)") + "\n");
                    out.write(value.key() + "=" + escape(value.encoded()) + "\n");
                }
            }
        } catch (IOException failure) {
            LOGGER.warn("Config {} could not be written ({})", file, failure.getMessage());
        }
    }

    private static String oneLine(String text) {
        return text.replace("\r", " ").replace("\n", " ");
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case ' ' -> out.append(i == 0 ? "\\ " : " ");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
