// Stand-in for Minecraft's Language (net.minecraft.locale): the English texts of every assets/<ns>/lang/en_us.json on
// the class path. Written from the project's calls.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

public final class Language {

    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static volatile Language instance;

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            current = new Language(load());
            instance = current;
        }
        return current;
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return texts.getOrDefault(key, fallback);
    }

    /** The translation of {@code key} with {@code %s} / {@code %1$s} filled from {@code args}. */
    public String format(String key, Object[] args) {
        String template = getOrDefault(key);
        Matcher m = ARG.matcher(template);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments becomes an empty string here, where vanilla's
                // translatable text treats it as a format error.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                // A Component argument is flattened to its plain text here, so its style is lost,
                // unlike vanilla's translatable text, which keeps it.
                replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Map<String, String> load() {
        Map<String, String> texts = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (var entries = jar.entries(); entries.hasMoreElements(); ) {
                        var entry = entries.nextElement();
                        if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            read(jar.getInputStream(entry), texts);
                        }
                    }
                } else {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        for (Path file : dirs.map(d -> d.resolve("lang/en_us.json")).filter(Files::exists).toList()) {
                            read(Files.newInputStream(file), texts);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }

    private static void read(InputStream in, Map<String, String> texts) throws IOException {
        try (in) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            json.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
