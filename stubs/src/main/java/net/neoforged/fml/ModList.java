// Stand-in for NeoForge's ModList (net.neoforged.fml): the mods loaded in this run. They are the [[mods]] entries of
// every META-INF/neoforge.mods.toml the thread's class loader sees (the mod itself, and the core library's entry in
// the stand-in jar), plus the mods a run says it has (a sibling mod whose API stand-in should count as present);
// each with its own container. Written from the project's calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {

    static final String MODS_FILE = "META-INF/neoforge.mods.toml";
    /** The version of a mod the run names that has no mods file to say. */
    static final String UNKNOWN_VERSION = "0.0.0";

    private static volatile ModList current;

    private final Map<String, ModContainer> mods;

    private ModList(Map<String, ModContainer> mods) {
        this.mods = Collections.unmodifiableMap(mods);
    }

    /** The list gathered by {@code ModLoader.gatherMods}; gathered with no extra mods when asked for earlier. */
    public static ModList get() {
        ModList list = current;
        if (list == null) {
            synchronized (ModList.class) {
                if (current == null) {
                    current = read(List.of());
                }
                list = current;
            }
        }
        return list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<IModInfo> getMods() {
        return mods.values().stream().map(ModContainer::getModInfo).toList();
    }

    /** The containers, in load order. */
    Collection<ModContainer> containers() {
        return mods.values();
    }

    static synchronized void install(ModList list) {
        current = list;
    }

    /** Reads the mods files on the class path, then adds {@code extraModIds} that none of them declared. */
    static ModList read(Collection<String> extraModIds) {
        Map<String, ModContainer> found = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ModList.class.getClassLoader();
        }
        try {
            Enumeration<URL> files = loader.getResources(MODS_FILE);
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                for (ModInfo info : parse(file)) {
                    if (found.putIfAbsent(info.modId(), new ModContainer(info)) != null) {
                        throw new IllegalStateException("Mod " + info.modId() + " is declared twice (again in " + file + ")");
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods files", e);
        }
        for (String modId : extraModIds) {
            found.computeIfAbsent(modId, id -> new ModContainer(new ModInfo(id, new DefaultArtifactVersion(UNKNOWN_VERSION))));
        }
        return new ModList(found);
    }

    /** The [[mods]] tables of one mods file: their modId and version keys. */
    private static List<ModInfo> parse(URL file) throws IOException {
        String text;
        try (InputStream in = file.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<ModInfo> result = new ArrayList<>();
        String modId = null;
        String version = null;
        boolean inMods = false;
        for (String raw : (text + "\n[end]").split("\\R")) {
            String line = stripComment(raw).trim();
            if (line.startsWith("[")) {
                if (inMods) {
                    if (modId == null) {
                        throw new IllegalStateException("A [[mods]] entry without modId in " + file);
                    }
                    result.add(new ModInfo(modId, new DefaultArtifactVersion(version == null ? UNKNOWN_VERSION : version)));
                }
                inMods = line.equals("[[mods]]");
                modId = null;
                version = null;
                continue;
            }
            int eq = line.indexOf('=');
            if (!inMods || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = unquote(line.substring(eq + 1).trim());
            if (key.equals("modId")) {
                modId = value;
            } else if (key.equals("version")) {
                version = value;
            }
        }
        return result;
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private record ModInfo(String modId, ArtifactVersion version) implements IModInfo {
        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public ArtifactVersion getVersion() {
            return version;
        }
    }
}
