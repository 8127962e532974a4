// Stand-in for NeoForge's ModList (net.neoforged.fml): the mods loaded in this run. They are the [[mods]] entries of
// every META-INF/neoforge.mods.toml the thread's class loader sees (the mod itself, and the core library's entry in
// the stand-in jar), plus the mods a run says it has (a sibling mod whose API stand-in should count as present);
// each with its own container. Written from the project's calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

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
        // NeoForge's ModList.get() gives null until loading builds the list, but this stub gathers
        // one on first call.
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
        Config config;
        try (InputStream in = file.openStream()) {
            config = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        List<ModInfo> result = new ArrayList<>();
        for (Config mod : config.<List<Config>>getOrElse("mods", List.of())) {
            String modId = mod.get("modId");
            if (modId == null) {
                throw new IllegalStateException("A [[mods]] entry without modId in " + file);
            }
            result.add(new ModInfo(modId, new DefaultArtifactVersion(mod.getOrElse("version", UNKNOWN_VERSION))));
        }
        return result;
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
