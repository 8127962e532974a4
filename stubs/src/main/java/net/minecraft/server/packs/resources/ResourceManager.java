// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources): the data files of every
// data/<namespace>/ folder on the class path (the mod jars' data packs). Written from the project's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ResourceManager {

    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    /** Files under data/&lt;ns&gt;/&lt;directory&gt;/, keyed {@code ns:directory/rest}, that {@code filter} accepts. */
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            // Reads every data folder the class loader sees rather than the server's enabled
            // packs; when two roots hold the same file, the later one replaces the earlier.
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory()) {
                            add(found, entry.getName().substring("data/".length()), directory, filter,
                                    () -> jar.getInputStream(entry));
                        }
                    }
                } else {
                    Path base = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            add(found, base.relativize(file).toString().replace('\\', '/'), directory, filter,
                                    () -> Files.newInputStream(file));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void add(Map<Identifier, Resource> found, String relative, String directory,
                            Predicate<Identifier> filter, Resource.IoSupplier opener) {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith(directory + "/", slash + 1)) {
            return;
        }
        Identifier id = Identifier.tryBuild(relative.substring(0, slash), relative.substring(slash + 1));
        if (id != null && filter.test(id)) {
            found.put(id, new Resource(opener));
        }
    }

    // (added by client helper)
    /** The file data/&lt;ns&gt;/&lt;path&gt; on the class path, when there is one. */
    public java.util.Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource("data/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? java.util.Optional.empty() : java.util.Optional.of(new Resource(url::openStream));
    }
}
